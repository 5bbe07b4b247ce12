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
	 * Manifest switch "remote_control_mouse": the remote control shows its mouse tab
	 */
	public static boolean remoteMouseEnabled = true;

	/**
	 * Manifest switch "remote_control_shutdown": the remote shows its power button
	 */
	public static boolean remoteShutdownEnabled = true;

	/**
	 * Preference "request_permission": the splash screen asks for runtime permissions
	 */
	public static boolean permissionRequestEnabled = true;

	/**
	 * Exo player is tried first; an error 564438 turns it off and playback retries on the MediaPlayer
	 */
	public static boolean exoPlayerFirst = true;

	/**
	 * Id of the last checked channel group, saved under KEY_CHANNEL_TABS
	 */
	public static String channelTab = "";

	/**
	 * Id of the last chosen VOD root group, saved under KEY_VOD_ROOT_TABS
	 */
	public static String vodRootTab = "";

	/**
	 * Id of the last chosen VOD category, saved under KEY_VOD_SUB_TABS
	 */
	public static String vodSubTab = "";

	/**
	 * Position of the last tapped list row (VodListAdapter); ChannelPagerAdapter selects it again
	 */
	public static int lastClickedRow = 0;

	/**
	 * Login domain: manifest "domain", then the "domain" preference
	 */
	public static String loginDomain = "aaa.test.example";

	/**
	 * 測試用 CDN 主機
	 */
	public static String testCdnHost = "aaa.test.example";

	/**
	 * Current app language code, from the "language" preference
	 */
	public static String currentLanguage = "";

	/**
	 * Name of the current login node, stored as "current_node"
	 */
	public static String currentNodeName = "";

	/**
	 * Login-centre domain: manifest and preference "domain_user_center"
	 */
	public static String loginCenterDomain = "mobile.test.example";

	/**
	 * Login-centre switch: manifest "user_center", then preference "login_center_onoff"
	 */
	public static boolean loginCenterEnabled = false;

	/**
	 * Manifest switch "smartplay_onoff": smart search, push and the player's push button
	 */
	public static boolean smartPlayEnabled = true;

	/**
	 * Manifest switch "parental_onoff": parental control (lock) is offered
	 */
	public static boolean parentalControlEnabled = true;

	/**
	 * Manifest switch "changepassword_onoff": My TV offers changing the password
	 */
	public static boolean changePasswordEnabled = true;

	/**
	 * Manifest switch "support_favorite": the player offers favorites
	 */
	public static boolean favoritesEnabled = true;

	/**
	 * Package tips are still due: set at login, cleared when they are requested, set again on failure
	 */
	public static boolean packageTipsPending = true;

	/**
	 * Manifest switch "about_display": My TV shows the About entry
	 */
	public static boolean aboutShown = true;

	/**
	 * Manifest switch "community_display": the community tab is shown
	 */
	public static boolean communityShown = false;

	/**
	 * Manifest switch "support_chinese": Chinese is offered as a language
	 */
	public static boolean chineseSupported = false;

	/**
	 * Manifest switch "prohibit_remote_control": remote-control features are turned off
	 */
	public static boolean remoteControlProhibited = false;

	/**
	 * Manifest switch "support_thailand": Thai is offered as a language
	 */
	public static boolean thaiSupported = false;

	/**
	 * Manifest switch "language_choose": the user may choose the app language
	 */
	public static boolean languageChoiceEnabled = false;

	/**
	 * Manifest value "oid_default"
	 */
	public static String defaultOid = null;

	/**
	 * Preference "TEST_DISPLAY": the player shows its stats overlay
	 */
	public static boolean playerStatsShown = true;

	/**
	 * Manifest switch "remote_control_onoff": the login dialog shows its scan button
	 */
	public static boolean remoteControlEnabled = false;

	/**
	 * The app's version code (sent as "ver" by MqttClient)
	 */
	public static long versionCode = 0;

	/**
	 * Whether the player shows its share button with the controls
	 */
	public static boolean shareButtonShown = false;

	/**
	 * Manifest switch "baidu_voice"
	 */
	public static boolean baiduVoiceEnabled = false;

	/**
	 * New remote control: manifest "remote_control_new", then set on box connection (STBListActivity)
	 */
	public static boolean newRemoteControl = false;
}
