package app.hls;

import android.content.Context;
import android.os.Build;

import app.server.EventDispatcher;
import app.server.Logger2;
import app.server.StringUtils;
import app.stream.CpuAbi;
import app.stream.QualityLevel;

/**
 * Static front end for the HLS proxy. It holds the current proxy URL and passes native log and
 * info events to the listeners the app registers.
 */
public class M3u8Player {
	public static boolean initialized = false;
	public static String currentUrl = "";
	
	public static boolean errorRaised = false;
	
	static {
		// If loading the libraries throws, initialized stays false and the timeout and running
		// flags are left untouched. Play calls then return the source URL with its parameters
		// instead of a proxy URL.
		try {
			M3u8Proxy.getInstance().loadHlsLibraries(null, CpuAbi.automatic);
			initialized = true;
			
			PlayProxyConfig.connectTimeoutMs = 10000;
			PlayProxyConfig.isRunning = true;
		} catch (Exception ex) {
			Logger2.error("m3u8", "init failed: " + ex.toString());
			initialized = false;
		}
	}
	
	public static boolean isErrorRaised() {
		return errorRaised;
	}
	
	public static boolean setErrorRaised(boolean raised) {
		errorRaised = raised;
		return raised;
	}
	
/**
 * 获取带开始时间的播放链接，当前没有播放链接时返回空串
 */
	public static String getPlayUrlAt(int start) {
		Logger2.debug("m3u8", String.format( "getPlayUrl start:%d", start));
		
		String m3u8Url = "";
		
		if (!StringUtils.isEmpty(currentUrl)) {
			m3u8Url = StringUtils.appendParam(currentUrl, "vodSeekTo", String.valueOf(start));
		}
		
		Logger2.debug("m3u8", String.format("m3u8Proxy url:%s", m3u8Url));
		
		return m3u8Url;
	}
	
	/**
	 * 从头播放url，返回代理播放url
	 * @param m3u8Url m3u8链接
	 * @param bitrateIndex 优先码率，为负数时不指定
	 */
	public static String play(String m3u8Url, int bitrateIndex, String hxut, int mid, int vtype, int hxno, String sign, int platform) {
		return playWithStart(m3u8Url, bitrateIndex, hxut, mid, vtype, hxno, sign, platform, 0);
	}

	/**
	 * 播放url，返回代理播放url；代理未初始化时返回加上参数后的链接
	 * @param m3u8Url m3u8链接
	 * @param bitrateIndex 优先码率，为负数时不指定
	 * @param hxut 用户令牌
	 * @param mid 用户 ID
	 * @param vtype 设备类型
	 * @param hxno 设备编号
	 * @param sign 签名
	 * @param platform 平台
	 * @param startPos 起始位置
	 */
	public static String playWithStart(String m3u8Url, int bitrateIndex, String hxut, int mid, int vtype, int hxno, String sign, int platform, int startPos) {
		
		// Each play replaces the global log listener, so only the latest session gets callbacks.
		// An m3u8_err_throw message is parsed as an int error code, and a non-numeric message
		// throws NumberFormatException.
		Logger2.setOnLogListener(new Logger2.LogListener() {

			@Override
			public void onLog(int level, String tag, String msg) {
				if (level == 6) {
					if ("m3u8_err_http".equals(tag) || "m3u8_err_udp".equals(tag)) {
						// 下载过程中的错误不回调
					} else if ("m3u8_err_throw".equals(tag)) {
						// 只回调第一次错误
						if (!isErrorRaised()) {
							raiseError(Integer.parseInt(msg));
							setErrorRaised(true);
						}
					}
				} else if (level == 4) {
					if ("m3u8_info_throw_BufferEnd".equals(tag)) {
						if (!PlayProxyConfig.debugEnabled) {
							PlayProxyConfig.debugEnabled = true;
						}
					}
				}
			}
			
		});
		EventDispatcher.setOnInfoListener(new EventDispatcher.InfoListener() {

			@Override
			public void onInfo(int arg1, Object arg2) {
				raiseInfo(arg1, arg2);
				
			}
			
		});
		
		// Cleared after the listeners are installed, so the first error of this session is
		// reported and later ones are dropped.
		setErrorRaised(false);
		
		Logger2.debug("m3u8", String.format(
				"getPlayUrl m3u8Url:%s, bitrateIndex:%d, start:%d", m3u8Url, bitrateIndex, startPos));
		
		// Cached keys and the started flag from the previous stream are cleared before the new
		// proxy URL is built.
		PlayProxyConfig.keyCache.clear();
		PlayProxyConfig.isStarted = false;
		
		m3u8Url = StringUtils.appendParam(m3u8Url, "pt", "2");
		m3u8Url = StringUtils.appendParam(m3u8Url, "dt", "3");
		m3u8Url = StringUtils.appendParam(m3u8Url, "ra", "1");
		
		if (bitrateIndex > -1)
			m3u8Url = StringUtils.appendParam(m3u8Url, "bi", String.valueOf(bitrateIndex));
		
		if (m3u8Url.toLowerCase().indexOf("https://") == 0)
			m3u8Url = StringUtils.appendParam(m3u8Url, "https", "1");
		
		// set before (m3u8Proxy.buildProxyUrl)
		setUserToken(hxut, mid, vtype, hxno, sign, platform);
		// set before (m3u8Proxy.buildProxyUrl)
		setDeviceInfo("userId");

		
		Logger2.debug("m3u8", String.format("play m3u8Url:%s", m3u8Url));

		
		// When not initialized, currentUrl keeps its old value.
		if (initialized) {
			m3u8Url = M3u8Proxy.getInstance().buildProxyUrlInternal(m3u8Url, QualityLevel.RAWithLow, false, startPos, true);
			
			currentUrl = m3u8Url;
		}
		
		return m3u8Url;
	}
	
