/*
 * Turns a subtitle byte stream in the named charset into cues.
 */
package app.subtitle.parser;

import app.subtitle.SubtitleCue;

import java.io.InputStream;
import java.util.List;

public interface SubtitleParser {
	public abstract List<SubtitleCue> parse(InputStream input, String encoding);
}
