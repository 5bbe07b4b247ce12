/*
 * Tracks the set-top boxes found on the local network and turns user actions into JSON commands
 * sent over the SmartApi connection. As the SmartApi listener, it filters discovered boxes into
 * devices and records whether a connection is open and to which host. It also passes box status
 * messages on to the player listeners stored under "play" and "push.video.play". A
 * HeartbeatHandler started in the constructor runs two loops: one drops boxes unseen for 30
 * seconds, the other retries registration when exactly one matching box is listed and nothing is
 * connected. Commands from the build*Params methods reach the box only while connected; otherwise
 * sendParams drops them.
 */
package app.launcher.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import app.config.AppConfig;
import app.smart.remote.Connection;
import app.smart.remote.Listener;
import app.smart.remote.ServerInfo;
import app.smart.remote.SmartApi;
import app.adverts.net.StringUtils;
import app.adverts.net.UrlUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 机顶盒控制管理类
 */
public class SmartManager implements Listener {

	/**
	 * 是否连接上设备
	 */
	public boolean connected = false;

	/**
	 * Gates completion reports in onMessage, where onContentComplete fires only while this is
	 * true.
	 */
	public boolean playRequested = false;

	/**
	 * Set by buildPlayParams to the content id, or to the schedule id for a scheduled play.
	 * onMessage compares the content_id of a completion against it.
	 */
	public String lastContentId = "";

	/**
	 * Last status value seen by onMessage, used to skip callbacks for a repeated status. It starts
	 * at 0, which matches no STATUS_ constant.
	 */
	public int lastStatus = 0;

	/**
	 * Keyed by role, so each key holds at most one listener. The constructor creates it, and it is
	 * iterated on every message and every connection change.
	 */
	public Map<String, PlayerListener> playerListeners;

	public ConnectionListener connectionListener = null;

	public DeviceListListener deviceListener;

	/**
	 * Boxes that passed the filter in onServerFound. The heartbeat removes stale entries, and
	 * getDeviceList hands out this same list.
	 */
	public List<ServerInfo> devices = new ArrayList<ServerInfo>();

	/**
	 * 播放
	 */
	public static final int STATUS_PLAY = 1;
	/**
	 * 暂停
	 */
	public static final int STATUS_PAUSE = 2;
	/**
	 * 停止
	 */
	public static final int STATUS_STOP = 3;

	/**
	 * Values 4 to 6 are compared with the "status" field of incoming box messages in onMessage.
	 */
	public static final int STATUS_COMPLETE = 4;

	public static final int STATUS_BUFFERING = 5;

	public static final int STATUS_ERROR = 6;
	/**
	 * 循环执行，检查设备存活
	 */
	public static final int MSG_CHECK_DEVICES = 101;
	
	/**
	 * Message that retries registration every 2 seconds; see HeartbeatHandler.
	 */
	public static final int MSG_RECONNECT = 102;

	/**
	 * IP of the connected box, or empty when none is connected. The heartbeat and onServerFound
	 * compare it with a device host to decide whether to disconnect.
	 */
	public String currentDomain = "";

	public ConnectionType state = ConnectionType.NONE;
	
	public HeartbeatHandler handler = null;

	/**
	 * 与机顶盒建立连接的着手回调监听
	 *
	 */
	public interface ConnectionListener {
		void onError(Exception e);

		void onConnected(Connection dvc);

		void onDisconnected(Connection dvc);
	}

	/**
	 * 播放视频回馈情况监听
	 *
	 */
	public interface PlayerListener {

		void onReady();

		void onPlayError();

		void onVolumeChange(int volumn);

		void onBuffering();

		void onProgress(int time, int buffrend, int duration);

		void onBoxPause();

		void onBoxStop();

		void onPlay();

		void onDisconnect();
		
		void onContentComplete();
	}

	/**
	 * 网络内获取机顶盒列表回馈监听
	 */
	public interface DeviceListListener {
		void onDevicesChanged();
	}

	private void logRemote(String msg) {
		Log.d("itvapp.remote", msg);
	}

	public String getVersion() {

		return DeviceInfo.getInstance().getAppVersion();
	}

	public boolean isConnected() {
		return connected;
	}
	
	public boolean isPlayRequested() {
		return playRequested;
	}

	public void setConnectionListener(ConnectionListener lsn) {
		this.connectionListener = lsn;
	}
	
	public void clearConnectionListener() {
		this.connectionListener = null;
	}
	
	/**
	 * 设置机顶盒状态
	 */
	public void setState(ConnectionType state) {
		this.state = state;
	}

