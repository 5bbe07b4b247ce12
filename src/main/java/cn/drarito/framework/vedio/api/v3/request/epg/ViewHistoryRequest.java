/*
 * Adds, deletes, clears or queries the user's viewing history, with the RecordAction given to the
 * constructor choosing both the path and the parameters. setPath and setParm read action, type,
 * info and bookmark. onSuccess parses a reply only for QUERY; for the other actions it only checks
 * the result code. A QUERY with a content type fills historyList from ContentList. A QUERY with no
 * type but with info fills historyInfo, codHistoryInfo and, for a series, historyList with its
 * episodes.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.adverts.net.StringUtils;
import app.base.DebugMode;
import app.time.DateFormats;
import app.itv.core.types.ContentType;
import app.itv.core.types.RecordAction;
import app.itv.core.types.ProgramKind;
import cn.drarito.framework.vedio.api.v3.bean.CodHistoryInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import app.error.PlayException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewHistoryRequest extends AbsEpgRequest {

	private RecordAction action = null;
	private ContentType type = null;
	private VedioDetailInfo info = null;
	/**
	 * Sent with ADD; setParm clamps a negative value to 0 in this field itself.
	 */
	private int bookmark = 0;

	private ViewHistoryInfo historyInfo = null;
	private CodHistoryInfo codHistoryInfo = null;
	/**
	 * Stays null until a QUERY reply carries a list; each such reply replaces it with a new list.
	 */
	private List<ViewHistoryInfo> historyList = null;

	public ViewHistoryRequest(RecordAction action, ContentType type,
			VedioDetailInfo info, int bookmark) {
		this.action = action;
		this.type = type;
		this.info = info;
		this.bookmark = bookmark;
	}

	public List<ViewHistoryInfo> getHistoryList() {
		return this.historyList;
	}

	public ViewHistoryInfo getHistoryInfo() {
		return this.historyInfo;
	}

	public CodHistoryInfo getCodHistoryInfo() {
		return this.codHistoryInfo;
	}

	@Override
	public void request(IRequest.RequestCallback callback) {
		super.request(callback);
	}

	@Override
	public String setPath() {
		// A null action throws NullPointerException at this switch; the IllegalAccessError below
		// is reached only for a RecordAction constant that none of the cases names.
		switch (this.action) {
		case ADD:
			return "ViewHistory";
		// DELETE and CLEAR share one path and differ only in the parameters setParm sends.
		case DELETE:
		case CLEAR:
			return "ClearViewHistory";
		case QUERY:
			return "GetViewHistory";
		}
		throw new IllegalAccessError("UserAction Error");
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> map = super.setParm();
		switch (this.action) {
		case ADD:
			// ADD without info returns null instead of the base map, so the shared parameters are
			// dropped too.
			if (this.info == null) {
				return null;
			}
			Map<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("id", this.info.getId());
			// Negative bookmarks are sent as 0, so -5 becomes 0, and the field keeps the clamped
			// value for later calls.
			if (bookmark < 0) {
				bookmark = 0;
			}
			hashMap.put("bm", String.valueOf(bookmark));
			// Channel-on-demand content must have its group and parent set, since both ids are
			// read here.
			if (this.info.isChannelOnDemand()) {
				hashMap.put("cid", this.info.getGroup().getId());
                hashMap.put("codid", this.info.getParent().getId());
			}
			if (DebugMode.isDebug()) {
				Log.d(ViewHistoryRequest.class.getSimpleName(), "view history add "
						+ hashMap);
			}
			map.putAll(hashMap);
			break;
		case DELETE:
			map.put("id", this.info.getId());
			break;
		case CLEAR:
			// CLEAR needs a type: it sends type.code as ct and then, by falling through, sends it
			// again as vt.
			map.put("ct", this.type.code);
			// falls through
		case QUERY:
			// For QUERY, type takes precedence: id is sent only when type is null and info is set,
			// which is the same choice onSuccess makes when parsing.
			if (this.type != null) {
				map.put("vt", this.type.code);
			} else if (info != null) {
				map.put("id", info.getId());
			}
			break;
		}
		return map;
	}

	@Override
	public void onSuccess(JSONObject jsonObject) {
		int result = jsonObject.optInt("ResultCode");
		if (result != 0) {
			PlayException e = PlayException.createException(651,
					this.getErrorHeader(), result);
			this.getCallback().failure(this, e);
			return;
		}
		// Only QUERY replies carry data to parse; ADD, DELETE and CLEAR go straight to success.
		if (this.action == RecordAction.QUERY) {
			if (this.type != null) {
				JSONArray array = jsonObject.optJSONArray("ContentList");
				if (array != null) {
					this.historyList = new ArrayList<ViewHistoryInfo>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject j = array.optJSONObject(i);
						// Entries for which FavoriteRequest.buildVedioDetailInfo returns null are
						// dropped without a history.
						VedioDetailInfo vi = FavoriteRequest.buildVedioDetailInfo(j);
						if (vi != null) {
							// These keys are spelled CODViewhistory and SeriesViewhistory, while
							// the single-item branch below reads CODViewHistory and
							// SeriesViewHistory; JSON keys are case-sensitive, so each branch
							// matches only its own spelling.
							JSONObject cod = j.optJSONObject("CODViewhistory");
							// A COD history takes precedence over series or plain history, and
							// series history is preferred over plain Viewhistory.
							if (cod == null) {
								JSONObject vhJson = j
										.optJSONObject("SeriesViewhistory");
								if (vhJson == null) {
									vhJson = j.optJSONObject("Viewhistory");
								}
								ViewHistoryInfo history = buildViewHistory(vi, vhJson);
								if (history != null) {
									this.historyList.add(history);
								}
							} else {
								CodHistoryInfo codHistory = buildCodHistory(vi,
										cod);
								if (codHistory != null) {
									this.historyList.add(codHistory);
								}
							}
						}
					}
				}
			} else if (this.info != null) {
				// COD history and view history are read independently, so one reply can set both
				// codHistoryInfo and historyInfo.
				JSONObject cod = jsonObject.optJSONObject("CODViewHistory");
				if (cod != null) {
					this.codHistoryInfo = buildCodHistory(this.info, cod);
				}
				JSONObject vhJson = jsonObject.optJSONObject("Viewhistory");
				if (vhJson != null) {
					this.historyInfo = buildViewHistory(this.info, vhJson);
				} else {
					vhJson = jsonObject.optJSONObject("SeriesViewHistory");
					if (vhJson != null) {
						historyInfo = buildViewHistory(this.info, vhJson);
						// The series head history goes to historyInfo. Each episode becomes a
						// LINK_VOD_CHILD of the queried info, and episodes for which StringUtils.isBlank is true
						// for their id are skipped.
						JSONArray array = vhJson
								.optJSONArray("ViewHistoryList");
						if (array != null) {
							this.historyList = new ArrayList<ViewHistoryInfo>();
							for (int i = 0; i < array.length(); i++) {
								try {
									// getJSONObject throws for an entry that is not an object; the
									// catch below skips just that entry and the loop continues.
									JSONObject j = array.getJSONObject(i);
									String cc = StringUtils.nullIfLiteralNull(j
											.optString("ContentID"));
									if (!StringUtils.isBlank(cc)) {
										VedioDetailInfo vii = new VedioDetailInfo();
										vii.setType(ProgramKind.LINK_VOD_CHILD);
										vii.setParent(this.info);
										vii.setId(cc);
										ViewHistoryInfo history = buildViewHistory(vii, j);
										if (history != null) {
											this.historyList.add(history);
										}
									}
								} catch (JSONException e) {

								}
							}
						}
					}
				}

			}
		}
		this.getCallback().success(this);
	}

	public static ViewHistoryInfo buildViewHistory(
			VedioDetailInfo vi, JSONObject j) {
		if (vi == null || j == null) {
			return null;
		}
		ViewHistoryInfo vvi = new ViewHistoryInfo();
		vvi.setPlatform(StringUtils.nullIfLiteralNull(j.optString("PlatformName")));
		// A ViewTime that fails to parse with the compact date-time format is ignored, which
		// leaves the view time unset instead of failing the whole entry.
		try {
			String vt = StringUtils.nullIfLiteralNull(j.optString("ViewTime"));
			if (!StringUtils.isBlank(vt)) {
				vvi.setViewTime(DateFormats.compactDateTimeFormat().parse(vt));
			}
		} catch (Exception e) {
		}
		// Bookmark defaults to -1, and only a negative value switches to the series fields: a
		// reply with SeriesBookmark 120, SeriesIndex 3 and no Bookmark gives bookmark 120 at index
		// 3, while Bookmark 0 is kept and the series fields are ignored.
		vvi.setBookmark(j.optInt("Bookmark", -1));
		{
			if (vvi.getBookmark() < 0) {
				vvi.setBookmark(j.optInt("SeriesBookmark", -1));
				vvi.setBookmarkIndex(j.optInt("SeriesIndex", -1));
			}
		}
		vvi.setVedioInfo(vi);
		return vvi;
	}

	/**
	 * Unlike buildViewHistory, it checks neither argument, and onSuccess calls it only with
	 * non-null COD objects; its ids are read with the Id spelling (CatalogId, ContentId), not ID.
	 */
	public static CodHistoryInfo buildCodHistory(
			VedioDetailInfo vi, JSONObject j) {
		CodHistoryInfo codHistory = new CodHistoryInfo();
		codHistory.setBookmark(j.optInt("Bookmark", -1));
		codHistory.setCatalogId(StringUtils.nullIfLiteralNull(j.optString("CatalogId")));
		codHistory.setCatalogName(StringUtils.nullIfLiteralNull(j.optString("CatalogName")));
		codHistory.setCodId(StringUtils.nullIfLiteralNull(j.optString("CODId")));
		codHistory.setCodName(StringUtils.nullIfLiteralNull(j.optString("CODName")));
		codHistory.setContentId(StringUtils.nullIfLiteralNull(j.optString("ContentId")));
		codHistory.setContentName(StringUtils.nullIfLiteralNull(j.optString("ContentName")));
		codHistory.setPlatform(StringUtils.nullIfLiteralNull(j.optString("PlatformName")));
		try {
			String vt = StringUtils.nullIfLiteralNull(j.optString("ViewTime"));
			if (!StringUtils.isBlank(vt)) {
				codHistory.setViewTime(DateFormats.compactDateTimeFormat().parse(vt));
			}
		} catch (Exception e) {
		}
		codHistory.setVedioInfo(vi);
		return codHistory;

	}

	/**
	 * Requires a non-null type; returns the same code that setParm sends as vt.
	 */
	public String getTypeId() {
		return this.type.code;
	}
}
