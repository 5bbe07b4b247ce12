/*
 * Forwards messages to android.util.Log at five levels. Each level is emitted only when logLevel
 * reaches its threshold and StringUtils.isBlank rejects nothing. The thresholds are error 1, warn
 * 2, info 3, debug 4 and verbose 5, so logLevel 3 keeps e, w and i and drops d and v. The
 * debugOnly methods ignore logLevel and the blank check and depend only on DebugMode.isDebug.
 */
package cn.drarito.framework.base.util;

import android.util.Log;

import app.base.DebugMode;
import app.adverts.net.StringUtils;

/**
 * 日志输出的封装类. 日志的输出根据日志的级别控制.
 *
 * 为避免一些多余的判断和实例化操作，建议直接控制输出多级别的日志, 其内部实现日志级别判断。 比如:
 * {@code Logger.e(String TAG, String msg)},和{@code Logger.d(String TAG, String msg)}
 */
public class Logger {

    /** The current log level: 0 logs nothing, 5 logs every level. */
    public static int logLevel = 5;

    /**
     * @return 返回当前的日志级别。
     */
    public static int getLogLevel(){
        // Every level method reads through here, so a change to logLevel at run time applies from
        // the next call.
        return logLevel;
    }

    /**
     * 打印一条Error级别的日志
     * 
     * @param tag
     * @param msg
     */
    public static void e(String tag, String msg) {
    	// The tag is not checked; only a blank msg or a logLevel below 1 suppresses output.
    	if ( !(getLogLevel() < 1 || StringUtils.isBlank(msg)) ) {
    		Log.e(tag, msg);
    	}
    }

    /**
     * 打印一条Wanning级别的日志
     * 
     * @param tag
     * @param msg
     */
    public static void w(String tag, String msg) {
    	if ( !(getLogLevel() < 2 || StringUtils.isBlank(msg)) ) {
            Log.w(tag, msg);
    	}
    }

    /**
     * 打印一条Info级别的日志
     * 
     * @param tag
     * @param msg
     */
    public static void i(String tag, String msg) {
    	if ( !(getLogLevel() < 3 || StringUtils.isBlank(msg)) ) {
    		Log.i(tag, msg);
    	}
    }

    /**
     * 打印一条Debug级别的日志
     * 
     * @param tag
     * @param msg
     */
    public static void d(String tag, String msg) {
    	if ( !(getLogLevel() < 4 || StringUtils.isBlank(msg)) ) {
    		Log.d(tag, msg);
    	}
    }

    /**
     * 打印一条Verbose级别的日志
     * 
     * @param tag
     * @param msg
     */
    public static void v(String tag, String msg) {
    	if ( !(getLogLevel() < 5 || StringUtils.isBlank(msg)) ) {
    		Log.v(tag, msg);
    	}
    }

    /**
     * 打印一条Debug级别的日志
     *
     * @param tag
     * @param msg
     */
    public static void d(String tag, String msg, Throwable e) {
    	// A blank msg drops the whole entry, throwable included.
    	if ( !(getLogLevel() < 4 || StringUtils.isBlank(msg)) ) {
    		Log.d(tag, msg, e);
    	}
    }

    /**
     * 打印一条Error级别的日志
     * 
     * @param tag
     * @param msg
     * @param tr
     */
    public static void e(String tag, String msg, Throwable tr) {
    	if ( !(getLogLevel() < 1 || StringUtils.isBlank(msg)) ) {
    		Log.e(tag, msg, tr);
    	}
    }

    /**
     * the replacement of System.out.println(String string);
     * @param msg
     */
    public static void debugOnly(String msg) {
        // Uses the fixed tag DebugOnly.
        debugOnly("DebugOnly", msg) ;
    }

    /**
     * the replacement of
     * {@link #d(String, String)}
     * @param tag
     * @param msg
     */
    public static void debugOnly(String tag, String msg) {
        // Even a blank msg is logged here, since only the debug flag is checked.
        if(DebugMode.isDebug()) Log.d(tag, msg) ;
    }

    /**
     * the replacement of
     * {@link #d(String, String, Throwable)}
     * @param tag
     * @param msg
     * @param e
     */
    public static void debugOnly(String tag, String msg, Throwable e) {
        if(DebugMode.isDebug()) Log.d(tag, msg, e) ;
    }
}
