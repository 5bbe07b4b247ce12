/*
 * Builds favorites requests for the EPG service: one instance adds, deletes or clears favorites,
 * or queries them, according to its RecordAction. setPath and setParm both switch on the action to
 * choose the endpoint and the query parameters, so the action must be non-null before either runs.
 * onSuccess checks ResultCode, fills vedioList only for a QUERY, and then reports to the callback.
 * getFavList and isFaved read that list afterwards, and the static buildVedioDetailInfo maps one
 * JSON entry to a VedioDetailInfo.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.adverts.net.StringUtils;
import app.itv.core.types.ContentType;
import app.itv.core.types.RecordAction;
import app.itv.core.types.ProgramKind;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import app.error.PlayException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏请求
 */
public class FavoriteRequest extends AbsEpgRequest {
	/**
	 * Selects both the path and the parameters; switching on a null action throws
	 * NullPointerException.
	 */
	private RecordAction action = null;
	private ContentType type = null;
	private VedioDetailInfo info = null;
	/**
	 * Stays null until a successful QUERY, so for ADD, DELETE and CLEAR getFavList returns null.
	 */
	private List<VedioDetailInfo> vedioList = null;

	/**
	 * 收藏请求
	 * 
	 * @param action
	 *            {@linkplain RecordAction}
	 * @param type
	 *            {@linkplain ContentType}
	 * @param info
	 *            {@linkplain VedioDetailInfo}
	 */
	public FavoriteRequest(RecordAction action, ContentType type, VedioDetailInfo info) {
		this.action = action;
		this.type = type;
		this.info = info;
	}

	@Override
	public String setPath() {
		// ADD, DELETE and CLEAR share the Favorite endpoint and are told apart by the action
		// parameter; only QUERY uses GetFav.
		switch (action) {
		case ADD:
		case DELETE:
		case CLEAR:
			return "Favorite";
		case QUERY:
			return "GetFav";
		default:
			throw new IllegalAccessError("UserAction Error");
		}
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> params = super.setParm();
		switch (action) {
		case ADD:
			params.put("action", "ADD");
			// ADD and DELETE need a non-null info, since its id is read here.
			params.put("id", info.getId());
			break;
		case DELETE:
			params.put("action", "DELETE");
			params.put("id", info.getId());
			break;
		case CLEAR:
			params.put("action", "CLEAR");
			params.put("ct", type.code);
		case QUERY:
			// For a query a category type takes precedence over a single item: with both set, only
			// ft is sent.
			if (type != null)
				params.put("ft", type.code);
			else if (info != null) {
				params.put("id", info.getId());
			}
			break;
		}
		return params;
	}

	/**
	 * 
	 * @return 返回查询到的内容列表 {@linkplain VedioDetailInfo}
	 */
	public List<VedioDetailInfo> getFavList() {
		return vedioList;
	}

	/**
	 * @return 当收藏功能请求为 QUERY状态 且同时请求参数为 VedioDetailInfo时 返回 内容是否已收藏
	 */
	public boolean isFaved() {
		// For a single-item query, onSuccess adds info only when FavoriteFlg is 1, so an empty
		// list means not favorited. For a category query it reports whether any favorite came
		// back.
		if (vedioList == null || vedioList.isEmpty())
			return false;
		return vedioList.get(0) != null;
	}

	@Override
	public void onSuccess(JSONObject result) {
		int code = result.optInt("ResultCode");
		if (code != 0) {
			PlayException ex = PlayException.createException(651, getErrorHeader(), code);
			getCallback().failure(this, ex);
		} else {
			if (action == RecordAction.QUERY) {
				// A fresh list is made on each successful query, so a query with no results leaves
				// an empty list rather than null.
				vedioList = new ArrayList<VedioDetailInfo>();
				if (type != null) {
					// 如果为分类查询
					JSONArray array = result.optJSONArray("ContentFavList");
					// A missing ContentFavList yields an empty list, not a failure.
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							VedioDetailInfo mInfo = buildVedioDetailInfo(array.optJSONObject(i));
							vedioList.add(mInfo);
						}
					}
				} else if (info != null) {
					// 如果为单一条目查询
					if (result.optInt("FavoriteFlg", 0) == 1) {
						vedioList.add(info);
					}
				}
			}
			getCallback().success(this);
		}
	}

	/**
	 * Text fields go through nullIfLiteralNull, Length defaults to 0 when absent, and only an
	 * IsParentalControl of 1 sets passAuth.
	 */
	public static VedioDetailInfo buildVedioDetailInfo(JSONObject js) {
		VedioDetailInfo info = new VedioDetailInfo();
		info.setId(StringUtils.nullIfLiteralNull(js.optString("ContentID")));
		info.setCodID(StringUtils.nullIfLiteralNull(js.optString("CatalogID")));
		info.setNumber(StringUtils.nullIfLiteralNull(js.optString("ChannelNumber")));
		info.setName(StringUtils.nullIfLiteralNull(js.optString("Name")));
		info.setDesc(StringUtils.nullIfLiteralNull(js.optString("Desc")));
		info.setLength(js.optInt("Length"));
		info.setPassAuth(js.optInt("IsParentalControl") == 1);
		info.setImageUrl(StringUtils.nullIfLiteralNull(js.optString("ImageURI")));
		// LogoURI is used when StringUtils.isBlank holds for the ImageURI value.
		if (StringUtils.isBlank(info.getImageUrl())) {
			info.setImageUrl(StringUtils.nullIfLiteralNull(js.optString("LogoURI")));
		}
		// ContentType 1 uses the VideoType mapping and 2 the ChannelType mapping; for example
		// ContentType 2 with ChannelType 3 gives COD. Any unlisted code leaves the type unset.
		int _type = js.optInt("ContentType", 0);
		switch (_type) {
		case 1: {
			_type = js.optInt("VideoType", 0);
			switch (_type) {
			case 0:
				info.setType(ProgramKind.VOD);
				break;
			case 1:
				info.setType(ProgramKind.LINK_VOD);
				break;
			case 2:
				info.setType(ProgramKind.LINK_VOD_CHILD);
				break;
			default:
				break;
			}
			break;
		}
		case 2: {
			_type = js.optInt("ChannelType", 0);
			switch (_type) {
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
				break;
			}
			break;
		}
		default:
			break;
		}
		return info;
	}
}
