/*
 * Holds one subtitle entry as a start and end time in milliseconds plus its text, with validity,
 * ordering, equality and display helpers used by SrtParser and SubtitleLoader.
 */
package app.subtitle;

public class SubtitleCue implements Cloneable, Comparable<SubtitleCue> {
	public long startTime = 0;
	public long endTime = 0;
	public String text = "";

	/**
	 * 格式化毫秒成字串時間 小时(0-n):分钟(0-59):秒(0-59):毫秒(0-999)
	 * @param time 毫秒
	 * @return 时间字串
	 */
	public static final String formatTime(final long time) {
		// Each field is cut from the same total; for 3723004 ms this gives 1 h, 2 min, 3 s and 4
		// ms, written as 01:02:03:004.
		long hour = time / (60 * 60 * 1000);
		long minute = time / (60 * 1000) % 60;
		long second = time / 1000 % 60;
		long millSec = time % 1000;

		final StringBuffer _sb = new StringBuffer();
		// Hours are padded only to two digits, so 100 hours or more print unpadded.
		if (hour < 10l) {
			_sb.append("0").append(hour);
		} else {
			_sb.append(hour);
		}
		_sb.append(":");
		if (minute < 10l) {
			_sb.append("0").append(minute);
		} else {
			_sb.append(minute);
		}
		_sb.append(":");
		if (second < 10l) {
			_sb.append("0").append(second);
		} else {
			_sb.append(second);
		}
		_sb.append(":");
		if (millSec < 10l) {
			_sb.append("00").append(millSec);
		} else if (millSec < 100l) {
			_sb.append("0").append(millSec);
		} else {
			_sb.append(millSec);
		}
		return _sb.toString();
	}

	/**
	 * 判断字幕是是否有效, 即按照给的开始时间及结束时间至少显示1毫秒以及字幕的内容文字不是空字串
	 * @return true 有效, false 无效
	 */
	public boolean isValid() {
		// A cue needs a positive duration and non-blank text; a cue whose end equals its start is
		// invalid.
		return getDuration() > 0 && text != null && text.trim().length() > 0;
	}

	/**
	 * 復制一份物件內容
	 * @return 字幕
	 */
	public SubtitleCue clone() {
		final SubtitleCue s = new SubtitleCue();
		s.setStartTime(startTime);
		s.setEndTime(endTime);
		s.setText(text);
		return s;
	}

	public int compareTo(SubtitleCue o) {
		if (o == null) {
			return -1;
		}
		// Two negative start times compare as equal; otherwise the sign of the start-time
		// difference orders cues, and a null argument sorts after this cue.
		if (startTime < 0 && o.startTime < 0) {
			return 0;
		}
		return (int) (startTime - o.startTime);
	}


	public boolean equals(Object obj) {
		if ( obj instanceof SubtitleCue == false) {
			return false;
		}
		final SubtitleCue s = (SubtitleCue) obj;
		if ( s.getStartTime() != startTime) {
			return false;
		} else if ( s.getEndTime() != endTime) {
			return false;
		} else if ( s.text != null && text != null) {
			return s.text.trim().equals(text.trim());
		} else if ( s.text == null && text == null) {
			return true;
		}
		return false;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getDuration() {
		return endTime - startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getText() {
		// Never returns null, so callers can trim or append without a null check.
		return text == null ? "" : text;
	}

	public void setEndTime(long end) {
		endTime = end;
	}

	public void setStartTime(long start) {
		startTime = start;
	}

	public void setText(String str) {
		text = str;
	}


	/**
	 * Gives, for example, (1500)[00:00:01:000-00:00:02:500] followed by a newline and the text.
	 */
	public String toString() {
		return new StringBuffer().append("(").append(getDuration()).append(")").append("[")
		.append(formatTime(getStartTime())).append("-").append(formatTime(getEndTime())).append("]")
		.append("\n").append( text == null ? "" : text).toString();
	}

	/**
	 * 建構物件, 時間單位: 毫秒
	 * @param start 開始時間
	 * @param end 結束時間
	 * @param str 內容
	 */
	public SubtitleCue(long start, long end, String str) {
		startTime = start;
		endTime = end;
		text = str;
	}

	/**
	 * 建構空物件
	 */
	public SubtitleCue() {

	}
}
