/*
 * Asks the server for its current time and, unless the request is marked offline, may update the
 * shared ServerTime offset. The offset is reset only when its magnitude exceeds 315360000, or when
 * the server time is more than five minutes ahead of the device clock.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.base.DebugMode;
import app.time.ServerTime;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import com.alibaba.fastjson.JSONObject;

public class ServerTimeRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * 是否是离线的操作
     */
    public boolean isOffline = false;

    public ServerTimeRetrofitRequest() {
        super();
    }

    /**
     * When true, onSuccess reports success without touching the offset, whatever the ResultCode.
     */
    public ServerTimeRetrofitRequest(boolean isOffline) {
        super();
        this.isOffline = isOffline;
    }

    @Override
    public void onFailure(Throwable t) {
        super.onFailure(t);
        if (DebugMode.isDebug()) {
            Log.i("mediaapp", "ServerTimeRequest request fail");
        }
    }

    @Override
    public void onSuccess(JSONObject data) {
        Log.i("mediaapp", "ServerTimeRequest onSuccess data =" + data.toString());
        int code = data.getIntValue("ResultCode");
        //离线操作时不同步服务器时间
        if (isOffline) {
            getCallback().success(this);
            return;
        }
        if (code == 0) {
            // ServerTime is read as a string and parsed. A missing or non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            long serverTime = Long.valueOf(data.getString("ServerTime"));
            if (Math.abs(ServerTime.getOffset()) > 315360000L || serverTime > System.currentTimeMillis() / 1000 + 5 * 60) {
                ServerTime.setOffset(serverTime);
            }
            getCallback().success(this);
        } else {
            if (DebugMode.isDebug()) {
                Log.i("mediaapp", "ServerTimeRequest error code=" + code);
            }
            // A non-zero code fails with an IllegalAccessException whose message is that code.
            getCallback().failure(this, new IllegalAccessException(String.valueOf(code)));
        }
    }

    @Override
    public void request(IRequest.RequestCallback callback) {
        super.request(callback);
    }

    /**
     * Does nothing, so failures delivered through this overload are neither logged nor passed to
     * the base class.
     */
    @Override
    public void onFailure(Throwable t, String msg) {
    }

    @Override
    public String setPath() {
        return "ServerTime";
    }

}