	/**
	 * 设置视频播放状态回馈监听
	 */
	public void setPlayListener(PlayerListener lsn) {
		// Replaces any listener already stored under "play".
		this.playerListeners.put("play", lsn);
	}
	
	public void removePlayListener() {
		this.playerListeners.remove("play");
	}
	
	public void setPushVideoPlayListener(PlayerListener lsn) {
		this.playerListeners.put("push.video.play", lsn);
	}
	
	public void removePushVideoPlayListener() {
		this.playerListeners.remove("push.video.play");
	}
	
	public void setPlayRequested(boolean state) {
		this.playRequested = state;
	}

	public void setDeviceListener(DeviceListListener dlstener) {
		this.deviceListener = dlstener;
	}

	/**
	 * 开始搜索设备
	 */
	public void startSearch(Context context) {
		Log.d("itvappremote", "SmartMananger.startSeach()");
		// This manager is registered before the search starts, so onServerFound receives the
		// results.
		SmartApi.addListener(this);
		SmartApi.startSearch(context);
	}
	
	/**
	 * 心跳检查，超时无响应视为机顶盒离线；只有一台设备且未连接时自动重连
	 *
	 */
	public class HeartbeatHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_CHECK_DEVICES:

				// Stale boxes are collected first and removed afterwards, because removing from
				// devices while iterating over it would throw ConcurrentModificationException.
				List<ServerInfo> temp = new ArrayList<ServerInfo>();
				for (ServerInfo b : devices) {
					// A box is stale when its last-seen time is more than 30,000 ms old. For
					// example, a box last seen 31 s ago is removed, and one seen 29 s ago is kept.
					if ((System.currentTimeMillis() - b.getLastSeen()) > 30 * 1000) {
						temp.add(b);
					}
				}
				if (!temp.isEmpty()) {
					for (ServerInfo b : temp) {
						Log.d("itvappremote", "not response IP--" + b.getHost());
						devices.remove(b);
						// Losing the box that is currently connected also closes the connection.
						if (currentDomain.equals(b.getHost())) {
							disconnect();
						}
						// The device listener is notified once for each removed box.
						if (deviceListener != null) {
							deviceListener.onDevicesChanged();
						}
					}
				}
				// Re-posts itself, so the check repeats every 5 s.
				handler.sendEmptyMessageDelayed(MSG_CHECK_DEVICES, 5000);
				break;
				
			case MSG_RECONNECT:
				// A reconnect is tried only when disconnected and exactly one box is listed. With
				// zero boxes or several boxes, nothing is tried.
				if(!isConnected() && devices.size() == 1) {
					for (ServerInfo b : devices) {
						// The box's label must equal the user id, and its login server must equal
						// the user password parameter.
						if(b.getLabel().equals(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))&&b.getLoginServer().equals(ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD"))) {
							SmartApi.registerServer(b);
						}
						
					}
				}
				// Re-posts every 2 s whatever the outcome, so registration keeps being retried
				// while the conditions hold.
				handler.sendEmptyMessageDelayed(MSG_RECONNECT, 2000);
				
