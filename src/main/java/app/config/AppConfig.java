package app.config;

/**
 * 程式全域設定
 */
public class AppConfig {

	/**
	 * 是否啟用UncaughtException 監聽處理
	 */
	public static boolean uncaughtExceptionHandler = true;

	/**
	 * 是否啟用記錄檔
	 */
	public static boolean loggingEnabled = true;

	/**
	 * 是否啟用資料快取
	 */
	public static boolean cacheEnabled = true;

	/**
	 * 是否啟用分析統計
	 */
	public static boolean analyticsEnabled = true;

	/**
	 * 是否先用Exo播放器: an error 564438 turns it off and the player retries on the MediaPlayer
	 */
	public static boolean playbackEnabled = true;

	/**
	 * API 基礎網址
	 */
	public static String apiBaseUrl = "";

	/**
	 * Access Token
	 */
	public static String accessToken = "";

	/**
	 * 裝置 ID
	 */
	public static String deviceId = "";

	/**
	 * 連線重試次數
	 */
	public static int retryCount = 0;

	/**
	 * 測試用 API 主機
	 */
	public static String testApiHost = "aaa.test.example";

	/**
	 * 測試用 CDN 主機
	 */
	public static String testCdnHost = "aaa.test.example";

	/**
	 * CDN 基礎網址
	 */
	public static String cdnBaseUrl = "";

	/**
	 * User Agent 字串
	 */
	public static String userAgent = "";

	/**
	 * 測試用 Mobile 主機
	 */
	public static String testMobileHost = "mobile.test.example";

	/**
	 * 是否有可用的更新版本
	 */
	public static boolean updateAvailable = false;

	/**
	 * 是否啟用廣告播放
	 */
	public static boolean adsEnabled = true;

	/**
	 * 是否啟用字幕顯示
	 */
	public static boolean subtitlesEnabled = true;

	/**
	 * 是否啟用推播通知
	 */
	public static boolean pushEnabled = true;

	/**
	 * 是否啟用 VIP 功能
	 */
	public static boolean vipEnabled = true;

	/**
	 * 是否啟用下載功能
	 */
	public static boolean downloadEnabled = true;

	/**
	 * 是否啟用分享功能
	 */
	public static boolean shareEnabled = true;

	/**
	 * 是否強制登入後才能使用
	 */
	public static boolean loginRequired = false;

	/**
	 * 是否為首次啟動
	 */
	public static boolean firstLaunch = false;

	/**
	 * 離線模式
	 */
	public static boolean offlineMode = false;

	/**
	 * 維護模式
	 */
	public static boolean maintenanceMode = false;

	/**
	 * 是否使用安全連線 (HTTPS)
	 */
	public static boolean secureConnection = false;

	/**
	 * 頻道列表網址
	 */
	public static String channelListUrl = null;

	/**
	 * 播放器預設行為 - 是否自動播放
	 */
	public static boolean autoPlayEnabled = true;

	/**
	 * 流量統計是否啟用
	 */
	public static boolean trafficStatsEnabled = false;

	/**
	 * 上次同步時間 (毫秒 timestamp)
	 */
	public static long lastSyncTime = 0;

	/**
	 * 手勢控制是否啟用
	 */
	public static boolean gestureEnabled = false;

	/**
	 * 螢幕鎖定是否啟用
	 */
	public static boolean screenLockEnabled = false;

	/**
	 * 橫屏鎖定
	 */
	public static boolean landscapeLocked = false;
}
