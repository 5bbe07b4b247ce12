/*
 * Static string helpers for blank checks, case-insensitive comparison, lenient number parsing,
 * full-width to half-width conversion and query-string appending. Most helpers rely on isBlank,
 * which counts null, whitespace-only text and the literal word "null" in any case as blank. As a
 * result, "NULL" behaves like an empty value throughout.
 */
package app.adverts.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * String类增强工具辅助类
 */
public class StringUtils {
	/**
	 * 全角转换为半角
	 * @param str
	 * @return
	 */
	public static String toHalfWidth(String str){
		String s = null;
		// Blank input, including the text "null", returns null rather than the input.
		if(!StringUtils.isBlank(str)){
			// The wave dash U+301C becomes an ASCII hyphen before the character loop runs.
			str=str.replaceAll("\\〜", "-");
			char[] chars = str.toCharArray();
			for(int i=0;i<chars.length;i++){
				if(chars[i]=='　'){
					chars[i] = ' ';
				}else if(chars[i] >65280&&chars[i]<65375){
					chars[i] = (char) (chars[i]-65248);
				}
			}
			s=new String(chars);
			return s;
		}else{
			return null;
		}
	}
	
	/**
	 * src中若不含有问号“？”，则加上问号
	 * src若含有问号，则加上“&”，以便后面加上新属性
	 * @param src
	 * @param key
	 * @param val
	 * @return 
	 */
	public static String appendQueryParam(String src, String key, String val) {
		if (null != src) {
			StringBuffer url = null;
			// Uses '&' when src already has a query, otherwise starts one with '?'; e.g. ("p?x=1",
			// "k", "a b") gives "p?x=1&k=a+b".
			if (src.indexOf(String.valueOf('?')) != (-1)) {
				url = new StringBuffer(src);
				url.append("&");
			} else {
				url = new StringBuffer(src);
				url.append("?");
			}
			try {
				// A null key returns src unchanged with no separator, while a blank value still
				// yields "key=".
				if (null != key) {
					String attriTemp = URLEncoder.encode(key, "UTF-8");
					String valTemp = "";
					if (!StringUtils.isBlank(val)) {
						valTemp = URLEncoder.encode(val, "UTF-8");
					}
					return url.append(attriTemp).append("=").append(valTemp)
							.toString();
				} else {
					return new StringBuffer(src).toString();
				}
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * 忽略大小写比较，两值都为null时为true，若仅一值为null，则判断为false
	 * @param a
	 * @param b
	 * @return
	 */
	public static boolean isEqualIgnoreCase(Object a, Object b) {
		boolean res = false;
		if (a == null && b == null) {
			res = true;
		} else if (a == null || b == null) {
			res = false;
		} else {
			String s1, s2;
			s1 = a.toString();
			s2 = b.toString();
			// Operands are compared through toString(), trimmed and lower-cased, so Integer 5
			// equals " 5 ".
			res = s1.trim().toLowerCase().equals(s2.trim().toLowerCase());
		}

		return res;
	}

	/**
	 * 忽略大小写比较，两值都为空时为true，若仅一值为空，则判断为false
	 * @param a
	 * @param b
	 * @return
	 */
	public static boolean equalsTrimmedIgnoreCase(String a, String b) {
		boolean res = false;
		// Blank includes the literal "null" here, so "null" and "" compare as equal.
		if (isBlank(a) && isBlank(b)) {
			res = true;
		} else if (isBlank(a) || isBlank(b)) {
			res = false;
		} else {
			// Unequal trimmed lengths return false before any lower-casing is done.
			if(a.trim().length()!=b.trim().length())return false;
			String s1, s2;
			s1 = a.trim();
			s2 = b.trim();
			res = s1.toLowerCase().equals(s2.toLowerCase());
		}
		
		return res;
	}
	
	public static String nullIfLiteralNull(String str){
		return "null".equalsIgnoreCase(str)?null:str;
	}
	
	public static boolean isWideChar(String str){
		char c;
		c=str.toCharArray()[0];
		// True when the first char's code exceeds 255, i.e. it needs more than 8 binary digits;
		// str must be non-empty.
		return Integer.toBinaryString(c).length()>8;
	}
	/**
	 * 判断字符序列是否为null或空字符
	 * 
	 * @param cs
	 * @return
	 */
	public static boolean isEmptySequence(CharSequence cs) {
		return (cs == null || cs.length() == 0);
	}
	/**
	 * 判断字符串是否为null或空字符串，该方法会对字符串的null进行判断，你不用预先判断
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isBlank(String str) {
		boolean rs = false;
		// Whitespace-only text and the word "null" in any case also count as blank, not just null
		// or "".
		if ((str == null) || (str.trim().length() == 0) || "null".equalsIgnoreCase(str)) {
			rs = true;
		}

		return rs;
	}

	/**
	 * 判断集合是否为null或空
	 * 
	 * @param list
	 * @return
	 */
	public static <T> boolean isEmptyList(List<T> list) {
		boolean rs = false;
		if ((list == null) || (list.size() == 0)) {
			rs = true;
		}

		return rs;
	}

	/**
	 * 判断集合是否为null或空
	 * 
	 * @param maps
	 * @return
	 */
	public static boolean isEmptyMap(Map<?, ?> maps) {
		boolean rs = false;
		if (maps == null || maps.isEmpty()) {
			rs = true;
		}

		return rs;
	}

	/**
	 * 判断数组是否为null或空
	 * 
	 * @param array
	 * @return
	 */
	public static <T> boolean isEmptyArray(T[] array) {
		boolean rs = false;
		if ((array == null) || (array.length == 0)) {
			rs = true;
		}

		return rs;
	}

	/**
	 * 判断字符串是否是数字
	 * @param string
	 * @return
	 */
	public static boolean isDigits(String string) {
		// "[0-9]*" also matches the empty string, so "" counts as digits.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(string).matches();
	}
	/**
	 * 查找并移除字符串中的子字符串
	 * 
	 * @param string
	 *            源字符串
	 * @param subString
	 *            要移除的子字符串
	 * @return
	 */
	public static String removeSubstring(String string, String subString) {
		if (isBlank(string)) {
			return string;
		} else {
			if (subString == null || subString.equals(""))
				return string;

			// Every occurrence is removed and the result is trimmed: (" ab cd ", "cd") gives "ab".
			return string.replace(subString, "").trim();
		}
	}
	
	/**
	 * 字符串转换为浮点数
	 * @param str
	 * @return
	 */
	public static float toFloat(String str){
		float val = 0f;
		if (!StringUtils.isBlank(str)) {
			// Blank input gives 0f; any other non-numeric text throws NumberFormatException.
			val = Float.parseFloat(str);
		}
		return val;
	}

	public static int toInt(String str){
		int val = 0;
		if (!StringUtils.isBlank(str)) {
			// Blank input gives 0; any other non-numeric or out-of-range text throws
			// NumberFormatException.
			val = Integer.parseInt(str);
		}
		return val;
	}
	
	public static int toIntOrDefault(String a,int defVal) {
		int res = defVal;
		// Any parse failure, such as "12a" or a value beyond int range, falls back to defVal
		// through the empty catch.
		try {

			if (!isBlank(a)) {
				res = Integer.parseInt(a);
			}

		} catch (Exception ex) {
			
		}

		return res;
	}

	public static long toLongOrDefault(String a,long defVal) {
		long res = defVal;
		// As with toIntOrDefault, blank or unparsable text leaves defVal.
		try {

			if (!isBlank(a)) {
				res = Long.valueOf(a);
			}

		} catch (Exception ex) {
			
		}

		return res;
	}

	public static String toStringOrNull(Object object) {
		if (object == null) {
			return null;
		}
		return object.toString();
	}
}
