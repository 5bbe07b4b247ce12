/*
 * Reads an SRT stream line by line into cues. An index line opens a cue, a timing line sets its
 * times, and the lines after it become its text. A blank line or the end of input closes the cue,
 * which is kept only if it is valid. Any exception discards everything parsed so far and returns
 * an empty list.
 */
package app.subtitle.parser;

import app.subtitle.SubtitleCue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SrtParser implements SubtitleParser {
	/**
	 * 定義是否忽略 srt 檔序號檢查，如果為 true, 則只要有序號就會讀取, 否則序號須按順序才加入 cue
	 */
	public static boolean ignoreSequence = true;
	public static final String TIMING_REGEX = "\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d --> \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d";

	public static final String INDEX_REGEX = "^[0-9]*$";
	public static final Pattern TIMESTAMP_PATTERN = Pattern.compile("\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d");

	public static final long parseTimestamp(String timeAsString) {
		final int hour = Integer.parseInt(timeAsString.substring(0,2));
		final int min = Integer.parseInt(timeAsString.substring(3,5));
		final int sec = Integer.parseInt(timeAsString.substring(6,8));
		final int mil = Integer.parseInt(timeAsString.substring(9,12));
		// Fields sit at fixed positions, so "01:02:03,004" gives 4 + 3000 + 120000 + 3600000 =
		// 3723004 ms.
		return (mil + (sec * 1000) + (min * 60 * 1000) + (hour * 60 * 60 * 1000));
	}

	public List<SubtitleCue> parse(InputStream input, String encoding) {
		final List<SubtitleCue> cues = new ArrayList<SubtitleCue>();
		try {
			final BufferedReader in = new BufferedReader(new InputStreamReader(input, encoding));
			SubtitleCue cue =null;
			int seq = 1;
			String line = null;
			while ( (line = in.readLine() ) !=null) {
				if (line.trim().length() == 0) {
					if  ( cue != null && cue.isValid()) {
						cues.add(cue);
					}
					cue = null;
					continue;
				}
				// 載入序號
				if (cue == null && Pattern.matches(INDEX_REGEX, line)) {
					Integer tmpInt = Integer.valueOf(line);
					// With the check on, an index other than the expected number is skipped, and
					// the expected number does not advance.
					if ( !ignoreSequence && tmpInt.intValue() != seq) {
						continue;
					}
					cue = new SubtitleCue();
					seq++;
				}
				else {
					if ( cue != null ) {
						// Only the first timing line is taken; once the duration is set, later
						// timing lines become text.
						if ( cue.getDuration() == 0 && Pattern.matches(TIMING_REGEX, line)) {
							final Matcher m = TIMESTAMP_PATTERN.matcher(line);
							m.find();
							cue.setStartTime( parseTimestamp( m.group() ) );
							m.find();
							cue.setEndTime( parseTimestamp( m.group() ) );
							// A cue that ends at or before its start is dropped, and its remaining
							// lines are ignored until a new index line.
							if ( cue.getDuration() <= 0) {
								// 時間無效, 捨棄此段
								cue = null;
							}
						} else {
							if ( cue.getText() != null) {
								// Lines are joined with newlines and the result is trimmed, so the
								// first line loses its leading whitespace.
								String s = cue.getText()+"\n"+line;
								cue.setText(s.trim());
							} else {
								cue.setText(line);
							}
						}
					}
				}
			}
			if  ( cue != null && cue.isValid()) {
				cues.add(cue);
			}
		} catch(Exception e) {
			cues.clear();
		}
		return cues;
	}
}