               break;

			}
		}

	}
	
	public static SmartManager instance = null;

	/**
	 * Created on the first call, and that call also starts both heartbeat loops through the
	 * constructor.
	 */
	public static SmartManager getInstance() {
		if (instance == null) {
			instance = new SmartManager();
		}
		return instance;
	}

	/**
	 * 播放操作
	 */
	
	public void play(String contentId, String scheduleId ,String scheduleDate, String startTime) {

		// Building the params records lastContentId even when sendParams then drops the command
		// because no box is connected.
		Map<String, String> par = buildPlayParams(contentId, scheduleId, scheduleDate, startTime);

		sendParams(par);
		
	}

	/**
	 * <br>
	 * <pre> 
	 * 暂停播放
	 * </pre>
	 */
	public void pause() {

		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "pause");
		sendParams(par);
	}

	/**
	 * <br>
	 * <pre> 
	 * 停止播放
	 * </pre>
	 */
	public void stopPlay() {

		Map<String, String> par = buildStopParams();

		sendParams(par);
	}

	/**
	 * <br>
	 * <pre> 
	 * 继续播放
	 * </pre>
	 * */
	public void resume() {

		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "resume");
		sendParams(par);
	}

	/**
	 * <br>
	 * <pre> 
	 * 调整播放进度
	 * </pre>
	 */
	public void seek(int pos) {

		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "seek");
		par.put("time", String.valueOf(pos));
		sendParams(par);
	}

	/**
	 * <br>
	 * <pre> 
	 * 调整系统音量
	 * </pre>
	 */
	public void setVolume(int volume) {
		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "set_vol");
		par.put("vol", String.valueOf(volume));
		sendParams(par);
	}

	/**
	 * <br>
	 * <pre> 
	 * 向STB发送语音识别文字请求
	 * 请求参数    说明  
	 * v    应用版本号 
	 * a    行为: voice
	 * txt  识别文字
	 * </pre>
	 */
	public void sendVoice(String voice) {

		Map<String, String> par = buildVoiceParams(voice);

		sendParams(par);
	}

	/**
	 * <br>
	 * <pre> 
	 * 向STB推送文字信息请求
	 * 请求参数    说明  
	 * v    应用版本号 
	 * a    行为: push_txt_remote
	 * txt  文字
	 * </pre>
	 */
	public void sendText(String text) {

		Map<String, String> par = buildTextParams(text);

		sendParams(par);
	}

	/**
	 * <br>
	 * <pre> 
	 * 向STB推送音频文件
	 * 请求参数    说明  
	 * v    应用版本号 
	 * a    行为: push_file
	 * type push内容类型： push.music
	 * url 文件url  
	 * </pre>
	 */
	public void pushMusic(String fileurl) {

		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "push_file");
		par.put("type", "push.music");
		par.put("url", fileurl);
		sendParams(par);
	}

	/**
	 * <br>
	 * <pre> 
	 * 发送图片
	 * </pre>
	 */
	public void pushPicture(String fileurl) {

		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "push_file");
		par.put("type", "push.picture");
		par.put("url", fileurl);
		sendParams(par);
	}

	public void pushStop() {

		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "push_stop");
		sendParams(par);
	}

	/**
	 * <br>
	 * <pre> 
	 * 推送视频地址
	 * </pre>
	 */
	public void pushVideo(String fileurl) {

		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "push_file");
		par.put("type", "push.video");
		par.put("url", fileurl);
		sendParams(par);
	}

	/**
	 * <br>
	 * <pre> 
	 * 向STB发送遥控器信息
	 * </pre>
	 */
	public void sendKey(int keyCode) {

		Map<String, String> pars = buildKeyParams(keyCode);
		sendParams(pars);
	}

	/**
	 * <br>
	 * <pre> 
	 * 向STB发送遥控器信息
	 * </pre>
	 */
	public void sendMouse(String x, String y) {

		Map<String, String> par = buildMouseParams(x, y);
		sendParams(par);
	}

	/**
	 * 向STB发送遥控器虚拟按键信息
	 */
	public void sendSpecialKey(String specialKey) {

		Map<String, String> par = buildSpecialKeyParams(specialKey);
		sendParams(par);
	}

	/**
	 * A null or empty map is dropped, and so is any command sent while disconnected. Nothing is
	 * queued and no error is reported.
	 */
	private void sendParams(Map<String, String> par) {
		if (par != null && !par.isEmpty()) {
			if (connected) {
				JSONObject jsonObject = new JSONObject(par);
				Log.d("itvapp.Smart", jsonObject.toString());
				SmartApi.sendMessage(jsonObject);
			}
		}
	}

	/**
	 * 停止搜索并清空STB列表
	 */
	public void reset() {
		// Clears devices and notifies the listener. The connected and currentDomain fields are
		// left unchanged.
		SmartApi.stopSearch();
		devices.clear();
		if(deviceListener != null) {
			deviceListener.onDevicesChanged();
		}
	}

	/**
	 * 与STB建立连接
	 */
	public void connect(ServerInfo host) {
		// connected becomes true only when onDeviceFound is called later.
		if (host == null) {
			throw new NullPointerException("can't connect, Server info is null.");
		}
		SmartApi.registerServer(host);
	}

	/**
	 * 断开连接
	 */
	public void disconnect() {
		SmartApi.disconnect();
	}

	/**
	 * 获取已连接设备列表
	 */
	public Set<Connection> getConnections() {
		return SmartApi.getServers();
	}

	/**
	 * 获取STB列表
	 */
	public List<ServerInfo> getDeviceList() {
		// Returns the live list rather than a copy, so the heartbeat and onServerFound may change
		// it afterwards.
		return devices;
	}

	/**
	 * 发现STB
	 */
	@Override
	public void onServerFound(ServerInfo server) {
		// A box already known, matched by equals, is dropped if it no longer qualifies, with a
		// disconnect if it is the current host. Otherwise only its last-seen time is refreshed,
		// which keeps the heartbeat from expiring it. An unknown box is added only when it
		// qualifies.
		if (devices.contains(server)) {
			ServerInfo tmp = devices.get(devices.indexOf(server));
			if (tmp == null) {
				return;
			}
			String encrypt = ItvContext.getParm("cn.drarito.api.config.parm.REMOTE_CONTROL_BY_USER_NAME");
			boolean shouldRemove = false;
			// When REMOTE_CONTROL_BY_USER_NAME is "1", a device qualifies by its label matching
			// USER_ID. Otherwise it qualifies by its extra field matching the host of
			// AppConfig.loginDomain or appearing in the AAA domain.
			if(encrypt.equals("1")) {
				shouldRemove = !tmp.getLabel().equals(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
			}else {
				//如机顶盒域名与手机端配置域名一致
				shouldRemove = !(UrlUtils.isSameHost(server.getExtra(),AppConfig.loginDomain) 
								||  ItvContext.getAAADomain().contains(server.getExtra()));
			}
			if (shouldRemove) {
				devices.remove(tmp);
				if (currentDomain.equals(tmp.getHost())) {
					disconnect();
				}
			} else {
				tmp.setLastSeen(server.getLastSeen());
			}
		} else {
			Log.d("itvapp.remote", "Smartmanager.onSearch()==find new stb：" + server.toString());			
						
			String encrypt = ItvContext.getParm("cn.drarito.api.config.parm.REMOTE_CONTROL_BY_USER_NAME");
			if(encrypt.equals("1")) {
				if(server.getLabel().equals(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))) {
					Log.d("itvappremote", "Smartmanager.onSearch()==find eligible stb：" + server.toString());
					devices.add(server);
				}
			} else {
				Log.d("itvapp.remote", "SmartManager onSeach() MobileContextDomain--" + AppConfig.loginDomain);
				Log.d("itvapp.remote", "SmartManager onSeach() ItvContext.getAAADomain()--" + ItvContext.getAAADomain());
				Log.d("itvapp.remote", "SmartManager onSeach() server.getLoginServer()--" + server.getExtra());
				if (UrlUtils.isSameHost(server.getExtra(), AppConfig.loginDomain) || ItvContext.getAAADomain().contains(server.getExtra())) {
					Log.d("itvappremote", "Smartmanager.onSearch()==find eligible stb：" + server.toString());
					devices.add(server);
				}
			}
			
			
			
			// Called for every newly seen server, including ones the filter rejected.
			if(deviceListener != null) {
				deviceListener.onDevicesChanged();
			}
		}
	}

	@Override
	public void onMessage(JSONObject data) {
		Log.d("itvapp", data.toString());
		int prevStatus = this.lastStatus;
		for (PlayerListener playerListener: playerListeners.values()) {		
			if (data.has("vol")) {
				int volumn = data.optInt("vol");
				if (playerListener != null) {
					playerListener.onVolumeChange(volumn);
				}
			} else {
				int time;
				int buffrend;
				int duration;
				time = data.optInt("position");
				buffrend = data.optInt("available");
				duration = data.optInt("duration");

				if (playerListener != null) {
					playerListener.onProgress(time, buffrend, duration);
				}
			}
			if (data.has("status")) {
				int status = data.optInt("status");
				// A repeated status, such as two messages in a row with status 2, skips the status
				// callbacks for the second message.
				if (prevStatus == status) {
					continue;
				}
				this.lastStatus = status;
				switch (status) {
	
				case STATUS_PAUSE:
					if (playerListener != null) {
						playerListener.onBoxPause();
					}
					break;
				case STATUS_PLAY:
					if (playerListener != null) {
						playerListener.onPlay();
					}
					break;
				// Completion is reported only after a play request and when content_id equals
				// lastContentId or is "test"; it calls onContentComplete.
				case STATUS_COMPLETE:
					String contentId2 = data.optString("content_id");
					if (playerListener != null && this.playRequested) {
						if(lastContentId.equals(contentId2) || contentId2.equals("test")) {
							playerListener.onContentComplete();
						}
					}
					
					break;
				case STATUS_STOP:
					if (playerListener != null) {
						playerListener.onBoxStop();
					}
					break;
				case STATUS_BUFFERING:
					if (playerListener != null) {
						playerListener.onBuffering();
					}
                     break;
				case STATUS_ERROR:
					if (playerListener != null) {
						playerListener.onPlayError();
					}
					break;
				default:
					break;
				}
			}
			
		}
		
	}

	@Override
	public void onDeviceFound(Connection conn){
		// connected and the IP are set before the listeners are notified, so commands sent from
		// inside onConnected or onReady pass the check in sendParams.
		connected = true;
		currentDomain = conn.getIp();
		if (connectionListener != null) {
			connectionListener.onConnected(conn);
		}
		for (PlayerListener playerListener: playerListeners.values()) {	
			playerListener.onReady();
		}
	}

	@Override
	public void onDeviceLost(Connection conn) {
		// State is cleared before the listeners are notified, so commands sent from these
		// callbacks are dropped.
		connected = false;
		currentDomain = "";
		if (connectionListener != null) {
			connectionListener.onDisconnected(conn);
		}
		for (PlayerListener playerListener: playerListeners.values()) {	
			playerListener.onDisconnect();
		}
	}

	@Override
	public void onError(Exception error) {
		// Treated like a lost connection, and player listeners get onDisconnect.
		connected = false;
		currentDomain = "";
		if (connectionListener != null) {
			connectionListener.onError(error);
		}
		for (PlayerListener playerListener: playerListeners.values()) {	
			playerListener.onDisconnect();
		}
	}

	public SmartManager() {
		// Starts both heartbeat loops straight away. Each message re-posts itself, so one instance
		// keeps polling for as long as its handler runs.
		handler = new HeartbeatHandler();
		handler.sendEmptyMessage(MSG_CHECK_DEVICES);
		handler.sendEmptyMessage(MSG_RECONNECT);
		if (playerListeners == null) {
			this.playerListeners = new ArrayMap<String, PlayerListener>();
		}
	}

	/**
	 * <br>
	 * <pre> 
	 * 构建播放请求参数
	 * 排期ID与排期日期都不为空时，记录排期ID作为当前内容
	 * </pre>
	 */
	public Map<String, String> buildPlayParams(String contentId, String scheduleId, String scheduleDate, String startTime) {
		// For example, contentId "c1" with scheduleId "s9" and a non-blank schedule date gives
		// lastContentId "s9". A blank schedule date leaves it as "c1" and omits both schedule
		// keys.
		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "play");
		par.put("content_id", contentId);
		lastContentId = contentId;
		if(!StringUtils.isBlank(scheduleId) && !StringUtils.isBlank(scheduleDate)) {
			par.put("schedule_id", scheduleId);
			par.put("schedule_date", scheduleDate);
			lastContentId = scheduleId;
		}
		par.put("start_time", startTime);
		return par;
	}

	/**
	 * <br>
	 * <pre> 
	 * 构建推送文字请求参数
	 * </pre>
	 */
	public Map<String, String> buildTextParams(String text) {
		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "push_txt_remote");
		par.put("txt", text);
		return par;
	}
	
	/**
	 * <br>
	 * <pre> 
	 * 构建遥控键请求参数
	 * </pre>
	 */
	public Map<String, String> buildKeyParams(int keycode) {
		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "remote");
		par.put("type", "remote.remote");
		par.put("key", String.valueOf(keycode));
		return par;
	}

	/**
	 * <br>
	 * <pre> 
	 * 构建模拟遥控鼠标点击屏幕参数
	 * </pre>
	 */
	public Map<String, String> buildMouseParams(String x, String y) {
		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "remote");
		par.put("type", "remote.mouse");
		par.put("x", x);
		par.put("y", y);
		return par;
	}

	/**
	 * <br>
	 * <pre> 
	 * 获取基本信息
	 * 
	 * 请求参数    说明  
	 * v    应用版本号 
	 * a    行为: stb_info
	 * </pre>
	 */
	public Map<String, String> buildInfoParams() {
		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "stb_info");
		return par;
	}

	/**
	 * <br>
	 * <pre> 
	 * 构建特殊按键请求参数
	 * </pre>
	 */
	public Map<String, String> buildSpecialKeyParams(String key) {
		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "remote");
		par.put("type", "remote.specialkey");
		par.put("key", key);
		return par;
	}

	/**
	 * <br>
	 * <pre> 
	 * 构建向stb发送语音请求
	 * </pre>
	 */
	public Map<String, String> buildVoiceParams(String txt) {
		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "voice");
		// A blank or null text is sent as an empty txt value, so the key is always present.
		if (StringUtils.isBlank(txt)) {
			par.put("txt", "");
		} else {
			par.put("txt", txt);
		}
		return par;
	}

	/**
	 * <br>
	 * <pre> 
	 * 构建停止请求参数
	 * </pre>
	 */
	public Map<String, String> buildStopParams() {
		Map<String, String> par = new HashMap<String, String>();
		par.put("v", this.getVersion());
		par.put("a", "stop");
		return par;
	}
	
	public ConnectionType getState() {
		
		return this.state;
	}

	
}
