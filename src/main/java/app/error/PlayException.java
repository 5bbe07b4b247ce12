/*
 * Carries two codes for a playback failure: errorCode, defaulting to 651, and displayCode, which
 * buildCode assembles from a one-digit error type and a server error code. createException runs
 * both steps, and a server message can be attached afterwards through the setter.
 */
package app.error;

import app.adverts.net.StringUtils;

/**
 * 播放异常解析和封装
 */
public class PlayException extends Exception
{
    public static final long serialVersionUID = 1;

    public int errorCode = 651;
    public int displayCode = ErrorType.TYPE_UNKNOWN;

    public String serverErrorMessage = null;

    public PlayException()
    {
    }
    
    /**
     * 错误code类型
     */
    public static class ErrorType
    {
        public static final int TYPE_ONE = 1;
        public static final int TYPE_TWO = 2;
        public static final int TYPE_THREE = 3;
        public static final int TYPE_FOUR = 4;
        public static final int TYPE_UNKNOWN = 999999;
    }

    /**
     * 拼接显示错误码: 错误类型 + 服务器错误码(负数前加1, 补零至5位)
     */
    public static int buildCode(int errorType, String serverErrorCode)
    {
        // Types outside 0 to 9 are rejected, so the type always fills exactly one leading digit.
        if (errorType < 0 || errorType > 9 || errorType == ErrorType.TYPE_UNKNOWN)
        {
            return ErrorType.TYPE_UNKNOWN;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(errorType);
        // TYPE_UNKNOWN (999999), whether parsed or used as the fallback, exceeds 99999 and so
        // takes the first branch.
        int errorCode = StringUtils.toIntOrDefault(serverErrorCode, ErrorType.TYPE_UNKNOWN);
        if (errorCode < -9999 || errorCode > 99999)
        {
            // Out-of-range codes give the type digit followed by 0, e.g. type 2 gives 20.
            return StringUtils.toIntOrDefault(buffer.append(0).toString(), ErrorType.TYPE_UNKNOWN);
        }
        else if (errorCode < 0)
        {
            // Negative codes become 1 plus the magnitude padded to four digits: type 2 with "-12"
            // gives "2" "1" "00" "12", i.e. 210012.
            errorCode = Math.abs(errorCode);
            int codeLen = String.valueOf(errorCode).length();
            buffer.append(1);
            for (int i = 0; i < 4 - codeLen; i ++)
            {
                buffer.append(0);
            }
        }
        else
        {
            // Other codes are padded to five digits: type 3 with "45" gives 300045; the largest
            // result, 999999, still fits in an int.
            int codeLen = String.valueOf(errorCode).length();
            for (int i = 0; i < 5 - codeLen; i ++)
            {
                buffer.append(0);
            }
        }
        buffer.append(errorCode);
        return StringUtils.toIntOrDefault(buffer.toString(), ErrorType.TYPE_UNKNOWN);
    }

    public static PlayException createException(int _errorCode, int errorType, int serverErrorCode)
    {
        // The server code is turned back into text so that buildCode's parsing and range checks
        // apply to it as well.
        int displayCode = buildCode(errorType, String.valueOf(serverErrorCode));
        return new PlayException(_errorCode, displayCode);
    }
    
    /**
     * 获取显示错误码
     */
    public int getDisplayCode()
    {
        return displayCode;
    }

    /**
     * 获取错误码
     */
    public int getErrorCode()
    {
        return errorCode;
    }
    
    public String getServerErrorMessage()
    {
        return serverErrorMessage;
    }
    
    public void setServerErrorMessage(String message)
    {
        this.serverErrorMessage = message;
    }

    /**
     * 播放异常构造函数
     */
    public PlayException(int errorCode, int displayCode)
    {
        this.errorCode = errorCode;
        this.displayCode = displayCode;
    }
    
}
