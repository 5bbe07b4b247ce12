package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class StringUtil {
	
	/**
	 * Adds "&" if the URL already has '?', else "?". Name and non-blank value are URL-encoded as
	 * UTF-8, so ("a?x=1","k","v b") gives "a?x=1&k=v+b". A blank value gives "k=", a null name
	 * returns the URL unchanged, and a null URL gives "".
	 */
	public static String appendQueryParam(String url, String name, String value) {
		if (null != url) {
			StringBuffer sb = null;
			
			if (url.indexOf(Character.toString('?')) != -1){
				sb = new StringBuffer(url);
				sb.append("&");
			} else {
				sb = new StringBuffer(url);
				sb.append("?");
			}
			try {
				if (null != name) {
					String ecodeName = URLEncoder.encode(name, "UTF-8");
					String encodeValue = isBlank(value) ? "" : URLEncoder.encode(value, "UTF-8");
					return sb.append(ecodeName).append("=").append(encodeValue).toString();
				}
				return new StringBuffer(url).toString();
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Utility method. Replaces null objects with an empty string. "null" with
	 * an empty string.
	 * 
	 * @param str
	 *            string to fix.
	 * @return fixed string.
	 */
	public static String cleanString(String str) {
		// Whitespace-only input also becomes "". Only the exact text "null" is cleared, so " null
		// " stays as it is.
		if (isBlank(str)) {
			str = "";
		}
		if (str.equals("null"))
			str = "";
		return str;
	}
	
	/**
	 * Returns true when two strings are both blank or they
	 * represent the same data (trimmed, ignoring case).
	 * 
	 * @param a
	 *            a
	 * @param b
	 *            b
	 * @return true when a and b are equal.
	 */
	public static boolean isSameText(String a, String b) {
		if (isBlank(a) && isBlank(b))
			return true;
		if (isBlank(a) || isBlank(b))
			return false;
		if (a.trim().length() != b.trim().length()) {
			return false;
		}
		return (a.trim().toLowerCase().equals(b.trim().toLowerCase()));
	}
	
	
	/**
	 * Only the first char counts. It is true when its code exceeds 255 (binary longer than 8
	 * digits), so 'é' (0xE9) is false. An empty string throws.
	 */
	public static boolean isWideChar(String character) {
        int k = character.toCharArray()[0]; 
        String binary = Integer.toBinaryString(k); 
        if(binary.length()>8){
                 return true;
        }
        return false;
    }	
	
    /**
     * Return true if given String, that is null or empty.
     */
    public static boolean isBlank(String var) {
        if (var == null || var.trim().length() == 0) {
            return true;
        }
        return false;
    }	
    
    
    /**
     * ["a","b"] gives "'a','b'". A null or empty list gives null, not "".
     */
    public static String joinQuoted(List<String> items) {
		String applianceIDString = null;
		if (items != null && items.isEmpty() == false) {
			StringBuffer applianceIDStringBuf = new StringBuffer();
			for (String item : items) {
				applianceIDStringBuf.append("'").append(item).append("',");
			}

			applianceIDString = applianceIDStringBuf.toString();
			if (!StringUtil.isBlank(applianceIDString)) {
				applianceIDString = applianceIDString.substring(0,applianceIDString.length() - 1);
			}
		}
		return applianceIDString;
	}    
    
    public static String stringOrNull(Object obj){
    	if(obj == null){
    		return null;
    	}
    	return obj.toString();    	
    }
    
    
    /**
     * Drops one leading zero only, so "007" gives "07". Empty or null input throws.
     */
    public static String stripLeadingZero(String intString) {
		if (intString.substring(0, 1).equals("0")) {
			intString = intString.substring(1, intString.length());
		}
		return intString;
	}

   
}
