package app.hls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import app.server.EventDispatcher;
import app.server.Logger2;
import app.server.StringUtils;
import app.stream.CpuAbi;
import app.stream.QualityLevel;
import app.stream.TrackInfo;

import com.jaldelio.playProxy.utils.NativeSocket;

/**
 * Starts proxy playback for stream URLs or media IDs, and probes multicast channels on a
 * background thread.
 */
public class MultiUrlTester {
	/**
	 * Also serves as the "first error already reported" flag for the log listener installed in
	 * startPlay.
	 */
	public static boolean testing = false;
	
	public static boolean isTesting() {
		return testing;
	}
	public static boolean setTesting(boolean testing) {
		MultiUrlTester.testing = testing;
		return testing;
	}
	
	public static String currentUrl = "";
	
	public static Thread testThread = null;
	
	public static Thread getTestThread() {
		return testThread;
	}
	
	/**
	 * Sent as info, with the tested URL, once the probe sees data on the channel.
	 */
	static public final int MULTI_CONNECTED_CODE = 93930;
	
	/**
	 * Rows are read as key/value pairs into a fresh TrackInfo. Any exception, including a null
	 * cursor, leaves server null, and startPlay then answers media IDs with "invalid stb".
	 */
	public static String playFromProvider(Context context, String channelId) {
		Cursor cursor = null;
		try {
			PlayProxyConfig.server = new TrackInfo();
			
			Uri uri = Uri.parse("content://cn.drarito.auth.provider/api");
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			String log = "";
			while (cursor.moveToNext()) {
				String key = cursor.getString(0);
				String value = cursor.getString(1);
				log += key + ":" + value + "\n";
				
				if (key.equalsIgnoreCase("cn.drarito.api.config.auth.USER_ID"))
					PlayProxyConfig.server.name = value;
				else if (key.equalsIgnoreCase("cn.drarito.api.config.auth.USER_TOKEN"))
					PlayProxyConfig.server.url = value;
				else if (key.equalsIgnoreCase("cn.drarito.api.config.parm.NODE_ID"))
					PlayProxyConfig.server.type = value;
				else if (key.equalsIgnoreCase("cn.drarito.api.config.domain.EPG"))
					PlayProxyConfig.server.path = value;
				else if (key.equalsIgnoreCase("cn.drarito.api.config.auth.CHECK_KEY"))
					PlayProxyConfig.server.host = value;	
			}
		} catch (Exception er) {
			PlayProxyConfig.server = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return startPlay(channelId);
	}
	
	public static String startPlay(String channelId) {
		try {
			// Library load failures are only logged, and the proxy URL is still built. The 5000 ms
			// connect timeout is set only on the HLS path.
			if (channelId.toLowerCase().startsWith("udp://") || channelId.toLowerCase().startsWith("multi://")) {
				M3u8Proxy.getInstance().loadLibraries(null, CpuAbi.automatic, false);
			} else {
				M3u8Proxy.getInstance().loadHlsLibraries(null, CpuAbi.automatic);
				PlayProxyConfig.connectTimeoutMs = 5000;
			}
		} catch (Exception ex) {
			Logger2.error("m3u8", "init failed: " + ex.toString());
		}
		
		Logger2.setOnLogListener(new Logger2.LogListener() {

			@Override
			public void onLog(int level, String tag, String msg) {
				if (level == 6) {
					if (tag == "m3u8_err_http" || tag == "m3u8_err_udp") {
						// 下载过程中的错误不回调
					} else if (tag == "m3u8_err_throw") {
						// 只回调第一次错误
						if (!isTesting()) {
							raiseError(Integer.parseInt(msg));
							setTesting(true);
						}
					}
				} else if (level == 4) {
					if (tag == "m3u8_info_throw_BufferEnd") {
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
		
		// Cleared after the listeners are installed, so the first error of this play is reported.
		setTesting(false);
		
		Logger2.debug("m3u8", String.format(
				"getPlayUrl m3u8Url:%s", channelId));
		
		PlayProxyConfig.keyCache.clear();
		PlayProxyConfig.isStarted = false;

		String m3u8Proxy = "";
		
		// These schemes go straight to the proxy. Anything else is treated as a media ID.
		if (channelId.toLowerCase().startsWith("udp://") || channelId.toLowerCase().startsWith("multi://") || channelId.toLowerCase().startsWith("http://") || channelId.toLowerCase().startsWith("https://")) {
			m3u8Proxy = M3u8Proxy.getInstance().buildProxyUrlInternal(channelId, QualityLevel.RAWithLow, false, 0, true);
			currentUrl = m3u8Proxy;
			
			return currentUrl;
		} else {
			// 其余视为媒体ID，需要先从 provider 取得用户信息
			if (PlayProxyConfig.server == null)
				return "invalid stb";
			
			// server is static, so it holds whatever the last provider read left, or null.
			PlayProxyConfig.proxyName = String.format( "itv|android|%s|%s|%s", 
					Build.MODEL, PlayProxyConfig.version, PlayProxyConfig.server.name);
			
			setToken(PlayProxyConfig.server.url);
			channelId = StringUtils.padLeft('0', 32, channelId);
			m3u8Proxy = M3u8Proxy.getInstance().buildProxyUrlInternal("mediaId://" + channelId, QualityLevel.RAWithLow, false, 0, true);
			
			currentUrl = m3u8Proxy;
		
			return currentUrl;
		}
		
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


public static void setToken(String authorization) {
	M3u8Proxy.getInstance().applySessionId(authorization);
	
}

/**
 * 解析 multi 链接中以 "/" 分隔的 ip、port、mcache、mcacheport、bakip、bakport 参数，
 * 启动线程检测通道是否有数据，有数据时回调 MULTI_CONNECTED_CODE
 */
public static boolean testMultiUrl(String channelId) {
	stopTest();
	
	Logger2.debug("m3u8", "test multi url: " + channelId);
	
	if (!channelId.toLowerCase().startsWith("multi")) {
		Logger2.debug("m3u8", "multi protocol parse error, cannot test");
		return false;
	}
	
	String host = "";
	int groupPort = 0;
	String cacheAddress = "";
	int cachePort = 0;
	String backupHost = "";
	int backupPort = 0;

	if (NativeSocket.started) {
		Logger2.debug("m3u8", "multi playing, cannot test");
		return false;
	}

	final String url = channelId;
	String[] paramArray = channelId.split("/");
	for (String param: paramArray) {
		
		String[] items = param.toLowerCase().split(":");
		if (items.length > 1) {
			if (items[0].equalsIgnoreCase("ip")) {
				// Host values keep their original case and any later colons, because they are cut
				// from the raw segment. Port values come from the lowercased split, and a
				// non-numeric port throws NumberFormatException.
				host = param.substring("ip:".length());
			} else if (items[0].equalsIgnoreCase("port")) {
				groupPort = Integer.parseInt(items[1], 10);
			} else if (items[0].equalsIgnoreCase("mcache")) {
				cacheAddress = param.substring("mcache:".length());
			} else if (items[0].equalsIgnoreCase("mcacheport")) {
				cachePort = Integer.parseInt(items[1], 10);
			} else if (items[0].equalsIgnoreCase("bakip")) {
				backupHost = param.substring("bakip:".length());
			} else if (items[0].equalsIgnoreCase("bakport")) {
				backupPort = Integer.parseInt(items[1], 10);
			}
		}
	}
	
	if (host.equalsIgnoreCase("") || groupPort == 0) {
		Logger2.debug("m3u8", "multi protocol parse error, cannot test");
		return false;
	}
	
	final String finalHost = host;
	final int finalPort = groupPort;
	final String finalBackupHost = backupHost;
	final int finalBackupPort = backupPort;
	testThread = new Thread(new Runnable() {
		public void run() {
			Logger2.debug("m3u8", "start test multi");
			
			// 每轮重新打开通道，并在超时时间内等待数据
			while (getTestThread() != null && !getTestThread().isInterrupted()) {
				NativeSocket.startPlay(finalHost, finalPort, "", 0, finalBackupHost, finalBackupPort, PlayProxyConfig.socketTimeoutMs);
				
				int tryCount = 0;
				while ((NativeSocket.blockCount == 0) && (getTestThread() != null && !getTestThread().isInterrupted())) {
					// Waits socketTimeoutMs/1000 + 1 one-second ticks, e.g. 5000 ms gives 6 ticks.
					// Catching InterruptedException clears the interrupt flag, so ending the
					// thread relies on testThread being nulled.
					if (tryCount < (PlayProxyConfig.socketTimeoutMs / 1000) + 1) {
						try {
							Logger2.debug("m3u8", "test multi(no data)");
							Thread.sleep(1000);
							tryCount++;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						continue;
					} else {
						// 错误已处理时重新计时继续等待，否则重开通道
						if (NativeSocket.handleError("2001")) {
							tryCount = 0;
							continue;
						}
						break;
					}
				}
				
				// Reports once with the original channel string, then the thread ends.
				if (NativeSocket.blockCount > 0) {
					MultiUrlTester.raiseInfo(MULTI_CONNECTED_CODE, url);
					
                	break;
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	});
	// A daemon thread does not keep the process alive.
	testThread.setDaemon(true);
	testThread.setName("test multi");
	testThread.start();
		
	return true;
}

public static void release() {
	Logger2.setOnLogListener(null);
	
	EventDispatcher.setOnInfoListener(null);
	
	currentUrl = "";
	M3u8Proxy.getInstance().stopProxy();
}


	/**
	 * The native socket is stopped before the interrupt. testThread is nulled in finally, so the
	 * probe loop sees null even if the interrupt is swallowed.
	 */
	public static void stopTest() {
		if (getTestThread() != null) {
			Logger2.debug("m3u8", "stop test multi");
			NativeSocket.stopPlay(0);

	        try
	        {
	        	getTestThread().interrupt();
	
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	            
	        }
	        finally
	        {
	        	testThread = null;
	        }
		}
	}
	
}
