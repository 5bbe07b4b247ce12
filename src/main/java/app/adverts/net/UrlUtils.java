/*
 * Static helpers that take URL strings apart and rebuild them with plain string and regex work
 * rather than a URL parser. getHostWithPort is the base for getHostname, getPort and buildUrl.
 * parseQueryParams feeds addQueryParams, and both split text with splitTokens. Scheme checks are
 * case-sensitive except in getHostWithPort, which lower-cases the whole URL first, and no query
 * value is ever URL-decoded or encoded.
 */
package app.adverts.net;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL增强工具辅助类
 */
public class UrlUtils {
	/**
	 * URL格式的正则表达式
	 */
	public static String urlRegex = "^((https|http|ftp|rtsp|mms)?:\\/\\/)[^\\s]+";

	/**
	 * 判断字符串是否为URL
	 * 
	 * @param url
	 * @return
	 */
	public static boolean isUrl(String url) {
		// A null url throws NullPointerException.
		return url.matches(urlRegex);
	}

	/**
	 * 若不含http，则加上http://
	 * 
	 * @param url
	 * @return
	 */
	public static String normalizeUrl(String url) {
		url = StringUtils.nullIfLiteralNull(url);
		if (StringUtils.isBlank(url))
			return null;
		if (!(url.indexOf("http://") == 0) && !(url.indexOf("https://") == 0)) {
			url = "http://" + url;
		}
		if((url.lastIndexOf("/")<url.length()-1)){
			url = url + "/";
		}
		return url;
	}

	/**
	 * 获取不带协议的LBS地址，不包含资源地址
	 * 
	 * @param url
	 *            地址
	 */
	public static String getHostWithPort(String url) {
		if (url == null || url.trim().length() == 0)
			return null;
		final String scheme = "http://";
		final String secureScheme = "https://";
		url = url.toLowerCase();
		url = url.replace(scheme, "").replace(secureScheme, "");
		final String resource = "/";
		int indexOf = url.indexOf(resource);
		if (indexOf >= 0) {
			url = url.substring(0, indexOf);
		}
		return url;
	}

	/**
	 * 获取基本地址
	 * 
	 * @param url
	 * @return
	 */
	public static String getBaseUrl(String url) {
		if (url == null || url.trim().length() == 0)
			return null;
		String schema = "https://";
		if (url.startsWith(schema)) {
			url = url.replace(schema, "");
		} else {
			schema = "http://";
			url = url.replace(schema, "");
		}
		int indexOf = url.indexOf("/");
		if (indexOf >= 0) {
			url = url.substring(0, indexOf + 1);
		}
		return schema + url;
	}

	/**
	 * The host keeps its port (getHostWithPort), and path is appended verbatim with no
	 * separator.
	 */
	public static String buildUrl(String seed, String path) {
		String domain = getHostWithPort(seed);
		if (seed.contains("http://")) {
			domain = "http://" + domain;
		} else if (seed.contains("https://")) {
			domain = "https://" + domain;
		} else {
			domain = "http://" + domain;
		}

		domain += path;

		return domain;
	}

	/**
	 * 获取不带协议的LBS地址，不包含资源地址和端口号
	 * 
	 * @param url
	 *            地址
	 * @return 返回url的主机名，如果url为空，则返回null
	 */
	public static String getHostname(String url) {
		String hostnameAndPort = getHostWithPort(url);
		if (hostnameAndPort == null) {
			return null;
		}
		// Everything from the first ':' is dropped, so "h.example:8080" gives "h.example".
		int index = hostnameAndPort.indexOf(":");
		String hostname = hostnameAndPort;
		if (index >= 0) {
			hostname = hostnameAndPort.substring(0, index);
		}
		return hostname;
	}

	public static String extractDomain(String url) {
		String domain = "";
		if (url == null || url.trim().equals("")) {
			return domain;
		}
		String regex = "(?<=//|)(([\\w-])+\\.)+[\\w-]+";
		Pattern p = Pattern.compile(regex);

		// Now create matcher object.
		Matcher m = p.matcher(url);
		if (m.find()) {
			domain = m.group();
		}

		return domain;
	}

	/**
	 * 获取URL的端口号
	 * 
	 * @param url
	 *            地址
	 * @param defaultPort
	 *            默认端口号
	 * @return
	 */
	public static int getPort(String url, int defaultPort) {
		int result = defaultPort;
		String hostnameAndPort = getHostWithPort(url);
		if (hostnameAndPort == null) {
			return defaultPort;
		}
		int index = hostnameAndPort.indexOf(":");
		String port = hostnameAndPort;
		if (index >= 0) {
			port = hostnameAndPort.substring(index + 1);
		}
		if (port != null && port.trim().length() != 0) {
			try {
				result = Integer.parseInt(port.trim());
			} catch (Exception e) {
				return defaultPort;
			}
		}
		return result;
	}

	
	public static boolean isSameHost(String url1,String url2){
		String host1 = UrlUtils.extractDomain(url1);
		String host2 = UrlUtils.extractDomain(url2);
		// Two URLs without a dotted host are never treated as the same host.
		if(StringUtils.isBlank(host1)||StringUtils.isBlank(host2)){
			return false;
		}
		return host1.equalsIgnoreCase(host2);
	}
	
