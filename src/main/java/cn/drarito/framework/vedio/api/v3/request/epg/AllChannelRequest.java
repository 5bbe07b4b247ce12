/*
 * Fetches the full channel list from the "AllChannelList" EPG path and turns each entry of the
 * reply's ChannelList array into a VedioDetailInfo. onSuccess checks ResultCode first, then
 * appends to list in array order and reports through getCallback(), so getList is meaningful only
 * after the success callback. Each request carries a random query value drawn from its own Random.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.base.DebugMode;
import app.adverts.net.StringUtils;
import app.crypto.TripleDesCrypto;
import app.itv.core.types.StreamType;
import app.itv.core.types.ProgramKind;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import app.error.PlayException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllChannelRequest extends AbsEpgRequest {

	private Random random=new Random();
	private List<VedioDetailInfo> list = new ArrayList<VedioDetailInfo>();
	
	public AllChannelRequest() {
		super();
	}
	
	
	@Override
	public Map<String, String> setParm() {
		// Puts a newly drawn random integer, which may be negative, under "random" in the map that
		// super.setParm() returns; each call draws a new value.
		super.setParm().put("random", String.valueOf(random.nextInt()));
		return super.setParm();
	}

	public List<VedioDetailInfo> getList() {
		return list;
	}

	@Override
	public void onSuccess(JSONObject response) {
		int resultCode = response.optInt("ResultCode");
		
		// A missing ResultCode reads as 0 through optInt and so counts as success. Any other value
		// fails with a PlayException built from 651, the error header and the code, and list is
		// left untouched.
		if(resultCode!=0){
			PlayException exception=PlayException.createException(651,getErrorHeader(), resultCode);
			getCallback().failure(this,exception);
			return ;
		}
		if(DebugMode.isDebug())Log.d(AllChannelRequest.class.getSimpleName(), "===AllChannelSuccess==="+response);
		JSONArray channelList = response.optJSONArray("ChannelList");
		// With no ChannelList array, the callback still reports success and list stays as it was.
		if( channelList != null ){
			int length = channelList.length();
			for(int i=0; i< length; i++){
				 JSONObject channel = channelList.optJSONObject(i);
				 VedioDetailInfo info = new VedioDetailInfo();
				 info.setId(StringUtils.nullIfLiteralNull(channel.optString("ContentID")));//contentId
				 info.setCodID(StringUtils.nullIfLiteralNull(channel.optString("CatalogID")));//catalogId
				 info.setName(StringUtils.nullIfLiteralNull(channel.optString("Name")));//name
				 info.setNumber(StringUtils.nullIfLiteralNull(channel.optString("ChannelNumber")));//number
				 info.setImageUrl(StringUtils.nullIfLiteralNull(channel.optString("LogoURI")));//imageurl
				 info.setDesc(StringUtils.nullIfLiteralNull(channel.optString("Desc")));//desc
				 // These flags are true only for exactly 1: a missing field reads as 0, and a
				 // value such as 2 also gives false.
				 info.setPassAuth(channel.optInt("IsParentalControl")==1);//isParentalControl
				 info.setFingerprint(channel.optInt("IsFingerprint")==1);//isFingerprint
				 info.setVolumeOffset(channel.optInt("VolumeOffset"));//volumeOffset
				 info.setFree(channel.optInt("IsFree")==1);//isFree
				 String multiPlayUrl = channel.optString("MultiPlayUrl");
				 // The multi-play URL is set only when StringUtils.isBlank(multiPlayUrl) is false. Otherwise the
				 // info keeps its default.
				 if(!StringUtils.isBlank(multiPlayUrl)){
					 info.setMutiPlayUrl(TripleDesCrypto.decryptWithLoginKey(multiPlayUrl));
				 }
				 info.setHlsPlayDrm(channel.optInt("HlsPlayDrm")==1); //加密播放
				 info.setMultPlayDrm(channel.optInt("MultPlayDrm")==1); //双播放器加密播放
				 info.setLiveChannelType(StreamType.fromValue(channel.optInt("LiveChannelType")));
				 // ChannelType 1, 2 and 3 map to VIRTUAL_LIVE, LIVE and COD. A missing field
				 // (optInt gives 0) or any other number leaves the type null.
				 switch (channel.optInt("ChannelType")) {//type
				 	case 1:info.setType(ProgramKind.VIRTUAL_LIVE);
				 			break;
				 	case 2:info.setType(ProgramKind.LIVE);
				 			break;
				 	case 3:info.setType(ProgramKind.COD);
					 		break;
				 	default :info.setType(null);break;
				}
				 list.add(info);
			}
		}
		getCallback().success(this);
	}

	@Override
	public String setPath() {
		return "AllChannelList";
	}

}