	/**
	 * 开始任务，返回任务的代理链接；代理未初始化时返回任务ID
	 * @param taskId 任务ID
	 */
	public static String startTask(Context context, String taskId) {
		// Unlike playWithStart, isStarted is not reset here. When not initialized, the task ID
		// itself is returned, not a URL.
		DownloadApi.init(context);
		
		setErrorRaised(false);
		
		Logger2.debug("m3u8", String.format("taskId: %s", taskId));
		
		PlayProxyConfig.keyCache.clear();
		
		if (initialized) {
			String proxyUrl = M3u8Proxy.getInstance().getTaskProxyUrl(taskId);
			return proxyUrl;
		}
		
		return taskId;
	}
	
	public static OnErrorListener errorListener;
	public interface OnErrorListener {
		public void onError(int error);
	}
	
	public static OnInfoListener infoListener;
	public interface OnInfoListener {
		public void onInfo(int type, Object info);
	}
	
	/**
	 * 设置错误监听器
	 */
	public static void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}
	
	/**
	 * 设置消息监听器
	 */
	public static void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}
	
	// error
	public static final int ERROR_CODE_401001 = 401001;
	public static final int ERROR_CODE_401002 = 401002;
	public static final int ERROR_CODE_401003 = 401003;
	public static final int ERROR_CODE_401004 = 401004;
	
/**
 * With no listener set the error is dropped, but the log listener still marks errorRaised.
 */
static public void raiseError(int idelayMs) {
	if (errorListener != null) {
		Logger2.debug("m3u8", String.format("raised error:%d", idelayMs));
		errorListener.onError(idelayMs);
	}
	
}

static public void raiseInfo(final int idelayMs, final Object msg) {
	if (infoListener != null) {
		Logger2.debug("m3u8", String.format( "raised info:%d", idelayMs));
		infoListener.onInfo(idelayMs, msg);
	}
}


	/**
	 * 重置 lowTsCount 相关计数
	 */
	public static void  resetLowTsCount(int count) {
		// errorCount takes the given value and retryCount always restarts at 0.
		Logger2.debug("m3u8", String.format("resetRa lowTsCount:%d", count));
		PlayProxyConfig.errorCount = count;
		PlayProxyConfig.retryCount = 0;
		
	}
	
	public static void  setDeviceInfo(String userId) {
		// With model "X1" and version "1.0", playWithStart's literal argument gives
		// "hx|android|X1|1.0|userId".
		PlayProxyConfig.proxyName = String.format( "hx|android|%s|%s|%s", 
				Build.MODEL, PlayProxyConfig.version, userId);
	}
	
	public static void  setUserToken(String hxut, int mid, int vtype, int hxno, String sign, int platform) {
		// Token layout is "android_<mid>_<vtype>_<hxno>_<platform>_<sign>_|<hxut>". For example,
		// mid 7, vtype 2, hxno 3, platform 1, sign "s" and hxut "t" give "android_7_2_3_1_s_|t". A
		// null sign or hxut becomes the text "null".
		String cookies = "android";
		cookies += "_" + String.valueOf(mid);
		cookies += "_" + String.valueOf(vtype);
		cookies += "_" + String.valueOf(hxno);
		cookies += "_" + String.valueOf(platform);
		cookies += "_" + sign + "_";
		
		cookies += "|";
		
		cookies += hxut;
		
		PlayProxyConfig.setUserToken(cookies);
		
		Logger2.debug("m3u8", String.format("setUserToken hxut:%s, mid:%d, vtype:%d, hxno:%d, sign:%s, platform:%d", 
				hxut, mid, vtype, hxno, sign, platform));
		
	}
	
	/**
	 * 清除监听器并停止代理
	 */
	public static void release() {
		// The app's error and info listeners are kept. Clearing currentUrl makes getPlayUrlAt
		// return "" until the next successful play.
		Logger2.setOnLogListener(null);
		
		EventDispatcher.setOnInfoListener(null);
		
		currentUrl = "";
		M3u8Proxy.getInstance().stopProxy();
	}
	
}
