/*
 * Loads the EPG login configuration from the "Config" path and writes it into the shared string
 * map given to the constructor. The same map supplies the request's domain and its u, oid and
 * checkkey parameters, so callers read the results from that map once the success callback fires.
 * onSuccess fails when ResultCode is nonzero or LoginResp is absent. Otherwise it copies LoginResp
 * fields under config keys. Only when LoginResp has ParaList does it also copy tuning values and
 * update LocalCache's offline switch, the ServerTime offset and the static
 * ItvContext.smartServices list.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.time.ServerTime;
import app.adverts.net.StringUtils;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.SmartService;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpgConfigRequest extends AbsEpgRequest {

	/**
	 * Shared with the caller and changed in place. It must be non-null, since setDomain, setParm
	 * and onSuccess all dereference it.
	 */
	private Map<String, String> ctx=null;
	
	public EpgConfigRequest(Map<String, String> ctx) {
		super();
		this.ctx=ctx;
	}

	@Override
	public String setDomain() {
		// The domain is looked up again on each call, so a change to ctx before this runs takes
		// effect.
		return ctx.get("cn.drarito.api.config.domain.EPG");
	}
	
	@Override
	public Map<String, String> setParm() {
		Map<String, String> map=super.setParm();
		// The token, node id and check key are read from ctx when setParm runs, so they must be
		// set in the map before then.
		String user=ctx.get("cn.drarito.api.config.auth.USER_TOKEN");
		// A token that StringUtils.isBlank rejects is sent as "ANONYMOUS". oid and checkkey are left out entirely
		// rather than sent empty.
		map.put("u", StringUtils.isBlank(user)?"ANONYMOUS":user);
		String oid=ctx.get("cn.drarito.api.config.parm.NODE_ID");
		if(!StringUtils.isBlank(oid)){
			map.put("oid", oid);
		}
		String check=ctx.get("cn.drarito.api.config.auth.CHECK_KEY");
		if(!StringUtils.isBlank(check)){
			map.put("checkkey",check);
		}
		return map;
	}

	@Override
	public void onSuccess(JSONObject response) {
		int resultCode = response.optInt("ResultCode");
		// A ResultCode failure carries the code as the exception message, so 5 becomes
		// IllegalAccessException("5"). A missing ResultCode reads as 0 and passes.
		if(resultCode!=0){
			getCallback().failure(this,new IllegalAccessException(String.valueOf(resultCode)));
			return ;
		}
		JSONObject respObj=response.optJSONObject("LoginResp");
		// A missing LoginResp fails with the message "LoginResp" and leaves ctx unchanged, since
		// every write comes after this check.
		if( respObj == null){
			getCallback().failure(this,new IllegalAccessException("LoginResp"));
			return ;
		}
		
		// These keys are written on every successful reply. A missing field arrives as "" from
		// optString before it goes through StringUtils.nullIfLiteralNull.
		ctx.put("cn.drarito.api.config.parm.ROOT_VOD_ID",StringUtils.nullIfLiteralNull(respObj.optString("VODCatalogID")));
		ctx.put("cn.drarito.api.config.parm.ROOT_LIVE_ID",StringUtils.nullIfLiteralNull(respObj.optString("LiveCatalogID")));
		ctx.put("cn.drarito.api.config.parm.LOVE_CHANNEL_ID",StringUtils.nullIfLiteralNull(respObj.optString("LoveChannel")));
		ctx.put("cn.drarito.api.config.parm.HOT_CATALOG_ID",StringUtils.nullIfLiteralNull(respObj.optString("HotCatalogID")));
		ctx.put("cn.drarito.api.config.parm.HOME_CATALOG_GROUP_ID",StringUtils.nullIfLiteralNull(respObj.optString("HomeCatalogID")));
		ctx.put("cn.drarito.api.config.parm.SERVICE_PHONE",StringUtils.nullIfLiteralNull(respObj.optString("ServicePhone")));
		ctx.put("cn.drarito.api.config.parm.STARTUP_CHANNEL",StringUtils.nullIfLiteralNull(respObj.optString("StartupChannel")));
		ctx.put("cn.drarito.api.config.parm.STARTUP_SWITCH",StringUtils.nullIfLiteralNull(respObj.optString("StartupSwitch")));
		ctx.put("cn.drarito.api.config.parm.CDN_MODEL", StringUtils.nullIfLiteralNull(respObj.optString("CDNMode")));
		ctx.put("cn.drarito.api.config.parm.CDN_TEST_PERIOD",  StringUtils.nullIfLiteralNull(respObj.optString("CDNPeriod")));
		ctx.put("cn.drarito.api.config.parm.CDN_SAMPLE_URL", StringUtils.nullIfLiteralNull(respObj.optString("CDNSamplePath")));
		ctx.put("cn.drarito.api.config.parm.PACKAGE_COUNTDOWN_DAYS", StringUtils.nullIfLiteralNull(respObj.optString("PackageCountdownDays")));
		ctx.put("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", StringUtils.nullIfLiteralNull(respObj.optString("PackageTipsCondition")));
		ctx.put("cn.drarito.api.config.parm.LICENSE_URL", StringUtils.nullIfLiteralNull(respObj.optString("LicenseUrl")));
		// FingerprintDuration and FingerprintInterval are stored as the decimal text of the int
		// that StringUtils.toIntOrDefault returns, with 2 and 10 as its default arguments. These
		// keys therefore hold numeric text, not the raw reply string.
		ctx.put("cn.drarito.api.config.parm.FINGERPRINT_DURATION", String.valueOf(StringUtils.toIntOrDefault(respObj.optString("FingerprintDuration"),2)));
		ctx.put("cn.drarito.api.config.parm.FINGERPRINT_INTERVAL", String.valueOf(StringUtils.toIntOrDefault(respObj.optString("FingerprintInterval"),10)));
		ctx.put("cn.drarito.api.config.parm.COMMUNITY_DESKTOP", StringUtils.nullIfLiteralNull(respObj.optString("CommunityDesktop")));
		ctx.put("cn.drarito.api.config.parm.KEY_SERVICES", StringUtils.nullIfLiteralNull(respObj.optString("KeyServices")));
		ctx.put("cn.drarito.api.config.parm.LAUNCHER_RESIDENCE_TIME", StringUtils.nullIfLiteralNull(respObj.optString("LauncherResidenceTime")));
		ctx.put("cn.drarito.api.config.parm.SKIN_TYPE", StringUtils.nullIfLiteralNull(respObj.optString("SkinType")));
		
				
		// Logo, self domain and register domain are written only when StringUtils.isBlank returns false. Otherwise
		// any value already in ctx for these keys is kept.
		String logoUrl = StringUtils.nullIfLiteralNull(respObj.optString("Logo"));
		if(!StringUtils.isBlank(logoUrl)){
			ctx.put("cn.drarito.api.config.parm.LOGO_URL",logoUrl);
		}
		String selfDomain = StringUtils.nullIfLiteralNull(respObj.optString("SelfDomain"));
		if(!StringUtils.isBlank(selfDomain)){
			ctx.put("cn.drarito.api.config.domain.SELF",selfDomain);
		}
		String rigsterDomain = StringUtils.nullIfLiteralNull(respObj.optString("RegisterUrl"));
		if(!StringUtils.isBlank(rigsterDomain)){
			ctx.put("cn.drarito.api.config.domain.REGISTER",rigsterDomain);
		}
		// Unlike the entries above, these values are stored without passing through StringUtils.nullIfLiteralNull.
		ctx.put("cn.drarito.api.config.domain.ORDER",respObj.optString("Order"));
		ctx.put("cn.drarito.api.config.domain.SMART_COMMUNITY_URL", respObj.optString("SmartCommunityUrl"));
		// The multicast values go through toIntOrDefault with 3000 and 1 as default arguments. The
		// neighbouring domain and MQTT strings are stored raw and become "" when absent.
		ctx.put("cn.drarito.api.config.parm.MULTICAST_OVERTIME", String.valueOf(StringUtils.toIntOrDefault(respObj.optString("MulticastLengthOfOvertime"),3000)));
		ctx.put("cn.drarito.api.config.parm.MULTICAST_LOSS_RATE", String.valueOf(StringUtils.toIntOrDefault(respObj.optString("MulticastLossRate"),1)));
		ctx.put("cn.drarito.api.config.parm.MQTT_HOST_URL", respObj.optString("MQTT_HOST_URL"));
		ctx.put("cn.drarito.api.config.parm.MQTT_USERNAME", respObj.optString("MQTT_USERNAME"));
		ctx.put("cn.drarito.api.config.parm.MQTT_PWD", respObj.optString("MQTT_PWD"));
		ctx.put("cn.drarito.api.config.parm.MQTT_SUBJECT", respObj.optString("MQTT_SUBJECT"));
		// VODLevel uses optInt's own default, so a missing or non-numeric value stores "2".
		ctx.put("cn.drarito.api.config.parm.VOD_LEVEL",String.valueOf(respObj.optInt("VODLevel", 2)));
		// Systime and RemoteControlByUserName are parsed with toIntOrDefault, with 30 and 0 as
		// default arguments.
		ctx.put("cn.drarito.api.config.parm.SYS_TIME",String.valueOf(StringUtils.toIntOrDefault(respObj.optString("Systime"), 30)));
		ctx.put("cn.drarito.api.config.parm.REMOTE_CONTROL_BY_USER_NAME",String.valueOf(StringUtils.toIntOrDefault(respObj.optString("RemoteControlByUserName"), 0)));

		try {
			// Ratype is stored as given, or as "0" when the field is missing.
			ctx.put("ratype",respObj.optString("Ratype","0"));
		}catch(Exception e){
			e.printStackTrace();
			ctx.put("ratype","0");
		}
		
		// HttpTimeout goes to LocalCache only when LocalCache.getInstance() returns an instance,
		// but it is always written to ctx below. Both receive "" when the field is missing.
		if(LocalCache.getInstance()!=null){
			Log.i("itvapp", "local cache put http time out "+respObj.optString("HttpTimeout"));
			LocalCache.getInstance().put("cn.drarito.api.config.parm.HTTP_TIME_OUT", respObj.optString("HttpTimeout"));
		}
		ctx.put("cn.drarito.api.config.parm.HTTP_TIME_OUT", respObj.optString("HttpTimeout"));
		ctx.put("cn.drarito.api.config.parm.OFFLINE_AVAILABLE_TIME", 		respObj.optString("OfflineAvailableTime"));
		ctx.put("cn.drarito.api.config.parm.OFFLINE_PLAY_AVAILABLE_TIME", 	respObj.optString("OfflinePlayAvailableTime"));
		//随机登录
		ctx.put("cn.drarito.api.config.parm.LOGIN_RANDOM_MAX_SEED",		respObj.optString("LoginRandomMaxSeed"));

		// The schedule day counts default to 3 through optInt when absent.
		ctx.put("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT",	String.valueOf(respObj.optInt("ScheduleBeforeDaysCount", 3)));
		ctx.put("cn.drarito.api.config.parm.SCHEDULE_AFTER_DAYSCOUNT", 	String.valueOf(respObj.optInt("ScheduleAfterDaysCount", 3)));
		// we_share
		ctx.put("cn.drarito.api.config.parm.WE_SHARE_LOGO",				respObj.optString("WeShare_Logo", null));
		// Like the WeShare logo entry above, these use optString with a null fallback, so a
		// missing field stores null instead of the "" that the other raw optString keys store.
		ctx.put("cn.drarito.api.config.parm.WE_SHARE_TITLE",				respObj.optString("WeShare_Title", null));
		ctx.put("cn.drarito.api.config.parm.WE_SHARE_DESC",				respObj.optString("WeShare_Desc", null));
		ctx.put("cn.drarito.api.config.parm.WE_SHARE_URL",					respObj.optString("WeShare_Url", null));
		ctx.put("cn.drarito.api.config.parm.SINGLE_PIONT_ORDER",			respObj.optString("SinglePiontOrder"));
		// MultiAutoHls is stored as its int text, or "0" when absent.
		ctx.put("cn.drarito.api.config.parm.MULTI_AUTO_HLS",				String.valueOf(respObj.optInt("MultiAutoHls", 0)));

		ctx.put("cn.drarito.api.config.parm.SINGLE_ORDER_URL",				respObj.optString("SingleOrderUrl"));
		ctx.put("cn.drarito.api.config.parm.PACKAGE_ORDER_URL",			respObj.optString("PackageOrderUrl"));

		//广播投屏悬浮图标存活时间
		int surVivalTime =respObj.optInt("MenuFloatSurvivalTime",8);
		// Survival time defaults to 8 and is forced back to 8 when it is zero or negative: 0 or -3
		// store "8", while 15 stores "15".
		ctx.put("cn.drarito.api.config.parm.MENU_FLOAT_SURVIVAL_TIME",String.valueOf(surVivalTime<=0?8:surVivalTime));
		// OrdAddrOpenType and ScanBarcodeIsShow default to 0 and 1 respectively when missing.
		int ORAddValue = respObj.optInt("OrdAddrOpenType", 0);
		ctx.put("cn.drarito.api.config.parm.ORD_ADDR_OPEN_TYPE",			String.valueOf(ORAddValue));

		int scanBarcodeIsShow = respObj.optInt("ScanBarcodeIsShow", 1);
		ctx.put("cn.drarito.api.config.parm.SCAN_BARCODE_IS_SHOW",			String.valueOf(scanBarcodeIsShow));

		ctx.put("cn.drarito.api.config.parm.PUBLIC_DOMAIN", 				respObj.optString("PublicDomain"));
		ctx.put("cn.drarito.api.config.domain.COMMUNITY", 			respObj.optString("CommunityUrl"));

		String remoteControlForMqtt = respObj.optString("RemoteControlForMqtt");
		ctx.put("cn.drarito.api.config.parm.REMOTE_CONTROL_FOR_MQTT", 		remoteControlForMqtt);

		// Without ParaList the method reports success and returns here. The ParaList settings, server time and smart
		// services run only when ParaList is present.
		JSONObject extraPara=respObj.optJSONObject("ParaList");
		if( extraPara == null){
			getCallback().success(this);
			return ;
		}
		// Each numeric ParaList entry becomes int text through StringUtils.toIntOrDefault, with
		// the listed number as its default argument, for example 86400 for ContentListCache and
		// 1800 for HeartInterval.
		ctx.put("cn.drarito.api.config.parm.NOTIPSBUFFER", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("NoTipsBuffer"),2)));
		ctx.put("cn.drarito.api.config.parm.CONTENTLISTCACHE", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("ContentListCache"),86400)));
		ctx.put("cn.drarito.api.config.parm.SCHEDULECACHE",String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("ScheduleCache"),28800)));
		ctx.put("cn.drarito.api.config.parm.CHANNELDELAY", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("ChannelDelay"),120)));
		// The zombie start and end times stay as text after StringUtils.nullIfLiteralNull and are
		// not parsed as numbers.
		ctx.put("cn.drarito.api.config.parm.ZOMBIESTARTTIME", StringUtils.nullIfLiteralNull(extraPara.optString("ZombieStartTime")));
		ctx.put("cn.drarito.api.config.parm.ZOMBIEENDTIME", StringUtils.nullIfLiteralNull(extraPara.optString("ZombieEndTime")));
		ctx.put("cn.drarito.api.config.parm.CONTINUOUSPLAYTIME", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("ContinuousPlayTime"),72000)));
		ctx.put("cn.drarito.api.config.parm.COUNTDOWNTIME",String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("CountdownTime"),30)));
		ctx.put("cn.drarito.api.config.parm.STARTPLAYBUFFER", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("StartPlayBuffer"),400)));
		ctx.put("cn.drarito.api.config.parm.AFTERPLAYINGBUFFER", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("AfterPlayingBuffer"),1024)));
		ctx.put("cn.drarito.api.config.parm.HEARTINTERVAL", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("HeartInterval"),1800)));
		ctx.put("cn.drarito.api.config.parm.PLAYTALKINTERVAL", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("PlayTalkInterval"),1800)));
		ctx.put("cn.drarito.api.config.parm.MAXDOWNLOADSPEED", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("MaxSpeed"),3000)));
		// The _30 keys read NewHeartInterval and NewPlayTalkInterval, which are separate from the
		// plain HeartInterval and PlayTalkInterval entries above. Both use 1800 as the default
		// argument.
		ctx.put("cn.drarito.api.config.parm.HEARTINTERVAL_30", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("NewHeartInterval"),1800)));
		ctx.put("cn.drarito.api.config.parm.PLAYTALKINTERVAL_30", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("NewPlayTalkInterval"),1800)));

		//无操作时间
		ctx.put("cn.drarito.api.config.parm.NO_OPERATION_TIME", String.valueOf(extraPara.optInt("NoOperationTime")));
		//直播缓存大小
		ctx.put("cn.drarito.api.config.parm.MUL_START_PLAY_BUFFER", String.valueOf(extraPara.optInt("MulStartPlayBuffer")));

		// offlineflag has 0 as its default argument. Any nonzero value, such as 2, turns
		// LocalCache's offline switch on, while ctx keeps the number itself, "2".
		int offlineFlag = StringUtils.toIntOrDefault(extraPara.optString("offlineflag"), 0);

		Log.i("itvapp", "local cache set offline switch"+(offlineFlag!=0));
		LocalCache.setOfflineSwitch(!(offlineFlag==0));
		ctx.put("cn.drarito.api.config.parm.OFFLINE_FLAG", String.valueOf(offlineFlag));
		ctx.put("cn.drarito.api.config.parm.OFFLINE_TIMES", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("offlinetimes"),0)));

		ctx.put("cn.drarito.api.config.parm.SCHEDULE_DAYS_COUNT", String.valueOf(StringUtils.toIntOrDefault(extraPara.optString("ScheduleDaysCount"),3)));

		//server time
		int serverTime = extraPara.optInt("ServerTime", -1);
		// Only a positive ServerTime changes the ServerTime offset. A missing field reads as -1,
		// and 0 or negative values are ignored, so any earlier offset is kept.
		if(serverTime>0) ServerTime.setOffset(serverTime);

			// The static smartServices list is emptied before parsing, so it ends up holding only
			// this reply's entries, or only those added before an exception stops the loop.
			ItvContext.smartServices.clear();

		try {
			// SmartService is read from LoginResp, not ParaList, yet this runs only when ParaList
			// exists. An absent field gives "", and new JSONArray("") throws; the catch absorbs
			// this and the list stays empty.
			JSONArray array = new JSONArray(respObj.optString("SmartService"));
			for (int i=0; i<array.length(); i++){
				SmartService smartService = new SmartService();
				smartService.setImageUrl(array.getJSONObject(i).optString("ImageUrl"));
				smartService.setServiceName(array.getJSONObject(i).optString("ServiceName"));
				smartService.setServiceUrl(array.getJSONObject(i).optString("ServiceUrl"));
				smartService.setIsLogin(array.getJSONObject(i).optString("IsLogin"));
				ItvContext.smartServices.add(smartService);
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		// Success is reported even if smart-service parsing failed, since the exception is only
		// printed.
		getCallback().success(this);

	}

	@Override
	public String setPath() {
		return "Config";
	}

}
