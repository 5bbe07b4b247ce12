/*
 * Fetches the contents of one group and turns the reply into a flat list of VedioDetailInfo. The
 * constructor requires a group with a non-blank id, which setParm sends as the id parameter. The
 * same group is later used to tag every built item and, in buildVod, to decide the free flag.
 * onSuccess refills the shared list in place, with videos from VideoList first and then channels
 * from ChannelList, and getList returns that same list object.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import app.crypto.TripleDesCrypto;
import app.adverts.net.StringUtils;
import app.itv.core.types.StreamType;
import app.itv.core.types.ProgramKind;
import app.error.PlayException;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VedioListRequest extends AbsEpgRequest {

	private GroupInfo group = null;

    /**
     * One list per request object; because onSuccess clears and refills it, a reference taken
     * earlier from getList also sees later replies.
     */
    private List<VedioDetailInfo> list = new ArrayList<VedioDetailInfo>();

	/**
	 * Requires a group, and StringUtils.isBlank must be false for its id.
	 */
	public VedioListRequest(GroupInfo group) {
        if (group == null || StringUtils.isBlank(group.getId())) {
			throw new NullPointerException();
		}
        this.group = group;
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> map = super.setParm();
		map.put("id", this.group.getId());
		return map;
	}

    public GroupInfo getGroup() {
        return this.group;
	}

    public List<VedioDetailInfo> getList() {
		return this.list;
	}

	@Override
    public void onSuccess(JSONObject jsonObject) {
		// Cleared before the ResultCode check, so after a failed reply the list is empty rather
		// than holding an earlier result.
		this.list.clear();
		int result = jsonObject.optInt("ResultCode");
		if (result != 0) {
			PlayException e = PlayException.createException(651,
					this.getErrorHeader(), result);
			this.getCallback().failure(this, e);
			return;
		}
		JSONArray vodJsons = jsonObject.optJSONArray("VideoList");// 视频列表
		if (vodJsons != null) {
			for (int i = 0; i < vodJsons.length(); i++) {
				VedioDetailInfo vi = this.buildVod(vodJsons.optJSONObject(i));
				if (vi != null) {
					// Videos are numbered by their index in VideoList, and skipped null entries
					// still count, so numbers can have gaps: if entry 1 is not an object, entries
					// 0 and 2 are numbered 0 and 2.
					vi.setNumber(String.valueOf(i));
					vi.setGroup(this.group);
					list.add(vi);
				}
			}
		}

		JSONArray channels = jsonObject.optJSONArray("ChannelList");
		if (channels != null) {
			for (int i = 0; i < channels.length(); i++) {
				// 组和频道关联
				VedioDetailInfo vi = this.buildLive(channels.optJSONObject(i));
				// Channels keep the ChannelNumber read by buildLive instead of an index.
				if (vi != null) {
                    vi.setGroup(this.group);
					list.add(vi);
				}
			}
		}

		this.getCallback().success(this);
	}

	protected VedioDetailInfo buildLive(JSONObject j) {
		if (j == null) {
			return null;
		}
		VedioDetailInfo vi = new VedioDetailInfo();
		vi.setId(StringUtils.nullIfLiteralNull(j.optString("ContentID")));
		vi.setCodID(StringUtils.nullIfLiteralNull(j.optString("CatalogID")));
		vi.setName(StringUtils.nullIfLiteralNull(j.optString("Name")));
		vi.setNumber(StringUtils.nullIfLiteralNull(j.optString("ChannelNumber")));
		// Channels get a fixed rating of -1 instead of a value from the reply.
		vi.setRating(-1);
		vi.setDesc(StringUtils.nullIfLiteralNull(j.optString("Desc")));
		vi.setImageUrl(StringUtils.nullIfLiteralNull(j.optString("LogoURI")));
		vi.setPassAuth(j.optInt("IsParentalControl") == 1);
		vi.setFingerprint(j.optInt("IsFingerprint") == 1);
		vi.setFree(j.optInt("IsFree") == 1);
		vi.setEncryption(j.optInt("IsEncryption") == 1);

		vi.setHlsPlayDrm(j.optInt("HlsPlayDrm") == 1);
		vi.setMultPlayDrm(j.optInt("MultPlayDrm") == 1);
		String mutiPlayData = j.optString("MultiPlayUrl");
		// MultiPlayUrl is passed to TripleDesCrypto.decryptWithLoginKey only when StringUtils.isBlank is false for it; otherwise the field is left
		// unset.
		if (!StringUtils.isBlank(mutiPlayData)) {
			vi.setMutiPlayUrl(TripleDesCrypto.decryptWithLoginKey(mutiPlayData));
		}
		vi.setLiveChannelType(StreamType.fromValue(j.optInt("LiveChannelType")));

		// Read without a default, so a missing ChannelType gives 0 and lands in the default
		// branch; the result is LIVE either way, as in the detail request, where the default is 2.
		int type = j.optInt("ChannelType");
		switch (type) {
		case 2:
			vi.setType(ProgramKind.LIVE);
			break;
		case 1:
			vi.setType(ProgramKind.VIRTUAL_LIVE);
			break;
		case 3:
			vi.setType(ProgramKind.COD);
			break;
		default:
			vi.setType(ProgramKind.LIVE);
			break;
		}
		return vi;
	}

	/**
	 * An instance method, unlike the detail builders, because it reads the request's group for the
	 * free flag.
	 */
	protected VedioDetailInfo buildVod(JSONObject j) {
		if (j == null) {
			return null;
		}
		VedioDetailInfo vi = new VedioDetailInfo();
		vi.setForcedWatermark(j.optBoolean("IsForcedWatermark"));
		vi.setId(StringUtils.nullIfLiteralNull(j.optString("ContentID")));
		vi.setName(StringUtils.nullIfLiteralNull(j.optString("Name")));
		vi.setRating(j.optInt("Rating"));
		vi.setDesc(StringUtils.nullIfLiteralNull(j.optString("Desc")));
		vi.setLength(j.optInt("Length"));
		vi.setImageUrl(StringUtils.nullIfLiteralNull(j.optString("ImageURI")));
		vi.setPassAuth(j.optInt("IsParentalControl") == 1);
		vi.setEncryption(j.optInt("IsEncryption") == 1);
		// A missing VideoType reads as 0 and is handled like 2; the LINK_VOD branch sets no free
		// flag.
		int type = j.optInt("VideoType");
		switch (type) {
		case 1:
			vi.setType(ProgramKind.LINK_VOD);
			break;
		case 2:
		case 0:
			vi.setType(ProgramKind.VOD);
            // When the group has channel-on-demand info, its free flag replaces IsFree for every
            // plain video in the group; otherwise each video's own IsFree == 1 decides.
            if (group != null && group.getChannelOnDemandInfo() != null) {
				// 是否收费由频道包控制
				vi.setFree(group.getChannelOnDemandInfo().isFree());
			}else{
				// 是否免费由视频本身控制
				vi.setFree(j.optInt("IsFree") == 1);
			}

			break;
		default:
			vi.setType(ProgramKind.VOD);
			vi.setFree(j.optInt("IsFree") == 1);
			break;
		}
		return vi;
	}

	@Override
	public String setPath() {
		return "ContentList";
	}
}
