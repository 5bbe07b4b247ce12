package app.hls;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * Pairs an error code with a message. Codes missing from ERROR_MESSAGES get the generic
 * unknown-error message.
 */
public class PlayError implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	public final int code;
	public final String message;
	
	// 错误编码与消息的映射
	public static SparseArray<String> ERROR_MESSAGES = new SparseArray<>();
	static {
		ERROR_MESSAGES.put(-8001, "请求或解析 m3u8 时发生错误");
		ERROR_MESSAGES.put(-8002, "任务已存在");
		ERROR_MESSAGES.put(-8003, "m3u8 ts 列表为空");
		ERROR_MESSAGES.put(-8004, "鉴权失败");
		ERROR_MESSAGES.put(-8101, "下载失败");
	}
	
	public PlayError(int code) {
		this.code = code;
		String msg = ERROR_MESSAGES.get(code);
		if (msg != null) {
			message = msg;
		} else {
			message = "未知错误";
		}
	}
	
	public PlayError(int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	public static PlayError fromCode(final int code) {
		return new PlayError(code);
	}
	
	/**
	 * The message is used as given, with no table lookup, and may be null.
	 */
	public static PlayError fromCodeAndMessage(final int oerror, final String m) {
		return new PlayError(oerror, m);
	}
}