	/**
	 * 删除url中指定的参数
	 * @param url
	 * @param attriName
	 * @return
	 */
	public static String removeQueryParam(String url, String attriName) {
		if (StringUtils.isBlank(url))
			return url;
		// attriName is inserted as regex text, so any metacharacters in it take effect, and the
		// name match ignores case. Group 1 is the separator before the name and group 3 is a
		// trailing '&'.
		Matcher m = Pattern.compile("([\\?\\&])" + attriName + "=([^\\&]*)(\\&?)(\\&?)", Pattern.CASE_INSENSITIVE)
				.matcher(url);
		if (m.find()) {
			// The replacement is chosen from the first match and applied to all matches:
			// "u?a=1&b=2" becomes "u?b=2", "u?b=2&a=1" becomes "u?b=2", and "u?a=1" becomes "u".
			if (m.group(1).equalsIgnoreCase("?")) {
				if (m.group(3).equalsIgnoreCase("&"))
					url = m.replaceAll(m.group(1));
				else
					url = m.replaceAll("");
			} else if (m.group(3).equalsIgnoreCase("&"))
				url = m.replaceAll(m.group(3));
			else
				url = m.replaceAll("");
		}
		return url;
	}

	/**
	 * 得到Url请求参数
	 * @param url 含有请求参数的Url，例如：http://host.example/hello?a=b&cd=end
	 * @return 返回请求参数键值对，例如：key=a,value=b;key=cd,value=end
	 */
	public static Map<String, String> parseQueryParams(String url) {
		if (url == null || StringUtils.isBlank(url))
			return new HashMap<String, String>();

		int k = url.indexOf('?');
		// A '?' at index 0 is also treated as having no query.
		if (k <= 0)
			return new HashMap<String, String>(); // 没有参数

		Map<String, String> tb = new HashMap<String, String>();
		String qry = url.substring(k + 1);
		// splitTokens drops empty pieces, so "a=1&&b=2" still yields two pairs.
		String[] tokens = splitTokens(qry, "&");
		for (int i = 0; i < tokens.length; i++) {
			String pair = tokens[i]; // a=b
			String[] subTokens = splitTokens(pair, "=");

			// Pairs without exactly two parts are skipped, e.g. "a=" (one part) or "a=b=c"
			// (three). Later duplicates overwrite earlier ones, and values stay URL-encoded.
			if (subTokens.length != 2)
				continue;
			String name = subTokens[0];
			String value = subTokens[1];
			if (StringUtils.isBlank(name))
				continue;
			tb.put(name, value);

		}

		return tb;
	}

	/**
	 * 得到最后一段路径中请求参数之前的部分，若最后一段不是“名称?参数”的形式，则返回null
	 * 
	 * @param url
	 * @return
	 */
	public static String getLastSegmentParam(String url) {
		String rootUrl = url;
		rootUrl = rootUrl.replace("http://", "");
		rootUrl = rootUrl.replace("https://", "");
		if (rootUrl.endsWith("/")) {
			rootUrl.substring(0, rootUrl.length() - 2);
		}
		String[] segs = splitTokens(rootUrl, "/");
		String lastSeg = segs[segs.length - 1];
		String[] params = splitTokens(lastSeg, "\\?");
		if (params.length == 2)
			return params[0];

		return null;
	}
	

	/**
	 * 根据分隔符切割字符串
	 * @param string
	 * @param delimiter
	 * @return 返回切割后的字字符串数组
	 */
	public static String[] splitTokens(String string, String delimiter) {
		// Each character of delimiter is a separate delimiter and empty tokens are dropped, so
		// ("a&&b", "&") gives ["a", "b"]; a null string throws.
		StringTokenizer tokenizer = new StringTokenizer(string, delimiter);
		String[] result = new String[tokenizer.countTokens()];
		int count = 0;
		while (tokenizer.hasMoreTokens()) {
			result[count] = tokenizer.nextToken();
			count++;
		}
		return result;
	}

    /**
     * 将请求参数添加到指定url中
     * @param url
     * @param queryParams 
     * @return 返回附加参数后的url
     */
	public static String addQueryParams(String url, Map<String, String> queryParams) {
		try {
			if (url == null || StringUtils.isBlank(url))
				return null;
			if (queryParams == null || queryParams.isEmpty())
				return url;

			Map<String, String> existParams = parseQueryParams(url);
			// New parameters overwrite existing ones that have the same key.
			existParams.putAll(queryParams);

			StringBuffer sb;
			int k = url.indexOf('?');
			if (k >= 0) {
				url = url.substring(0, k);
				sb = new StringBuffer(url);
			} else {
				sb = new StringBuffer(url);
			}
			sb.append("?");
			// Keys come out in HashMap order rather than the original order. Blank values,
			// including "null", are left out entirely.
			for (String key : existParams.keySet()) {
				String value = existParams.get(key);
				if (StringUtils.isBlank(value))
					continue;
				sb.append(key);
				sb.append("=");
				sb.append(value);
				sb.append("&");
			}

			String result = sb.toString().trim();
			// 去掉最后的"&"号
			String lastChar = result.substring(result.length() - 1);
			if (lastChar.equals("&"))
				result = result.substring(0, result.length() - 1);

			return result;

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
