/*
 * Downloads a subtitle file over HTTP or HTTPS on a PooledTask, parses it as SRT into a cue list
 * and answers which cue covers a playback time, shifted by an adjustable offset. load returns at
 * once; until run finishes, getCueAt yields an empty cue, and any failure leaves the list empty.
 */
package app.subtitle;

import android.content.Context;
import android.text.SpannableString;

import app.subtitle.parser.SrtParser;
import app.subtitle.parser.SubtitleParser;
import app.task.PooledTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class SubtitleLoader implements Runnable {
	public static final String ENCODING = "unicode";
	public Context context = null;
	public String url  = null;
	public long timeOffset  = 0;
	public boolean loading = false;
	public List<SubtitleCue> cues = new ArrayList<SubtitleCue>();
	/**
	 * The last cue returned by getCueAt, so repeated queries inside the same cue skip the list
	 * scan.
	 */
	public SubtitleCue cachedCue = null;

	public static  SubtitleLoader load(Context context, String url) {
		final SubtitleLoader subtitle = new SubtitleLoader();
		subtitle.context = context;
		subtitle.url = url;
		new PooledTask(subtitle).start();
		return subtitle;
	}

	/**
	 * Always SRT, whatever the URL.
	 */
	private SubtitleParser createParser(String url) {
		SrtParser parser =new SrtParser();
		return parser;
	}

	private InputStream openStream(Context context, String url) throws MalformedURLException, IOException {
		final URL u = new URL(url);
		URLConnection conn = u.openConnection();
		// Waits at most 3 s to connect and 10 s on each read.
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(10000);
		conn.setDoInput(true);
		conn.connect();
		return conn.getInputStream();
	}

	/**
	 * 取得給定時間(秒)的字幕
	 * @param time 播放時間(秒)
	 * @return {@link CharSequence} 字幕
	 */
	public CharSequence getTextAt(int time) {
		// Seconds become milliseconds here, so 12 becomes 12000.
		time *= 1000;
		final SubtitleCue cue = getCueAt(time);
		if ( cue == null || cue.getText().trim().length() == 0) {
			return "";
		}
		SpannableString ss = new SpannableString(cue.getText().trim());
		return ss;
	}

	/**
	 * 取得給定時間的字幕
	 * @param time 播放時間(毫秒)
	 * @return {@link SubtitleCue} 輸出的字幕
	 */
	public SubtitleCue getCueAt(long time) {
		// Loading or an empty list gives an empty cue, while a time that no cue covers gives null;
		// callers must handle both.
		if (loading ) {
			return new SubtitleCue();
		} else if ( cues == null || cues.isEmpty() ) {
			return new SubtitleCue();
		}
		// The offset is subtracted: at 10000 ms with an offset of 2000, the cue covering 8000 ms
		// is chosen.
		time -= timeOffset;
		if (cachedCue != null) {
			if ( time >= cachedCue.getStartTime() && time < cachedCue.getEndTime() ) {
				return cachedCue;
			} else {
				cachedCue = null;
			}
		}
		for (SubtitleCue cue : cues) {
			// Intervals are half-open, with the start included and the end excluded; the first
			// match in list order wins and a copy of it is cached.
			if ( time >= cue.getStartTime() && time < cue.getEndTime() ) {
				return (cachedCue = cue.clone());
			}
		}
		return null;
	}

	/**
	 * 時間調整(ms)
	 * @return 調整時間(ms)
	 */
	public long getTimeOffset() {
		return timeOffset;
	}

	/**
	 * @param timeOffset 時間調整(ms)
	 */
	public void setTimeOffset(long timeOffset) {
		this.timeOffset = timeOffset;
	}

	public void run() {
		InputStream is = null;
		loading = true;
		cues.clear();
		try {
			// Other schemes are rejected by throwing into the catch below, which leaves the list
			// empty.
			if ( url.contains("http://") == false && url.contains("https://") == false ) {
				throw new IllegalArgumentException();
			}
			SubtitleParser parser = null;
			is = openStream(context, url);
			parser = createParser(url);
			final List<SubtitleCue> c = parser.parse(is, ENCODING);
			cues.addAll(c);
		} catch(Exception e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch(Exception ex) {

			}
			// Cleared in finally, so queries stop returning the loading placeholder even when the
			// download or the parsing failed.
			loading = false;
		}
	}



}
