/*
 * Process-wide log store reached through a lazily created singleton. add ignores its text, so
 * lines stays empty and getRecent has nothing to join.
 */
package app.smart.remote;

import java.util.ArrayList;
import java.util.List;

public class LogBuffer {
	
	public static final boolean debug = false;
	
	public static LogBuffer instance;
	
	public List<String> lines = new ArrayList<String>();

	public LogBuffer() {
		super();
	}

	public static LogBuffer getInstance() {
		if (instance == null) {
			instance = new LogBuffer();
		}
		return instance;
	}
	
	// 日志记录在此版本中已关闭
	public void add(String txt) {
	}
	
	public String getRecent(int count) {
		// A count outside 1..size means all lines; the first count entries are joined, each
		// followed by a newline.
		if(count > lines.size() || count <= 0)
			count = lines.size();
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < count; i++) {
			sb.append(lines.get(i));
			sb.append("\n");
		}
		return sb.toString();
	}
}
