/*
 * Requests an ad list for one slot from the configured channel, parses the XML reply into AdInfo
 * objects and hands them to the listener and the slot cache on the handler's thread. A constructor
 * builds the request URL; run then clears the list, parses, stamps each ad with the cache time and
 * current time, and posts WHAT_LOAD. handleMessage delivers the list and caches it under the slot
 * unless it is null. With a blank channel id the constructors leave every field unset, so a run
 * ends up delivering null.
 */
package app.ad.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import app.util.StringUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class AdListLoader extends Handler implements Runnable {
	public final static int WHAT_LOAD = 0;
	
	public String slot;
	
	public List<AdInfo> ads;
	
	public String url;
	
	public AdLoadListener listener;
	
	public int cacheTime = 0;
	
	/**
	 * Builds the URL by appending mid, dtype, uid and u to the channel id, then every extra
	 * parameter whose key and value are non-blank; a contenttype key always gets the value xml,
	 * whatever value was configured.
	 */
	public AdListLoader(Context context, AdLoadListener listener, int placementWidth, String slot) {
		String channel = AdvertsManager.getInstance().getChannelId();
		if (StringUtil.isBlank(channel)) {
			return;
		}
		String url = StringUtil.appendQueryParam(channel, "mid", slot);
		url = StringUtil.appendQueryParam(url, "dtype", String.valueOf(placementWidth));
		url = StringUtil.appendQueryParam(url, "uid", AdvertsManager.getInstance().getUid(context));
		url = StringUtil.appendQueryParam(url, "u", AdvertsManager.getInstance().getAppKey());
		Map<String, String> extraParams = AdvertsManager.getInstance().getExtraParams();
		if (extraParams != null) {
			for (String key : extraParams.keySet()) {
				String value = extraParams.get(key);
				if (StringUtil.isBlank(key) || StringUtil.isBlank(value)) {
					continue;
				}
				if (key.equalsIgnoreCase("contenttype")) {
					url = StringUtil.appendQueryParam(url, key, "xml");
				} else {
					url = StringUtil.appendQueryParam(url, key, value);
				}
			}
		}
		this.slot = slot;
		this.url = url;
		this.listener = listener;
		initList();
	}
	
	/**
	 * Uses the channel id itself as the request URL with no query parameters; placementWidth and
	 * vod are not used.
	 */
	public AdListLoader(Context context, AdLoadListener listener, int placementWidth, String slot, boolean vod) {
		String channel = AdvertsManager.getInstance().getChannelId();
		if (StringUtil.isBlank(channel)) {
			return;
		}
		
		this.slot = slot;
		this.url = channel;
		this.listener = listener;
		initList();
	}

	private void initList() {
		if (StringUtil.isBlank(url)) {
			throw new NullPointerException();
		}
		ads = new ArrayList<AdInfo>();
	}
	
	// On failure the error is only logged; the (possibly closed) stream is still returned.
	private InputStream openStream() throws Exception {
		InputStream is = null;
		HttpURLConnection conn = null;
		int responseCode = 0;
		try {
			URL urlObj = new URL(url);
			conn = (HttpURLConnection) urlObj.openConnection();
			// Connect timeout is 5 s and read timeout 10 s; a slow server surfaces as an exception
			// that is caught below.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("user-agent", AdvertsManager.getInstance().getUserAgent());
			
			conn.connect();
			is = conn.getInputStream();
			responseCode = conn.getResponseCode();
			if (responseCode != 200) {
				RuntimeException e = new RuntimeException(String.valueOf(responseCode));
				throw e;
			}
		} catch (Exception e) {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e2) {
				}
			}
			Log.d("itvapp", e.toString());
		}
		return is;
	}
	
	private void parseXml() throws Exception {
		if (StringUtil.isBlank(url)) {
			return;
		}
		
		InputStream is = null;
		XmlPullParser parser = Xml.newPullParser();
		AdInfo ai = null;
		try {
			is = openStream();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			// Lid, LogUrl, AdTagWidth and AdTagHeight are kept across ads and copied into each ad
			// when its MediaPlayerData tag opens, so they only apply to ads that start after them
			// in the document.
			int lid = 0;
			int w = 0;
			int h = 0;
			String logUrl = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("MediaPlayerData".equals(parser.getName())) {
						ai = new AdInfo();
						ai.setUrl(url);
						ai.setLid(lid);
						ai.setLogUrl(logUrl);
						ai.setAdTagWidth(w);
						ai.setAdTagHeight(h);
					} else if ("AdType".equals(parser.getName())) {
						// Per-ad tags write into the current ad; one appearing before the first
						// MediaPlayerData hits a null ai, and the exception ends parsing while ads
						// already added are kept.
						ai.setAdType(Integer.parseInt(parser.nextText()));
					} else if ("Lid".equals(parser.getName())) {
						lid = Integer.parseInt(parser.nextText());
					} else if ("Aid".equals(parser.getName())) {
						ai.setAid(Integer.parseInt(parser.nextText()));
					} else if ("LogUrl".equals(parser.getName())) {
						logUrl = parser.nextText();
					} else if ("LinkUrl".equals(parser.getName())) {
						ai.setLinkUrl(parser.nextText());
					} else if ("Content".equals(parser.getName())) {
						ai.setContent(parser.nextText());
					} else if ("MaterialPath".equals(parser.getName())) {
						ai.setMaterialPath(parser.nextText());
					} else if ("AdTagWidth".equals(parser.getName())) {
						w = Integer.valueOf(parser.nextText());
					} else if ("AdTagHeight".equals(parser.getName())) {
						h = Integer.valueOf(parser.nextText());
					} else if ("MaterialTime".equals(parser.getName())) {
						ai.setMaterialTime(Integer.valueOf(parser.nextText()));
					} else if ("ContentIds".equals(parser.getName())) {
						String urls = parser.nextText();
						if (!StringUtil.isBlank(urls)) {
							// A comma-separated value such as a,b,c becomes a three-element array.
							ai.setMaterialUrls(urls.split(","));
						}
					} else if ("CacheTime".equals(parser.getName())) {
						// The last CacheTime in the document wins and is applied to every ad by
						// stampAds.
						cacheTime = Integer.valueOf(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("MediaPlayerData".equals(parser.getName())) {
						if (ai != null) {
							// An ad is only added when its closing tag is reached, so one cut off
							// by a parse error is dropped.
							ads.add(ai);
						}
					}
					break;
				case XmlPullParser.START_DOCUMENT:
					break;
				}
				
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.d("itvapp", e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	private void stampAds() {
		if (ads != null && ads.size() > 0) {
			for (AdInfo ad : ads) {
				ad.setCacheTime(cacheTime);
				// The time is read once per ad, so ads from one run can differ by a few
				// milliseconds.
				ad.setTimestamp(System.currentTimeMillis());
			}
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == WHAT_LOAD) {
			if (listener != null) {
				listener.onAdsLoaded(ads);
			}
			// A failed run (ads null) is not cached.
			if (ads != null) {
				AdvertsManager.getInstance().putAdCache(slot, ads);
			}
		}
	}
	
	@Override
	public void run() {
		if (ads != null) {
			// Clearing first keeps a repeated run from appending to the previous result.
			ads.clear();
		}
		try {
			parseXml();
			stampAds();
		} catch (Exception e) {
			e.printStackTrace();
			// The listener then receives null rather than a list.
			ads = null;
		}
		sendEmptyMessage(WHAT_LOAD);
	}
}
