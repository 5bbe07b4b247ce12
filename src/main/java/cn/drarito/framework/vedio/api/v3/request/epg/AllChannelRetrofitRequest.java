/*
 * Fetches the full channel list from the EPG AllChannelList path and turns each entry into a
 * VedioDetailInfo. setParm adds a random value to the base parameters, so each call's parameters
 * differ. onSuccess fails with a PlayException on a nonzero ResultCode. Otherwise it maps each
 * entry's fields, decrypting MultiPlayUrl with the login key and mapping ChannelType to a
 * ProgramKind, then reports success. Results collect in list, read through getList.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.itv.core.types.StreamType;
import app.itv.core.types.ProgramKind;
import app.error.PlayException;
import app.base.DebugMode;
import app.adverts.net.StringUtils;
import app.crypto.TripleDesCrypto;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 取得所有的频道
 */
public class AllChannelRetrofitRequest extends AbsEpgRetrofitRequest {

	public Random random = new Random();
	/**
	 * Nothing clears it, so a second successful reply on the same instance appends to the earlier
	 * channels.
	 */
	public List<VedioDetailInfo> list = new ArrayList<VedioDetailInfo>();

	@Override
	public String setPath() {
		return "AllChannelList";
	}
	
	@Override
	public Map<String, String> setParm() {
		Map<String, String> parm = super.setParm();
		parm.put("random", String.valueOf(random.nextInt()));
		return parm;
	}
	
	@Override
	public void onSuccess(JSONObject json) {
		
		// fastjson's getIntValue gives 0 for a missing key, so a reply without ResultCode is
		// handled as success.
		int retCode = json.getIntValue("ResultCode");
		if(retCode != 0) {
			// The exception carries 651, this request's error header and the server's code.
			PlayException ex = PlayException.createException(651, getErrorHeader(), retCode);
			getCallback().failure(this, ex);
			return;
		}
		
		if (DebugMode.isDebug()) {
			Log.d(AllChannelRetrofitRequest.class.getSimpleName(), "===AllChannelSuccess===" + json);
		}
		
		JSONArray array = json.getJSONArray("ChannelList");
		// Without a ChannelList the request still succeeds, with the list unchanged.
		if (array != null) {
			int size = array.size();
			for (int i = 0; i < size; i++) {
				JSONObject obj = array.getJSONObject(i);
				VedioDetailInfo info = new VedioDetailInfo();
				info.setId(StringUtils.nullIfLiteralNull(obj.getString("ContentID")));
				info.setCodID(StringUtils.nullIfLiteralNull(obj.getString("CatalogID")));
				info.setName(StringUtils.nullIfLiteralNull(obj.getString("Name")));
				info.setNumber(StringUtils.nullIfLiteralNull(obj.getString("ChannelNumber")));
				info.setImageUrl(StringUtils.nullIfLiteralNull(obj.getString("LogoURI")));
				info.setDesc(StringUtils.nullIfLiteralNull(obj.getString("Desc")));
				// Only the value 1 sets these flags; 0, a missing key or any other number gives
				// false.
				info.setPassAuth(obj.getIntValue("IsParentalControl") == 1 ? true : false);
				info.setFingerprint(obj.getIntValue("IsFingerprint") == 1 ? true : false);
				info.setVolumeOffset(obj.getIntValue("VolumeOffset"));
				info.setFree(obj.getIntValue("IsFree") == 1 ? true : false);
				
				String playUrl = obj.getString("MultiPlayUrl");
				// Decrypted only when present and not blank; otherwise the multi play URL stays
				// unset.
				if (!StringUtils.isBlank(playUrl)) {
					info.setMutiPlayUrl(TripleDesCrypto.decryptWithLoginKey(playUrl));
				}
				info.setHlsPlayDrm(obj.getIntValue("HlsPlayDrm") == 1 ? true : false);
				info.setMultPlayDrm(obj.getIntValue("MultPlayDrm") == 1 ? true : false);
				info.setLiveChannelType(StreamType.fromValue(obj.getIntValue("LiveChannelType")));
				
				// 1 maps to VIRTUAL_LIVE, 2 to LIVE, 3 to COD; any other value, including a
				// missing key read as 0, gives a null type.
				int type = obj.getIntValue("ChannelType");
				switch (type) {
				case 1:
					info.setType(ProgramKind.VIRTUAL_LIVE);
					break;
				case 2:
					info.setType(ProgramKind.LIVE);
					break;
				case 3:
					info.setType(ProgramKind.COD);
					break;
				default:
					info.setType(null);
					break;
				}
				list.add(info);
			}
		}
		getCallback().success(this);
	}

	public List<VedioDetailInfo> getList() {
		return list;
	}

}
