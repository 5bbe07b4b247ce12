/*
 * Asks the server for its time and, when online and ResultCode is 0, updates ServerTime's offset
 * under the same rule as ScheduleRequest: the stored offset's magnitude is above 315360000, or the
 * server is more than 300 seconds ahead. An instance built as offline reports success without
 * reading the reply, and a nonzero ResultCode is routed through onFailure.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.time.ServerTime;
import app.base.DebugMode;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import org.json.JSONObject;

public class ServerTimeRequest extends AbsEpgRequest {
	private boolean isOffline = false;
	
	public ServerTimeRequest() {
		super();
	}
	
	public ServerTimeRequest(boolean isOffline) {
		this.isOffline = isOffline;
	}
	
	@Override
	public void request(IRequest.RequestCallback callback) {
		super.request(callback);
	}
	
	@Override
	public void onSuccess(JSONObject data) {
		Log.i("itvapp","ServerTimeRequest onSuccess data ="+data.toString());
		int code = data.optInt("ResultCode");
		
		if (isOffline) {
			getCallback().success(this); 
			return;			
		}
		// Each branch of the online path reports its result to the callback.
		if (code == 0) {	
			// optString gives an empty string when ServerTime is missing, and Long.valueOf then
			// throws NumberFormatException out of onSuccess.
			long serverTime = Long.valueOf(data.optString("ServerTime"));
			if (Math.abs(ServerTime.getOffset()) > 315360000L || serverTime > System.currentTimeMillis() / 1000L + 300L)
				ServerTime.setOffset(serverTime);
			getCallback().success(this);
		} 
		else {
			if (DebugMode.isDebug()) {
				Log.i("itvapp","ServerTimeRequest error code="+code);
			}
			onFailure(new Exception("ServerTimeRequest error code=" + code), "ServerTimeRequest error code=" + code);
		}
	}
	
	@Override
	public void onFailure(Throwable exception, String msg) {
		super.onFailure(exception, msg);
		if (DebugMode.isDebug()) {
			Log.i("itvapp","ServerTimeRequest request fail");
		}
	}
	
	@Override
	public String setPath() {
		return "ServerTime";
	}
}
