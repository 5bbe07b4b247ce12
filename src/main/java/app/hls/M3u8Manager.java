/*
 * Runs the HLS side of a local playback proxy. A background thread resolves a play URL, loads the
 * master playlist, picks renditions, fetches and decrypts each media playlist, and registers its
 * segments with the shared BitrateController held in PlayProxyConfig. Data flows from
 * loadMasterPlaylist through parseAllSegments to decryptM3u8Content and parseM3u8Playlist, and
 * ends in BitrateController.putSegment. All state is static: the worker thread and its id, which
 * every loop re-checks to learn whether it is still current; the cached master text; and
 * indexContent, which carries a master that is really a media playlist straight to decryption.
 * Both start methods call stopManager first, and native key material is loaded once when the class
 * loads.
 */
package app.hls;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;

import com.jaldelio.playProxy.LocalKeyParser;

import app.server.CryptoUtil;
import app.server.EventDispatcher;
import app.server.HttpRequest;
import app.server.Logger2;
import app.server.StringUtils;
import app.time.TimeUtils;
import app.error2.CodedException;
import app.stream.BitrateController;
import app.stream.HttpResult;
import app.stream.QualityLevel;
import app.stream.Rendition;
import app.stream.SegmentState;
import app.stream.TrackInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class M3u8Manager {

	/**
	 * The current worker thread; each start method replaces it and stopManager clears it.
	 */
	public static Thread manageThread;
	/**
	 * Id of the only thread allowed to keep looping; loops exit once their own id no longer
	 * matches, so setting -1 or starting a new thread ends older loops without joining them.
	 */
	public static long threadId = -1;
	/**
	 * While non-empty, loadMasterPlaylist returns at once without fetching; the online loop clears
	 * it every 30 s when pendingCount is 0 so the master is read again.
	 */
	public static String currentMasterContent = "";
	/**
	 * Holds the fetched master text when it has no variant streams, so decryptM3u8Content parses
	 * that text instead of fetching again; cleared at the start of every master load.
	 */
	public static String indexContent = "";
	/**
	 * Counts master fetches since the last stop; renditions are added only when it is 1.
	 */
	public static int requestCount = 0;
	/**
	 * Filled by the static block; both stay null if that load fails, and the XOR helpers then
	 * throw NullPointerException.
	 */
	public static byte[] keyHttp;
	public static byte[] keyHttps;

	public static void decryptItem(Rendition item) throws Exception {
		decryptM3u8Content(item);
	}

	public static void parseItem(BitrateController level, Rendition item) throws Exception {
		parseM3u8Playlist(level, item);
	}

	public static long getThreadId() {
		return threadId;
	}

	public static String setMasterContent(String masterContent) {
		currentMasterContent = masterContent;
		return currentMasterContent;
	}

	public static String resolveMediaId(String mediaId) throws Exception {
		return requestPlayUrl(mediaId);
	}

	public static void loadMasterM3u8(BitrateController level) throws Exception {
		loadMasterPlaylist(level);
	}

	public static void parseAllItems(BitrateController bitrateController) throws Exception {
		parseAllSegments(bitrateController);
	}

	/**
	 * The query is Base64-encoded without line wraps, URL-encoded into the data parameter, and the
	 * reply body is itself Base64 JSON. A nonzero ResultCode is moved above 300000 so the online
	 * loop's catch keeps it as the error code: 5 becomes 300005, and -5 also becomes 300005.
	 */
	public static String requestPlayUrl(String mediaId) throws Exception {
		TrackInfo server = PlayProxyConfig.server;
		String playPara = String.format("id=%s&ec=1&tz=-480&dt=4&pk=1&u=%s&pt=1&cc=0&version=%s&m" +
				"c=1&lg=chinese&hs=2&oid=%s", mediaId, server.url, PlayProxyConfig.version, server.type);
		String url = String.format("%s/api/play?checkkey=%s&data=%s", server.path, server.host, Uri.encode(
				Base64.encodeToString(playPara.getBytes(), Base64.NO_WRAP)));
		String body = HttpRequest.fetchString(url, PlayProxyConfig.connectTimeoutMs, 0);
		String json = new String(Base64.decode(body.getBytes(), Base64.DEFAULT));
		JSONObject jo = new JSONObject(json);
		String mainDomain = jo.getString("MainDomain");
		String path = jo.getString("Path");
		int resultCode = jo.getInt("ResultCode");
		String resultDesc = jo.getString("ResultDesc");
		String playUrl = "http://" + mainDomain + "/" + path;
		if (resultCode != 0) {
			if (resultCode > 0) {
				resultCode+=300000;
			}else if(resultCode<0){
				resultCode=300000-resultCode;
			}
            throw new CodedException(resultCode, resultDesc);
        }
		return playUrl;
	}

	static {
		// Runs once at class load; a failure is only logged.
		try {
			LocalKeyParser localKeyParser = new LocalKeyParser();
			keyHttp = Base64.decode(localKeyParser.getKeyHttp(), Base64.DEFAULT);
			keyHttps = Base64.decode(localKeyParser.getKeyHttps(), Base64.DEFAULT);
		}catch (Exception e){
			Logger2.error("m3u8", "load key failed from so: " +e.toString());
		}
	}

	/**
	 * XORs the first 24 bytes of the two native keys into the key used for playlists delivered as
	 * #BODY=; both arrays need at least 24 bytes.
	 */
	public static byte[] deriveKey() {
		byte[] key = new byte[24];
		for (int i = 0; i < 24; i++)
		{
			key[i] = (byte) (keyHttp[i] ^ keyHttps[i]);
		}
		String s = new String(Base64.encode(key, Base64.NO_WRAP));
		return key;
	}

	/**
	 * Unmasks a key fetched over http; only the first 24 bytes are used, and a shorter input
	 * throws.
	 */
	public static byte[] xorWithKeyHttp(byte[] randomKey) {
		byte[] key = new byte[24];
		for (int i = 0; i < 24; i++) {
			key[i] = (byte) (randomKey[i] ^ keyHttp[i]);
		}
		return key;
	}

	/**
	 * Same as xorWithKeyHttp, but for keys fetched over https.
	 */
	public static byte[] xorWithKeyHttps(byte[] randomKey) {
		byte[] key = new byte[24];
		for (int i = 0; i < 24; i++) {
			key[i] = (byte) (randomKey[i] ^ keyHttps[i]);
		}
		return key;
	}

	/**
	 * Walks the decrypted text in item.name line by line, carrying key and IV state forward, and
	 * gives each segment a global index that keeps growing even when the server restarts its media
	 * sequence. The per-bitrate SegmentState keeps the previous parse's low and high sequence plus
	 * the startCount and endCount offsets between refreshes.
	 */
	public static void parseM3u8Playlist(BitrateController level, Rendition item) throws Exception {
		if (StringUtils.isEmpty(item.name)) {
			return;
		}

		Logger2.debug("m3u8", "parse m3u8 begin");
		// Created once per bitrate, so sequence history survives across refreshes.
		if (PlayProxyConfig.sessions.indexOfKey(item.bitrate) < 0) {
			PlayProxyConfig.sessions.put(item.bitrate, SegmentState.create(item.bitrate));
		}
		SegmentState s = PlayProxyConfig.sessions.get(item.bitrate);
		boolean index = false;
		int lastIndex = -1;
		int lowIndex = -1;
		int highIndex = -1;
		int segmentIndex = -1;
		int totalDuration = 0;
		String key = "";
		String iv = "";
		byte[] keyBytes = null;
		byte[] ivBytes = null;
		String str = "\n";
		if (!item.name.contains("\r\n")) {
			str = "\n";
		} else {
			str = "\r\n";
		}
		String[] ss = item.name.split(str);
		int nCount = ss.length;
		// LASTTIMESTAMP marks a live list and ENDLIST a fixed one; with neither tag, fixedMode
		// keeps its old value.
		if(item.name.contains("#EXT-X-LASTTIMESTAMP")){
			level.fixedMode=false;
		}else if(item.name.contains("#EXT-X-ENDLIST")){
			level.fixedMode=true;
		}
		// Set back to 1 only when a LASTTIMESTAMP tag is found; that value makes the online loop
		// pause while enough is buffered.
		PlayProxyConfig.pendingCount=0;
		for (int i = 0; i < nCount; i++) {
			String line = ss[i];
			if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
				int mediaSequence = Integer.parseInt(line.substring(22), 10);
				// True means the numbering continues from earlier parses, so segments use
				// startCount; false uses endCount.
				index = mediaSequence >= s.lastIndex;
				if (lastIndex == -1) {
					// A first sequence more than 10 below the last parse's low means the numbering
					// wrapped. Example: low 500, high 510, new sequence 3, endCount 0: endCount
					// becomes 508, and segment 3 maps to 508+3 = 511, right after 510. The
					// firstIndex guard keeps one wrap from being counted twice.
					if (mediaSequence < s.lowIndex - 10 && s.firstIndex != s.lowIndex) {
						s.startCount = s.endCount;
						s.endCount += s.highIndex + 1 - mediaSequence;
						s.firstIndex = s.highIndex;
						s.lastIndex = s.lowIndex;
						Log.d("m3u8", String.format("sequence cycle: %d, %d, %d, %d, %d", s.highIndex, mediaSequence, s.startCount, s.endCount, s.lastIndex));
						index = false;
					}
					lowIndex = mediaSequence;
				} else {
					// Same wrap check for a later sequence tag in the same text, measured against
					// the running lastIndex: with lastIndex 200 and a new sequence 5, endCount
					// grows by 195, so segment 5 lands 200 past the old offset.
					if (mediaSequence < lastIndex - 10 && s.firstIndex != lastIndex - 1) {
						s.startCount = s.endCount;
						s.endCount += lastIndex - mediaSequence;
						s.firstIndex = lastIndex - 1;
						s.lastIndex = lowIndex;
						Log.d("m3u8", String.format("sequence cycle: %d, %d, %d, %d, %d", s.firstIndex,
								mediaSequence, s.startCount, s.endCount, s.lastIndex));
						index = false;
					}
				}
				lastIndex = mediaSequence;
			} else if (line.startsWith("#EXTINF:")) {
				if (line.contains(",")) {
					line = line.split(",")[0];
				}
				// Milliseconds: "#EXTINF:4.5,title" becomes 4500.
				int duration = (int) (Float.parseFloat(line.substring(8)) * 1000);
				// The whole parse stops here, and later segments are not registered, once the
				// summed milliseconds would pass maxSegmentCount.
				if (totalDuration + duration > PlayProxyConfig.maxSegmentCount) {
					break;
				}
				totalDuration += duration;
				// The segment URI is always taken from the line after EXTINF.
				String se = ss[i + 1];
				String host = Uri.parse(se).getHost();
				// Posts the first segment host once per run as event 401003.
				if (!PlayProxyConfig.isStarted) {
					EventDispatcher.post(401003, host);
					PlayProxyConfig.isStarted = true;
				}
				int timestamp = 0;
				if (!level.fixedMode) {
					Pattern p = Pattern.compile("/\\d{1,}_(\\d{10})_\\d{1,}_\\d{1,}\\.ts", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(se);
					if (m.find()) {
						timestamp = Integer.parseInt(m.group(1), 10);
					}
				}
				// The last key and IV apply to every later segment until a METHOD=NONE tag clears
				// them.
				if (!StringUtils.isEmpty(key)) {
					keyBytes = StringUtils.fromHex(key);
				}
				if (!StringUtils.isEmpty(iv)) {
					ivBytes = StringUtils.fromHex(iv);
				}
				// Example: index false, endCount 508, lastIndex 3 gives 511.
				segmentIndex = (index ? s.startCount : s.endCount) + lastIndex;
				highIndex = lastIndex;
				level.putSegment(item, segmentIndex, duration, timestamp, se, keyBytes, ivBytes);
				if (PlayProxyConfig.droppedFrames < segmentIndex) {
					PlayProxyConfig.droppedFrames = segmentIndex;//用此字段存储最后一个分片的索引
				}
				// Each EXTINF advances the sequence by one, so the next segment gets the next
				// number.
				lastIndex++;
			} else if (line.startsWith("#EXT-X-KEY:")) {
				if (line.startsWith("#EXT-X-KEY:METHOD=NONE")) {
					key = iv = "";
					keyBytes = null;
					ivBytes = null;
				} else {
					// A quoted URI takes the text between the first pair of quotes; an unquoted
					// one runs up to the next comma.
					key = line.substring(line.indexOf("URI=") + 4);
					key = key.startsWith("\"") ? key.split("\"")[1] : key.split(",")[0].replaceAll("\"", "");
					int ivPos = line.indexOf("IV=");
					// The IV is taken as the 34 characters after "IV=".
					iv = ivPos < 0 ? "" : line.substring(ivPos + 3, ivPos + 37);
					if (ivPos < 0) {
						ivBytes = null;
					}
					// Keys are cached under the URI's version parameter, so two URIs with the same
					// version share one fetch; the token sent matches the scheme. The key is kept
					// as hex, and segment handling above turns it back into bytes.
					String v = StringUtils.getQueryParameter(key, "version");
					byte[] keyData;
					if (PlayProxyConfig.keyCache.containsKey(v)) {
						keyData = PlayProxyConfig.keyCache.get(v);
					} else {
						try {
							if (key.toLowerCase(Locale.ENGLISH).startsWith("https")) {
								keyData = HttpRequest.postBytes(key, PlayProxyConfig.encryptedUserTokenHttps,
										PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
							} else {
								keyData = HttpRequest.postBytes(key, PlayProxyConfig.encryptedUserTokenHttp,PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
							}
						}catch (Exception e){
							// Logs code 1101 and rethrows, leaving the caller's handler to set the
							// error.
							Logger2.error("m3u8_err_throw",String.valueOf(1101));
							throw e;
						}
						PlayProxyConfig.keyCache.put(v, keyData);
					}
					key = StringUtils.bytesToHex(keyData);
				}
			} else if (line.startsWith("#EXT-X-ENDLIST")) {
				// end of list is detected before the loop
			} else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
				// Holds only during this parse, because the value is reset to 2000 after the loop.
				PlayProxyConfig.heartbeatIntervalMs = Integer.parseInt(line.substring(22), 10) * 1000;
			} else if (line.startsWith("#EXT-X-LASTTIMESTAMP:")) {
				// decryptM3u8Content sends this value as the start parameter on the next fetch.
				item.lastSeqId = Integer.parseInt(line.substring(21), 10);
				PlayProxyConfig.pendingCount=1;
			}
		}
		// Saved for wrap detection on the next parse.
		s.lowIndex = lowIndex;
		s.highIndex = highIndex;
		PlayProxyConfig.heartbeatIntervalMs=2000;
		// Applies only to fixed lists and only ever raises the total.
		if(level.fixedMode&&totalDuration>level.totalDuration){
			level.totalDuration=totalDuration;
		}
		Logger2.debug("m3u8", String.format("parse m3u8 end(%d; %d; %d; %,d)", lastIndex - 1, segmentIndex,
				item.segments.size(), item.name.length()));
	}

	/**
	 * Puts playlist text into item.name. The source is indexContent when set, otherwise a fetch of
	 * item.url. The text then takes one of three forms: a #KEYURI= header, a #BODY= payload
	 * decrypted with deriveKey, or plain text used as is.
	 */
	public static void decryptM3u8Content(Rendition item) throws Exception {
		String url = indexContent;
		if (StringUtils.isEmpty(url)) {
			url=item.url;
			// Resumes a live list from the LASTTIMESTAMP seen in the last parse.
			if(item.lastSeqId>-1){
				url=StringUtils.setQueryParameter(url,"start",String.valueOf(item.lastSeqId));
			}
			url = HttpRequest.fetchString(url, PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
		}
		if (url.startsWith("#KEYURI=")) {
			String str = "\n";
			if (!url.contains("\r\n")) {
				str = "\n";
			} else {
				str = "\r\n";
			}
			String[] items = url.split(str);
			// The first line minus "#KEYURI=" is the key URL; the second line minus its first six
			// characters is what decryptDes receives.
			url = items[0].substring(8);
			String iv = items[1].substring(6);
			byte[] key2 = null;
			// The cache stores keys as fetched, still masked, and the XOR is applied after each
			// read, so cached values stay masked.
			String f = StringUtils.getQueryParameter(url, "version");
			if (url.toLowerCase(Locale.ENGLISH).startsWith("https")) {
				if (PlayProxyConfig.keyCache.containsKey(f)) {
					key2 = PlayProxyConfig.keyCache.get(f);
				} else {
					try {
						key2 = HttpRequest.postBytes(url, PlayProxyConfig.encryptedUserTokenHttps, PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
					}catch (Exception e){
						Logger2.error("m3u8_err_throw",String.valueOf(1101));
						throw e;
					}
					PlayProxyConfig.keyCache.put(f, key2);
				}
				key2 = xorWithKeyHttps(key2);
			} else {
				if (PlayProxyConfig.keyCache.containsKey(f)) {
					key2 = PlayProxyConfig.keyCache.get(f);
				} else {
					try{
						key2 = HttpRequest.postBytes(url, PlayProxyConfig.encryptedUserTokenHttp, PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
					}catch (Exception e){
						Logger2.error("m3u8_err_throw",String.valueOf(1101));
						throw e;
					}
					PlayProxyConfig.keyCache.put(f, key2);
				}
				key2 = xorWithKeyHttp(key2);
			}
			Logger2.debug("m3u8", "m3u8 decrypting");
			item.name = CryptoUtil.decryptDes(iv, key2);
			Logger2.debug("m3u8", "m3u8 decrypted");
		} else if (url.startsWith("#BODY=")) {
			String data = url.substring(6);
			Logger2.debug("m3u8", "m3u8 decrypting.");
			item.name = CryptoUtil.decryptDes(data, deriveKey());
			Logger2.debug("m3u8", "m3u8 decrypted.");
		} else {
			item.name = url;
		}
		Logger2.verbose("m3u8", String.format("request index m3u8 result: %s", item.name));
	}

	/**
	 * Each pass of the loop fetches and parses once. Live lists sleep and continue, and a pass
	 * that is ahead of playback waits a second and continues. A fixed list falls through to the
	 * final break, so the thread parses it once and ends.
	 */
	public static void startOnlineManager(final String url, final QualityLevel level) {
		Logger2.debug("m3u8", "start online m3u8 manager");
		stopManager();
		manageThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Records enabled as 1 or 0 after the first master load; a later change clears the
				// controller, logs 1003 and stops the loop.
				int sequence = -1;
				long heartBeatTime = 0L;
				while (Thread.currentThread().getId() == M3u8Manager.getThreadId()) {
					long lastTime = TimeUtils.currentTimeMillis();
					if(PlayProxyConfig.pendingCount==0 && lastTime-heartBeatTime>30000L){
						M3u8Manager.setMasterContent("");
						heartBeatTime=lastTime;
					}
					try {
						if (PlayProxyConfig.bitrateController == null) {
							String url2 = url;
							if (url2.toLowerCase().startsWith("mediaid://")) {
								url2 = M3u8Manager.resolveMediaId(url2.substring(10));
							}
							PlayProxyConfig.bitrateController = new BitrateController(url2, level);
						} else {
							// Example: buffered 20000 ms, played 12000 ms; 20000 > 17000, so with
							// pendingCount 1 the loop sleeps a second without fetching.
							long played = SystemClock.elapsedRealtime() - PlayProxyConfig.bitrateController.startRealtime;
							long time = PlayProxyConfig.bitrateController.getMaxTotalSize();
							if (time > played + 5000) {
								if(PlayProxyConfig.pendingCount==1) {
									Log.d("M3u8", String.format("m3u8 buffer total duration: %d, play total duraion: %d", time, played));
									Thread.sleep(1000);
									continue;
								}
							}
						}
						M3u8Manager.loadMasterM3u8(PlayProxyConfig.bitrateController);
						// Rechecks after the network call, since stopManager may have run
						// meanwhile.
						if (Thread.currentThread().getId() == M3u8Manager.getThreadId()) {
							if (sequence == -1) {
								sequence = PlayProxyConfig.bitrateController.enabled ? 1 : 0;
							} else if (sequence != (PlayProxyConfig.bitrateController.enabled ? 1 : 0)) {
								PlayProxyConfig.bitrateMap = new SparseIntArray();
								PlayProxyConfig.bitrateController.clear();
								Logger2.error("m3u8_err_throw", String.valueOf(1003));
								break;
							}
							sequence = PlayProxyConfig.bitrateController.enabled ? 1 : 0;
							M3u8Manager.parseAllItems(PlayProxyConfig.bitrateController);
							if (Thread.currentThread().getId() == M3u8Manager.getThreadId() &&
                                    !PlayProxyConfig.bitrateController.fixedMode) {
								if (Thread.currentThread().getId() == M3u8Manager.getThreadId()) {
									if (PlayProxyConfig.bitrateController.getSeqSizes().size() > PlayProxyConfig.maxBufferedSegments) {
										Logger2.error("m3u8_err_throw", String.valueOf(1006));
										break;
									} else {
										// Fits each pass into the heartbeat: with 2000 ms and a
										// 600 ms pass it sleeps 1400; after a 2500 ms pass it
										// sleeps 1000; a negative gap sleeps the full interval.
										long waitTime = (int) ((TimeUtils.currentTimeMillis() - lastTime));//延时
										if (waitTime < 0) {
											Thread.sleep(PlayProxyConfig.heartbeatIntervalMs);
										} else if (PlayProxyConfig.heartbeatIntervalMs > waitTime) {
											Thread.sleep(PlayProxyConfig.heartbeatIntervalMs - waitTime);
										} else {
											Thread.sleep(1000);
										}
										continue;
									}
								}
							}
						}
					} catch (InterruptedException ex) {
						// The interrupt from stopManager ends the loop.
						break;
					} catch (Exception ex) {
						// Maps the failure into errorCode: 506, 508 and server codes above 300000
						// from requestPlayUrl are kept, and anything else becomes 1004; the loop
						// then ends.
						Logger2.error("m3u8", "backgroud m3u8 task stopped request: " + ex.toString());
						if (ex instanceof CodedException && ((CodedException) ex).getCode()==506) {
							if (PlayProxyConfig.bitrateController != null) {
								PlayProxyConfig.bitrateController.errorCode = 506;
							}
							Logger2.error("m3u8_err_throw", "506");
						}else if (ex instanceof CodedException && ((CodedException) ex).getCode()==508){
							if (PlayProxyConfig.bitrateController != null) {
								PlayProxyConfig.bitrateController.errorCode=508;
							}
							Logger2.error("m3u8_err_throw", "508");
						} else if (ex instanceof CodedException && ((CodedException) ex).getCode() > 300000) {
							if (PlayProxyConfig.bitrateController != null) {
								PlayProxyConfig.bitrateController.errorCode = ((CodedException) ex).getCode();
							}
							Logger2.error("m3u8_err_throw", String.valueOf(((CodedException) ex).getCode()));
						} else {
							if (PlayProxyConfig.bitrateController != null) {
								PlayProxyConfig.bitrateController.errorCode = 1004;
							}
							Logger2.error("m3u8_err_throw", "1004");
						}
						break;
					}
					break;
				}
			}
		});
		// Set before start, so the new thread's first id check passes and older threads fail
		// theirs.
		threadId = manageThread.getId();
		manageThread.setDaemon(true);
		manageThread.setName("online m3u8 manager");
		manageThread.start();
	}

	/**
	 * Builds a fixed controller with one rendition from the task's encrypted "offline" file,
	 * converted by M3u8Playlist.toOnlinePlaylist, and numbers segments from the media sequence
	 * upward. Because fixedMode is true it runs one pass; any failure sets 1004.
	 */
	public static void startOfflineManager(final Task task) {
		Logger2.debug("m3u8", "start offline m3u8 manager");
		stopManager();
		manageThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (Thread.currentThread().getId() == M3u8Manager.getThreadId()) {
					try {
						PlayProxyConfig.bitrateController = new BitrateController("i am offline vod", QualityLevel.Unavailable);
						PlayProxyConfig.bitrateController.fixedMode = true;
						PlayProxyConfig.bitrateController.addRendition(0, "");
						Rendition item = PlayProxyConfig.bitrateController.getRenditions().get(0);
						String dir = TaskManager.getTaskDir(task);
						String content = TaskManager.readEncryptedFile(dir + '/' + "offline");
						item.name = M3u8Playlist.toOnlinePlaylist(dir, content);
						int sequence = 0;
						int duration = 0;
						byte[] keyBytes = null;
						byte[] ivBytes = null;
						String key = "";
						String iv = "";
						String str = "\n";
						if (!item.name.contains("\r\n")) {
							str = "\n";
						} else {
							str = "\r\n";
						}
						String[] ss = item.name.split(str);
						int nCount = ss.length;
						for (int i = 0; i < nCount; i++) {
							String line = ss[i];
							if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
								sequence = Integer.parseInt(line.substring(22), 10);
							} else if (line.startsWith("#EXTINF:")) {
								if (line.contains(",")) {
									line = line.split(",")[0];
								}
								duration = (int) (Float.parseFloat(line.substring(8)) * 1000);
								String se = ss[i + 1];
								if (!StringUtils.isEmpty(key)) {
									keyBytes = StringUtils.fromHex(key);
								}
								if (!StringUtils.isEmpty(iv)) {
									ivBytes = StringUtils.fromHex(iv);
								}
								// Offline segments always get timestamp 0.
								int timestamp = 0;
								PlayProxyConfig.bitrateController.putSegment(item, sequence++, duration, timestamp, se, keyBytes, ivBytes);
							} else if (line.startsWith("#EXT-X-KEY-OFFLINE:")) {
								// The IV is the 34 characters after "IV="; the key is
								// DES-decrypted from the KEY= value with keyHttp decoded again
								// from the native parser.
								iv = line.substring(line.indexOf("IV=") + 3, line.indexOf("IV=") + 37);
								key = CryptoUtil.decryptDes(line.substring(line.indexOf("KEY=") + 4), Base64.decode(new LocalKeyParser().getKeyHttp(), Base64.DEFAULT));
							}
						}
						PlayProxyConfig.bitrateController.ready = true;
						if (!PlayProxyConfig.bitrateController.fixedMode) {
							continue;
						}
					} catch (Exception ex) {
						Logger2.error("m3u8", "backgroud m3u8 task stopped request: " + ex.toString());
						if (PlayProxyConfig.bitrateController != null) {
							PlayProxyConfig.bitrateController.errorCode = 1004;
						}
						Logger2.error("m3u8_err_throw", "1004");
						break;
					}
					break;
				}
			}
		});
		threadId = manageThread.getId();
		manageThread.setDaemon(true);
		manageThread.setName("offline m3u8 manager");
		manageThread.start();
	}

	/**
	 * Releasing HTTP connections before the interrupt lets a thread blocked in a request return;
	 * threadId -1 makes any surviving loop exit at its next id check.
	 */
	public static void stopManager() {
		if (manageThread != null) {
			try {
				HttpRequest.releaseAll();
				manageThread.interrupt();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				manageThread = null;
			}
		}
		currentMasterContent = "";
		requestCount = 0;
		PlayProxyConfig.bitrateController = null;
		PlayProxyConfig.bitrateMap = new SparseIntArray();
		threadId = -1;
	}

	/**
	 * Returns early while a master is cached. Text without #EXT-X-STREAM-INF becomes a single
	 * rendition and is handed to decryption through indexContent. Otherwise each variant's
	 * BANDWIDTH and next-line URI are collected.
	 */
	public static void loadMasterPlaylist(BitrateController level) throws Exception {
		indexContent = "";
		String value = currentMasterContent;
		if (!StringUtils.isEmpty(value)) {
			return;
		}
		String url2 = level.url;
		HttpResult r = HttpRequest.fetchBody(url2, PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxConnectRetries);
		value =r.contentType;
		currentMasterContent = value;
		requestCount++;
		Logger2.verbose("m3u8", "request master m3u8 result: " + value);
		if (!value.contains("#EXT-X-STREAM-INF")) {
			level.addRendition(0, level.url);
			indexContent = value;
			PlayProxyConfig.currentUrl = level.url;
			Logger2.debug("m3u8", "m3u8 is index m3u8");
			return;
		}
		String str = "\n";
		boolean cached=r.cached;
		if (!value.contains("\r\n")) {
			str = "\n";
		} else {
			str = "\r\n";
		}
		List<Rendition> items = new ArrayList<Rendition>();
		List<Integer> bitrates = new ArrayList<Integer>();
		int bitrate;
		String url = "";
		String[] ss = value.split(str);
		for (int i = 0; i < ss.length; i++) {
			String line = ss[i];
			if (line.startsWith("#EXT-X-STREAM-INF")) {
				url = ss[i + 1];
				// "BANDWIDTH=1280000,RESOLUTION=..." gives 1280000.
				bitrate = Integer.parseInt(line.substring(line.indexOf("BANDWIDTH=") + 10).split(",")[0].trim(), 10);
				if (!url.toLowerCase().startsWith("http")) {
					String url1 = level.url;
					url = url1.substring(0, url1.lastIndexOf("/") + 1) + ss[i + 1];
				}
				PlayProxyConfig.currentUrl = url;
				items.add(new Rendition(bitrate, url));
			}
		}
		// Renditions are added only on the first fetch; later fetches only post the event.
		if (requestCount == 1 && items.size() > 0) {
			QualityLevel ql = level.level;
			// The two Level2 values map to the ends of the manual range, and the index is clamped
			// to the last variant: three variants and a computed index of 5 pick item 2.
			if (ql == QualityLevel.Level2Low) {
				ql = QualityLevel.Bitrate0;
			} else if (ql == QualityLevel.Level2High) {
				ql = QualityLevel.Bitrate9;
			}
			if (ql.getValue() >= QualityLevel.Bitrate0.getValue() && ql.getValue() <= QualityLevel.Bitrate9.getValue()) {
				Logger2.debug("m3u8", "m3u8Items size: " + items.size());
				int index = ql.getValue() - 100;
				if (index > items.size() - 1) {
					index = items.size() - 1;
				}
				Logger2.debug("m3u8", "manual bitrate index: " + index);
				Rendition i = items.get(index);
				level.addRendition(i.bitrate, i.url);
				bitrates.add(i.bitrate);
			} else {
				// Without a manual level, every variant is added in playlist order.
				for (Rendition i : items) {
					level.addRendition(i.bitrate, i.url);
					bitrates.add(i.bitrate);
				}
			}
		}
		// Posts event 401001 with the chosen bitrates; the list is empty on later fetches.
		EventDispatcher.post(401001, bitrates);
		// enabled mirrors the cached flag of the fetch, and the online loop stops if it flips
		// between passes.
		if(cached){
			level.enabled=true;
		}else if(!cached){
			level.enabled=false;
		}
	}

	/**
	 * When isRunning is set, only the first rendition is parsed and the rest are left to
	 * preloadBitrate; ready is set even when the list is empty.
	 */
	public static void parseAllSegments(BitrateController bitrateController) throws Exception {
		bitrateController.totalDuration = 0;
		List<Rendition> items = bitrateController.getRenditions();
		for (Rendition item : items) {
			decryptM3u8Content(item);
			parseM3u8Playlist(bitrateController, item);
			if (PlayProxyConfig.isRunning) {
				break;
			}
		}
		bitrateController.ready = true;
	}

	/**
	 * Synchronized, so one call scans at a time. Renditions are walked from the end of the list,
	 * and the first one whose bitrate times bufferRatio is below 8 times the average delay is
	 * chosen. Example: delay 100000 gives 800000, and a 500000 bitrate with ratio 1.5 gives
	 * 750000, so it is picked. If the chosen rendition has no segments yet, it is fetched and
	 * parsed on its own daemon thread, where failures are only logged; the scan stops at the first
	 * match either way.
	 */
	public static synchronized void preloadBitrate() {
		if (!PlayProxyConfig.isRunning) {
			return;
		}
		int sec = M3u8Proxy.getInstance().getAverageDelay();
		ArrayList<Rendition> items = PlayProxyConfig.bitrateController.getRenditions();
		for (int i = items.size() - 1; i > -1; i--) {
			Rendition x = items.get(i);
			if (sec * 8 > x.bitrate * PlayProxyConfig.bufferRatio) {
				if (x.segments.size() == 0) {
					final Rendition item = x;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Logger2.debug("m3u8", String.format("request bitrate:%d", item.bitrate));
								decryptItem(item);
								parseItem(PlayProxyConfig.bitrateController, item);
							} catch (Exception ex) {
								Logger2.warn("m3u8", "m3u8OnDemand thread failed: " + ex.toString());
							}
						}
					});
					thread.setDaemon(true);
					thread.setName("m3u8OnDemand thread");
					thread.start();
				}
				break;
			}
		}
	}
}
