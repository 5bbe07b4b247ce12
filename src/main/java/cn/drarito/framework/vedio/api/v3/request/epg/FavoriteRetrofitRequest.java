/*
 * Adds, deletes, clears or queries a user's favorites, as chosen by the RecordAction given to the
 * constructor. setPath and setParm turn that action into the path and parameters. onSuccess checks
 * ResultCode and, only for QUERY, fills vedioList: from the ContentFavList array when a content
 * type is given, or, when only info is given, with that info if FavoriteFlg is 1. getFavList and
 * isFaved read the list after the callback fires, and buildVedioDetailInfo maps one JSON entry to
 * a VedioDetailInfo.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.itv.core.types.ContentType;
import app.itv.core.types.RecordAction;
import app.itv.core.types.ProgramKind;
import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoriteRetrofitRequest extends AbsEpgRetrofitRequest {
	
	public RecordAction action = null;
	public ContentType type = null;
	public VedioDetailInfo info = null;
	
	/**
	 * Stays null unless a QUERY succeeds, so callers of getFavList must handle null.
	 */
	public List<VedioDetailInfo> vedioList = null;
	
	public FavoriteRetrofitRequest(RecordAction action, ContentType type, VedioDetailInfo info) {
		this.action = action;
		this.type = type;
		this.info = info;
	}
	
	public List<VedioDetailInfo> getFavList()
	{
		return vedioList;
	}
	
	/**
	 * True when the query produced at least one non-null first entry; for a single-content query
	 * that means the server returned FavoriteFlg 1.
	 */
	public boolean isFaved(){
		if(vedioList != null && !vedioList.isEmpty()){
			return vedioList.get(0) == null ? false : true;
		}else{
			return false;
		}
	}
	
	@Override
	public void onSuccess(JSONObject jsonObj) {
		int returnCode = jsonObj.getIntValue("ResultCode");
		if(returnCode!=0){
			PlayException pe = PlayException.createException(651, getErrorHeader(), returnCode);
			getCallback().failure(this, pe);
			return;
		}
		
		if(action == RecordAction.QUERY){
			vedioList = new ArrayList<VedioDetailInfo>();
			// A content type takes precedence over info, matching setParm, which sends ft instead
			// of id when both are set.
			if(type != null){
				JSONArray videoArray = jsonObj.getJSONArray("ContentFavList");
				if(videoArray != null){
					for(int i=0;i<videoArray.size();i++){
						VedioDetailInfo vedio = buildVedioDetailInfo(videoArray.getJSONObject(i));
						vedioList.add(vedio);
					}
				}
			}else if(this.info != null){
				if(jsonObj.getIntValue("FavoriteFlg") == 1){
					vedioList.add(info);
				}
			}
		}
		
		getCallback().success(this);
	}

	@Override
	public String setPath() {
		String url = "Favorite";
		switch (action) {
		case ADD:
			url = "Favorite";
			break;
		case DELETE:
			url = "Favorite";
			break;
		case CLEAR:
			url = "Favorite";
			break;
		case QUERY:
			url = "GetFav";
			break;
		default:
			// Any action other than the four handled ones fails here with an error rather than
			// defaulting to Favorite.
			throw new IllegalAccessError("UserAction Error");
		}
		return url;
	}
	
	@Override
	public Map<String, String> setParm() {
		Map<String, String> parms = super.setParm();
		switch (action) {
		case ADD:
			parms.put("action","ADD");
			// ADD and DELETE read info.getId(), so info must be non-null for them.
			parms.put("id", this.info.getId());
			break;
		case DELETE:
			parms.put("action","DELETE");
			parms.put("id", this.info.getId());
			break;
		case CLEAR:
			parms.put("action","CLEAR");
			parms.put("ct", this.type.code);
		case QUERY:
			if(type != null){
				parms.put("ft", this.type.code);
			} else if (this.info != null) {
				parms.put("id", this.info.getId());
			}
			break;
			
		default:
			break;
		}
		return parms;
	}
	
	public static VedioDetailInfo buildVedioDetailInfo(JSONObject vedioObj) {
		VedioDetailInfo vedio = new VedioDetailInfo();
		vedio.setId(StringUtils.nullIfLiteralNull(vedioObj.getString("ContentID")));
		vedio.setCodID(StringUtils.nullIfLiteralNull(vedioObj.getString("CatalogID")));
		vedio.setNumber(StringUtils.nullIfLiteralNull(vedioObj.getString("ChannelNumber")));
		vedio.setName(StringUtils.nullIfLiteralNull(vedioObj.getString("Name")));
		vedio.setDesc(StringUtils.nullIfLiteralNull(vedioObj.getString("Desc")));
		vedio.setLength(vedioObj.getIntValue("Length"));
		vedio.setPassAuth(vedioObj.getIntValue("IsParentalControl") == 1);
		// default
		vedio.setImageUrl(StringUtils.nullIfLiteralNull(vedioObj.getString("ImageURI")));
		// Falls back to LogoURI when ImageURI is blank or missing.
		if (StringUtils.isBlank(vedio.getImageUrl())) {
			// backup
			vedio.setImageUrl(StringUtils.nullIfLiteralNull(vedioObj.getString("LogoURI")));
		}
		// ContentType 1 picks a VOD kind from VideoType, and ContentType 2 picks a live kind from
		// ChannelType; e.g. ContentType 2 with ChannelType 3 gives COD. Other values, including
		// missing ones read as 0, leave the type unset.
		int contentType = vedioObj.getIntValue("ContentType");
		if (contentType == 1){
			int videoType = vedioObj.getIntValue("VideoType");
			switch (videoType)
			{
			case 0:
				vedio.setType(ProgramKind.VOD);
				break;
			case 1:
				vedio.setType(ProgramKind.LINK_VOD);
				break;
			case 2:
				vedio.setType(ProgramKind.LINK_VOD_CHILD);
				break;
			}
		} else if (contentType == 2) {
			int channelType = vedioObj.getIntValue("ChannelType");
			switch (channelType) {
			case 1:
				vedio.setType(ProgramKind.VIRTUAL_LIVE);
				break;
			case 2:
				vedio.setType(ProgramKind.LIVE);
				break;
			case 3:
				vedio.setType(ProgramKind.COD);
				break;
			}
		}
		
		return vedio;
	}

}
