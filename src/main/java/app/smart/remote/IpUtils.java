/*
 * Computes an IPv4 broadcast address from dotted ip and mask strings. Each mask octet is
 * complemented and OR-ed with the matching ip octet. Each result is then round-tripped through an
 * 8-digit binary string to cut it back to one byte.
 */
package app.smart.remote;

public class IpUtils {

    /**
     * 根据子网掩码和ip地址计算出广播地址
     */
    public static String broadcastAddress(String strIp, String strMask) {
        try {
            String[] maskArray = strMask.split("\\.");
            StringBuffer strMaskBuffer = new StringBuffer();
            for (int i = 0; i < maskArray.length; i++) {
                maskArray[i] = String.valueOf(~Integer.parseInt(maskArray[i]));
            }
            String[] ipArray = strIp.split("\\.");
            // The ip string must have at least as many octets as the mask, otherwise indexing
            // throws and null is returned.
            for (int i = 0; i < maskArray.length; i++) {
                maskArray[i] = String
                        .valueOf(Integer.parseInt(ipArray[i])
                                | Integer.parseInt(maskArray[i]));
            }
            for (int i = 0; i < maskArray.length; i++) {
                strMaskBuffer.append(toBinaryByte(Integer.parseInt(maskArray[i])));
                strMaskBuffer.append(".");
            }
            strMaskBuffer.deleteCharAt(strMaskBuffer.length() - 1);
            String lastDesIp = binaryToIp(strMaskBuffer.toString());
            return lastDesIp;
        } catch (Exception e) {
            return null;
        }
    }

    public static String binaryToIp(String strMask) {
        String[] maskArray = strMask.split("\\.");
        StringBuffer strIpBuffer = new StringBuffer();
        for (int i = 0; i < maskArray.length; i++) {
            strIpBuffer.append(binaryToInt(maskArray[i]));
            strIpBuffer.append(".");
        }
        strIpBuffer.deleteCharAt(strIpBuffer.length() - 1);
        return strIpBuffer.toString();
    }

    public static int binaryToInt(String binaryNum) {
        int nMask = 0;
        // j counts down from the length, so the first character gets the highest power; "11000000"
        // gives 128 + 64 = 192.
        int j = binaryNum.length();
        for (int i = 0; i < binaryNum.length(); i++) {
            String str = String.valueOf(binaryNum.charAt(i));
            j--;
            nMask += (int) Math.pow(2, j) * Integer.parseInt(str);
        }
        return nMask;
    }

    public static String toBinaryByte(int ip) {
        String binaryByte = Integer.toBinaryString(ip);
        // Non-negative values below 256 are left-padded, so 5 gives "101" and then "00000101". A
        // negative value yields 32 digits, which makes result negative.
        int result = 8 - binaryByte.length();
        for (int i = 0; i < result; i++) {
            binaryByte = "0" + binaryByte;
        }
        // 负数为32位二进制串，只取最低8位
        return result < 0 ? binaryByte.substring(24, 32) : binaryByte;
    }
}
