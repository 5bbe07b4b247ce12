/*
 * Compile-time update settings: an enable flag, the anonymous user name, check, retry and long
 * intervals in milliseconds, a retry cap, a default version and a check limit in minutes.
 */
package upgrade.config;

public class UpdateConfig {
	//是否启用
	public static final boolean ENABLED = true;

	//匿名用户标示
	public static final String ANONYMOUS_NAME = "anonymous";

	//5分钟
	public static final long CHECK_INTERVAL_MS = 1000l * 60 * 5;

	//10分钟
	public static final long RETRY_INTERVAL_MS = 1000l * 60 * 10;

	//20分钟
	public static final long LONG_INTERVAL_MS = 1000l * 60 * 20;

	//最大重试次数
	public static final int MAX_RETRY_COUNT = 10;

	public static final String DEFAULT_VERSION = "0";

	//240分钟
	public static final int MAX_CHECK_MINUTES = 60 * 4;
}
