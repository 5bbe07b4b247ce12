/*
 * Static string helpers: blank and empty checks, picking a segment from a pipe-delimited list,
 * duration and timestamp formatting, list quoting, and fetching an HLS playlist reference over
 * HTTP. isBlank also treats the literal text "null" as blank, and most of the other helpers rely
 * on it. fetchM3u8 combines extractKeyParam with a single HTTP read.
 */
package app.launcher.data;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Text Utils
 */
public class TextUtils2 {
    
    /**
     * Clamps index to 0..24 and walks backwards to the nearest segment that is not "?". For
     * example, "a|?|?" with index 2 returns "a", "?|?" returns "", and blank input returns null.
     * The string must have at least index+1 segments, because a[i] is read without a length check.
     */
    public static String pickSegment(String threeSection, int index) {
    	if (!TextUtils2.isBlank(threeSection)) {
    		String[] a = threeSection.split("\\|");
    		String s = null;
    		if(index >= 25) {
    			index = 24;
    		}
    		if(index < 0) {
    			index = 0;
    		}
    		for (int i = index; i >= 0; i -- ) {
    			s = a[i];
    			if (!s.equals("?")) {
    				return s;
    			} else if (i == 0) {
    				return "";
    			}
    		}
    	} 
    	return null;
    }
    
    /**
     * Returns "" for null, blank or "null" input; any other input is returned untrimmed.
     */
    public static String defaultIfEmpty(String s) {
        if (isBlank(s)) {
            s = "";
        }

        if (s.equals("null")) {
            s = "";
        }

        return s;
    }
    
    /**
     * Returns "&key=value" from the first query parameter whose text contains "key" anywhere. For
     * example, "a=1&apikey=xy" gives "&key=xy". A matching parameter without exactly one "=" gives
     * null, and a malformed URL throws MalformedURLException.
     */
    public static String extractKeyParam(String url) throws Exception {
        URL url0 = new URL(url);
    	String query = url0.getQuery();
    	if(query == null) {
    		return null;
    	}
    	String[] params = query.split("&");
    	for (int i = 0; i < params.length; i ++) {
    		if(params[i].contains("key")) {
    			String[] kv = params[i].split("=");
    			if(kv.length == 2) {
    				return "&key="+kv[1];
    			} else return null;
    		} 
    	}
    	return null;
    }

    /**
     * Compares trimmed text without regard to case. Two blank values count as equal, while one
     * blank value never matches a non-blank one.
     */
    public static boolean isSameText(String s1, String s2) {
        if (isBlank(s1) && isBlank(s2)) {
            return true;
        }

        if (isBlank(s1) || isBlank(s2)) {
            return false;
        }

        if (s1.trim().length() != s2.trim().length()) {
            return false;
        }

        return s1.trim().toLowerCase().equals(s2.trim().toLowerCase());
    }

    /**
     * Formats seconds as mm:ss below one hour and hh:mm:ss from 3600 up. For example, 3725 gives
     * 01:02:05 and 125 gives 02:05.
     */
    public static String formatDuration(int duration) {
        String dfmt = "";
        if (duration >= 3600) {
            int hour = duration / 60 / 60;
            int minute = duration / 60 % 60;
            int second = duration % 60;

            dfmt = String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            int minute = duration / 60;
            int second = duration % 60;

            dfmt = String.format("%02d:%02d", minute, second);
        }
        return dfmt;
    }
    
    /**
     * Whether the first character needs more than 8 bits.
     */
    public static boolean isDoubleByte(String s) {
	    	 // Requires a non-empty string. 'A' has a 7-digit binary form and gives false; any
	    	 // char of 256 or above gives true.
	    	 char[] c = s.toCharArray();
	    	 String a = Integer.toBinaryString((int)c[0]);
	         return  a.length()>8; 
	      
    }

    public static boolean isEmptySequence(CharSequence value) {
        if (null == value || value.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Null, whitespace-only text and "null" in any case all count as blank.
     */
    public static boolean isBlank(String text) {
        if (null == text || text.trim().length() == 0 || text.equalsIgnoreCase("null")) {
            return true;
        }
        return false;
    }

    public static boolean isEmptyList(List<?> list) {
        if (null == list || list.size() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        if (null == map || map.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Narrows to int before splitting. For example, 3661 gives 01:01:01 and 59 gives 00:59, the
     * same as formatDuration for non-negative input.
     */
    public static String formatSeconds(long seconds) {
        int second = new Long(seconds).intValue();
        int minute = second / 60;
        int hour = minute / 60;
        int leftSecond = second % 60;
        int leftMinute = minute % 60;
        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, leftMinute, leftSecond);
        } else {
            return String.format("%02d:%02d", leftMinute, leftSecond);
        }
    }

    /**
     * Stops at the first line that mentions m3u8 and returns it with any key parameter appended.
     * If a line containing "ts" comes first, it returns the original url. With neither, or on any
     * exception, it returns "". It does network I/O, which Android refuses on the main thread.
     */
    public static String fetchM3u8(String url) {
        if(isBlank(url)) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        HttpURLConnection httpConn = null;
        BufferedReader br = null;
        try {
            String keyParam = TextUtils2.extractKeyParam(url);
            URL url0 = new URL(url);
            httpConn = (HttpURLConnection) url0.openConnection();

            httpConn.setConnectTimeout(5 * 1000);
            br = new BufferedReader(new InputStreamReader(
                    httpConn.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                if(line.contains("m3u8")){
                    sb.append(line);
                    // For example, the line "index.m3u8" with a url query of "key=ab" gives
                    // "index.m3u8&key=ab".
                    if(!isBlank(sb.toString()) && !isBlank(keyParam)) {
                        sb.append(keyParam);
                    }

                    break;
                } else if(line.contains("ts")) {
                    sb.append(url);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not reading succeeded, closing the reader and releasing the
            // connection.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return sb.toString();
    }

    /**
     * Wraps each element in single quotes and joins them with commas, so [a, b] gives 'a','b'. A
     * null or empty list gives null.
     */
    public static String joinQuoted(List<String> list) {
        if(list == null || list.isEmpty()) {
            return null;
        }
        StringBuffer str = new StringBuffer();
        for (String s : list) {
            str.append("'");
            str.append(s);
            str.append("',");
        }
        String result = str.toString();
        if(isBlank(result)) {
            return null;
        }

        return result.substring(0, result.length() - 1);
    }

    public static String toStringOrNull(Object o) {
        if(o == null) {
            return null;
        }

        return o.toString();
    }

    /**
     * Removes only one leading "0", so "07" gives "7" and "007" gives "07". The string must be
     * non-empty.
     */
    public static String stripLeadingZero(String str) {
        return str.substring(0, 1).equals("0") ? str.substring(1, str.length()) : str;
    }

    /**
     * Needs more than 12 characters and formats the first 12 as yyyy-MM-dd HH:mm, so any seconds
     * are dropped. Shorter input gives null.
     */
    public static String formatDateTime(String yyyyMMddHHmmss) {
	    if (yyyyMMddHHmmss != null && yyyyMMddHHmmss.length() > 12) {
	        StringBuffer sb = new StringBuffer();

	        sb.append(yyyyMMddHHmmss.substring(0, 4)).append("-").append(yyyyMMddHHmmss.substring(4, 6)).append("-").append(
	                yyyyMMddHHmmss.substring(6, 8)).append(" ").append(yyyyMMddHHmmss.substring(8, 10)).append(":")
	                .append(yyyyMMddHHmmss.substring(10, 12));

	        return sb.toString();
	    } else {
	        return null;
	    }
	}
}
