package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.itv.core.types.StreamType;
import app.itv.core.types.ProgramKind;
import app.error.PlayException;
import lib.framework.core.base.AppConfig;
import app.adverts.net.StringUtils;
import app.crypto.TripleDesCrypto;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import d.a.a.b_2;
import d.a.a.e_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 取得所有的频道
 */
public class AllChannelRetrofitRequest extends AbsEpgRetrofitRequest {

	public Random random = new Random();
	public List<VedioDetailInfo> list = new ArrayList<VedioDetailInfo>();

	@Override
	public String setPath() {
		return "AllChannelList";
	}
	
	@Override
	public Map<String, String> setParm() {
		// Adds a fresh random value under "random" so that repeated requests differ in their
		// query.
		super.setParm().put("random", String.valueOf(random.nextInt()));
		return super.setParm();
	}
	
	@Override
	public void onSuccess(e_2 json) {
		
		// A nonzero ResultCode fails with PlayException 651 carrying the server code. Nothing is
		// parsed.
		int retCode = json.L0("ResultCode");
		if(retCode != 0) {
			PlayException ex = PlayException.createException(651, getErrorHeader(), retCode);
			getCallback().failure(this, ex);
			return;
		}
		
		if (AppConfig.isDebug()) {
			Log.d(AllChannelRetrofitRequest.class.getSimpleName(), "===AllChannelSuccess===" + json);
		}
		
		// A missing ChannelList still reports success. The list is only appended to, so reusing
		// the request accumulates channels.
		b_2 array = json.N0("ChannelList");
		if (array != null) {
			int size = array.size();
			for (int i = 0; i < size; i++) {
				e_2 obj = array.U0(i);
				VedioDetailInfo info = new VedioDetailInfo();
				// A field whose value is the literal "null" is stored as null.
				info.setId(StringUtils.nullIfLiteralNull(obj.V0("ContentID")));
				info.setCodID(StringUtils.nullIfLiteralNull(obj.V0("CatalogID")));
				info.setName(StringUtils.nullIfLiteralNull(obj.V0("Name")));
				info.setNumber(StringUtils.nullIfLiteralNull(obj.V0("ChannelNumber")));
				info.setImageUrl(StringUtils.nullIfLiteralNull(obj.V0("LogoURI")));
				info.setDesc(StringUtils.nullIfLiteralNull(obj.V0("Desc")));
				// Integer flags are true only when exactly 1.
				info.setPassAuth(obj.L0("IsParentalControl") == 1 ? true : false);
				info.setFingerprint(obj.L0("IsFingerprint") == 1 ? true : false);
				info.setVolumeOffset(obj.L0("VolumeOffset"));
				info.setFree(obj.L0("IsFree") == 1 ? true : false);
				
				// The play URL arrives encrypted and is decrypted with the login key. A blank
				// value leaves it unset.
				String playUrl = obj.V0("MultiPlayUrl");
				if (!StringUtils.isBlank(playUrl)) {
					info.setMutiPlayUrl(TripleDesCrypto.decryptWithLoginKey(playUrl));
				}
				info.setHlsPlayDrm(obj.L0("HlsPlayDrm") == 1 ? true : false);
				info.setMultPlayDrm(obj.L0("MultPlayDrm") == 1 ? true : false);
				info.setLiveChannelType(StreamType.fromValue(obj.L0("LiveChannelType")));
				
				// ChannelType 1, 2 and 3 map to VIRTUAL_LIVE, LIVE and COD. Any other value keeps
				// the channel with a null type.
				int type = obj.L0("ChannelType");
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
