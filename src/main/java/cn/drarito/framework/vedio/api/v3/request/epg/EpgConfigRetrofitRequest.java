/*
 * Requests the operator configuration from the EPG domain and copies the reply into the shared
 * string map given to the constructor, which other code then reads by key. setDomain, setPath and
 * setParm build the call from values already in that map (the EPG domain, user token, node id and
 * check key), so those must be present before the request runs. onSuccess writes the results back
 * into the same map. A non-zero ResultCode or a missing LoginResp reports failure and writes
 * nothing. Otherwise it stores the LoginResp fields and then, when ParaList is present, its
 * settings, the server time offset and the smart service list, before reporting success.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.time.ServerTime;
import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.SmartService;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 获取运营配置请求
 */
public class EpgConfigRetrofitRequest extends AbsEpgRetrofitRequest{
	
	/**
	 * Holds the caller's map itself rather than a copy, so every put in onSuccess is visible to
	 * whoever passed it in, and setDomain and setParm read its current contents.
	 */
	public Map<String,String> ctx = null;	

	public EpgConfigRetrofitRequest(Map<String,String> context) {
		this.ctx = context;
	}

	@Override
	public void onSuccess(JSONObject jsonObject) {
        // fastjson's getIntValue yields 0 when ResultCode is absent, so a reply without it counts
        // as success and goes on to the LoginResp check.
        int ResultCode = jsonObject.getIntValue("ResultCode");
        if(ResultCode != 0)
        {
            // The numeric code becomes the exception message so the callback can tell failures
            // apart; e.g. ResultCode 5 gives the message "5".
            IllegalAccessException exception = new IllegalAccessException(String.valueOf(ResultCode));
            this.getCallback().failure(this,exception);
            return;
        }
        JSONObject resp = jsonObject.getJSONObject("LoginResp");
        if(resp == null)
        {
            // Without LoginResp there is nothing to store; the message names the missing node, and
            // the map is untouched because no put has happened yet.
            this.getCallback().failure(this, new IllegalAccessException("LoginResp"));
            return;
        }
        // String fields are stored after nullIfLiteralNull, and a field missing from the reply
        // still gets a put, so any earlier value under that map key is replaced.
        ctx.put("cn.drarito.api.config.parm.ROOT_VOD_ID", StringUtils.nullIfLiteralNull(resp.getString("VODCatalogID")));
        ctx.put("cn.drarito.api.config.parm.ROOT_LIVE_ID", StringUtils.nullIfLiteralNull(resp.getString("LiveCatalogID")));
        ctx.put("cn.drarito.api.config.parm.LOVE_CHANNEL_ID", StringUtils.nullIfLiteralNull(resp.getString("LoveChannel")));
        ctx.put("cn.drarito.api.config.parm.HOT_CATALOG_ID", StringUtils.nullIfLiteralNull(resp.getString("HotCatalogID")));
        ctx.put("cn.drarito.api.config.parm.HOME_CATALOG_GROUP_ID", StringUtils.nullIfLiteralNull(resp.getString("HomeCatalogID")));
        ctx.put("cn.drarito.api.config.parm.SERVICE_PHONE", StringUtils.nullIfLiteralNull(resp.getString("ServicePhone")));
        ctx.put("cn.drarito.api.config.parm.STARTUP_CHANNEL", StringUtils.nullIfLiteralNull(resp.getString("StartupChannel")));
        ctx.put("cn.drarito.api.config.parm.STARTUP_SWITCH", StringUtils.nullIfLiteralNull(resp.getString("StartupSwitch")));
        ctx.put("cn.drarito.api.config.parm.CDN_MODEL", StringUtils.nullIfLiteralNull(resp.getString("CDNMode")));
        ctx.put("cn.drarito.api.config.parm.CDN_TEST_PERIOD", StringUtils.nullIfLiteralNull(resp.getString("CDNPeriod")));
        ctx.put("cn.drarito.api.config.parm.CDN_SAMPLE_URL",StringUtils.nullIfLiteralNull(resp.getString("CDNSamplePath")));
        ctx.put("cn.drarito.api.config.parm.PACKAGE_COUNTDOWN_DAYS",StringUtils.nullIfLiteralNull(resp.getString("PackageCountdownDays")));
        ctx.put("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION",StringUtils.nullIfLiteralNull(resp.getString("PackageTipsCondition")));
        ctx.put("cn.drarito.api.config.parm.LICENSE_URL", StringUtils.nullIfLiteralNull(resp.getString("LicenseUrl")));
        // toIntOrDefault supplies the second argument as the fallback, so the stored strings are
        // always numeric: an absent FingerprintDuration is stored as "2" and an absent
        // FingerprintInterval as "10".
        int playTimeoutSeconds = StringUtils.toIntOrDefault(resp.getString("FingerprintDuration"), 2);
        int flagAdInterval = StringUtils.toIntOrDefault(resp.getString("FingerprintInterval"), 10);
        ctx.put("cn.drarito.api.config.parm.FINGERPRINT_DURATION", String.valueOf(playTimeoutSeconds));
        ctx.put("cn.drarito.api.config.parm.FINGERPRINT_INTERVAL", String.valueOf(flagAdInterval));
        ctx.put("cn.drarito.api.config.parm.COMMUNITY_DESKTOP", StringUtils.nullIfLiteralNull(resp.getString("CommunityDesktop")));
        ctx.put("cn.drarito.api.config.parm.KEY_SERVICES", StringUtils.nullIfLiteralNull(resp.getString("KeyServices")));
        ctx.put("cn.drarito.api.config.parm.LAUNCHER_RESIDENCE_TIME", StringUtils.nullIfLiteralNull(resp.getString("LauncherResidenceTime")));
        ctx.put("cn.drarito.api.config.parm.SKIN_TYPE", StringUtils.nullIfLiteralNull(resp.getString("SkinType")));
        // Logo, SelfDomain and RegisterUrl differ from the fields around them: they are written
        // only when non-blank, so a blank reply keeps whatever the map already held under those
        // keys.
        String logUrl = StringUtils.nullIfLiteralNull(resp.getString("Logo"));
        if(!StringUtils.isBlank(logUrl))
        {
            ctx.put("cn.drarito.api.config.parm.LOGO_URL", logUrl);
        }
        String selfDomain = StringUtils.nullIfLiteralNull(resp.getString("SelfDomain"));
        if(!StringUtils.isBlank(selfDomain))
        {
            ctx.put("cn.drarito.api.config.domain.SELF", selfDomain);
        }
        String registerUrl = StringUtils.nullIfLiteralNull(resp.getString("RegisterUrl"));
        if(!StringUtils.isBlank(registerUrl))
        {
            ctx.put("cn.drarito.api.config.domain.REGISTER", registerUrl);
        }
        // From here on, several fields are stored straight from getString without
        // nullIfLiteralNull, so their raw text, or null when absent, goes into the map.
        ctx.put("cn.drarito.api.config.domain.ORDER", resp.getString("Order"));
        ctx.put("cn.drarito.api.config.domain.SMART_COMMUNITY_URL", resp.getString("SmartCommunityUrl"));   //获取运营配置的服务器上返回智慧社区地址

        //组播超时时间+组播丢包率
        int MulticastLengthOfOvertime = StringUtils.toIntOrDefault(resp.getString("MulticastLengthOfOvertime"), 3000);
        ctx.put("cn.drarito.api.config.parm.MULTICAST_OVERTIME", String.valueOf(MulticastLengthOfOvertime));    //组播超时时间
        int MulticastLossRate = StringUtils.toIntOrDefault(resp.getString("MulticastLossRate"), 1);
        ctx.put("cn.drarito.api.config.parm.MULTICAST_LOSS_RATE", String.valueOf(MulticastLossRate));  //组播丢包率

        //mqtt
        ctx.put("cn.drarito.api.config.parm.MQTT_HOST_URL", resp.getString("MQTT_HOST_URL"));
        ctx.put("cn.drarito.api.config.parm.MQTT_USERNAME", resp.getString("MQTT_USERNAME"));
        ctx.put("cn.drarito.api.config.parm.MQTT_PWD", resp.getString("MQTT_PWD"));
        ctx.put("cn.drarito.api.config.parm.MQTT_SUBJECT", resp.getString("MQTT_SUBJECT"));

        // getIntValue turns an absent VODLevel into "0" rather than null.
        ctx.put("cn.drarito.api.config.parm.VOD_LEVEL", String.valueOf(resp.getIntValue("VODLevel")));    //点播的等级

        int systimeInterval = StringUtils.toIntOrDefault(resp.getString("Systime"), 30);    //同步系统时间的间隔，默认30
        ctx.put("cn.drarito.api.config.parm.SYS_TIME", String.valueOf(systimeInterval));

        // Both switches are stored as numbers and default to "0" when the reply omits them.
        ctx.put("cn.drarito.api.config.parm.REMOTE_CONTROL_BY_USER_NAME", String.valueOf(StringUtils.toIntOrDefault(resp.getString("RemoteControlByUserName"), 0)));
        ctx.put("cn.drarito.api.config.parm.RATYPE", String.valueOf(StringUtils.toIntOrDefault(resp.getString("Ratype"), 0)));
        //local cache
        if (LocalCache.getInstance() != null) {
            // The HTTP timeout goes to LocalCache as well as the map, but only when a LocalCache
            // instance already exists; otherwise only the map receives it.
            Log.i("itvapp", "local cache put http time out " + resp.getString("HttpTimeout"));
            LocalCache.getInstance().put("cn.drarito.api.config.parm.HTTP_TIME_OUT", resp.getString("HttpTimeout"));
        }
        ctx.put("cn.drarito.api.config.parm.HTTP_TIME_OUT", resp.getString("HttpTimeout"));
        ctx.put("cn.drarito.api.config.parm.OFFLINE_AVAILABLE_TIME", resp.getString("OfflineAvailableTime"));
        ctx.put("cn.drarito.api.config.parm.OFFLINE_PLAY_AVAILABLE_TIME", resp.getString("OfflinePlayAvailableTime"));
        ctx.put("cn.drarito.api.config.parm.LOGIN_RANDOM_MAX_SEED", resp.getString("LoginRandomMaxSeed"));
        // Missing day counts are stored as "0" through getIntValue.
        ctx.put("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", String.valueOf(resp.getIntValue("ScheduleBeforeDaysCount")));
        ctx.put("cn.drarito.api.config.parm.SCHEDULE_AFTER_DAYSCOUNT", String.valueOf(resp.getIntValue("ScheduleAfterDaysCount")));
        //weShare
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_LOGO", resp.getString("WeShare_Logo"));
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_TITLE", resp.getString("WeShare_Title"));
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_DESC", resp.getString("WeShare_Desc"));
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_URL", resp.getString("WeShare_Url"));

        ctx.put("cn.drarito.api.config.parm.SINGLE_PIONT_ORDER", resp.getString("SinglePiontOrder"));
        ctx.put("cn.drarito.api.config.parm.MULTI_AUTO_HLS", String.valueOf(resp.getIntValue("MultiAutoHls")));
        ctx.put("cn.drarito.api.config.parm.SINGLE_ORDER_URL",resp.getString("SingleOrderUrl"));
        ctx.put("cn.drarito.api.config.parm.PACKAGE_ORDER_URL",resp.getString("PackageOrderUrl"));
        // An absent or non-positive MenuFloatSurvivalTime is replaced by 8; e.g. -3 stores "8"
        // while 15 stores "15".
        int menuFloatSurvivalTime = resp.getIntValue("MenuFloatSurvivalTime");
        if(menuFloatSurvivalTime <= 0){
            menuFloatSurvivalTime = 8;
        }
        ctx.put("cn.drarito.api.config.parm.MENU_FLOAT_SURVIVAL_TIME", String.valueOf(menuFloatSurvivalTime));
        ctx.put("cn.drarito.api.config.parm.ORD_ADDR_OPEN_TYPE",String.valueOf(resp.getIntValue("OrdAddrOpenType")));
        ctx.put("cn.drarito.api.config.parm.SCAN_BARCODE_IS_SHOW",String.valueOf(resp.getIntValue("ScanBarcodeIsShow")));
        ctx.put("cn.drarito.api.config.parm.PUBLIC_DOMAIN",resp.getString("PublicDomain"));
        //社区
        ctx.put("cn.drarito.api.config.domain.COMMUNITY",resp.getString("CommunityUrl"));
        //remote control mqtt switch
        ctx.put("cn.drarito.api.config.parm.REMOTE_CONTROL_FOR_MQTT", resp.getString("RemoteControlForMqtt"));
        //是否支持用户修改登录密码
        ctx.put("cn.drarito.api.config.parm.DISPLAY_CHANGE_PASSWORD", resp.getString("ChangePassword"));
        ctx.put("cn.drarito.api.config.parm.VOD_ENTRY", resp.getString("VodEntry"));
        ctx.put("cn.drarito.api.config.param.HOME_URL", resp.getString("HomeUrl"));

        // ParaList is optional. When it is absent, success is reported here, and the ParaList
        // keys, the offline switch, the server time offset and the smart service list keep what
        // they held before.
        JSONObject paraListMap = resp.getJSONObject("ParaList");
        if(paraListMap == null)
        {
            this.getCallback().success(this);
            return;
        }

        //缓冲提示状态
        ctx.put("cn.drarito.api.config.parm.NOTIPSBUFFER",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("NoTipsBuffer"),2)));
        //静态内容缓存
        ctx.put("cn.drarito.api.config.parm.CONTENTLISTCACHE",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("ContentListCache"),86400)));
        //动态内容缓存
        ctx.put("cn.drarito.api.config.parm.SCHEDULECACHE",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("ScheduleCache"),28800)));
        //EPG校准
        ctx.put("cn.drarito.api.config.parm.CHANNELDELAY",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("ChannelDelay"),120)));
        //僵尸时间
        ctx.put("cn.drarito.api.config.parm.ZOMBIESTARTTIME",StringUtils.nullIfLiteralNull(paraListMap.getString("ZombieStartTime")));

        ctx.put("cn.drarito.api.config.parm.ZOMBIEENDTIME",StringUtils.nullIfLiteralNull(paraListMap.getString("ZombieEndTime")));

        // Each ParaList number falls back to the value shown; e.g. an absent ContinuousPlayTime
        // stores "72000".
        ctx.put("cn.drarito.api.config.parm.CONTINUOUSPLAYTIME",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("ContinuousPlayTime"),72000)));
        ctx.put("cn.drarito.api.config.parm.COUNTDOWNTIME",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("CountdownTime"),30)));
        ctx.put("cn.drarito.api.config.parm.STARTPLAYBUFFER",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("StartPlayBuffer"),400)));
        ctx.put("cn.drarito.api.config.parm.AFTERPLAYINGBUFFER",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("AfterPlayingBuffer"),1024)));
        ctx.put("cn.drarito.api.config.parm.HEARTINTERVAL",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("HeartInterval"),1800)));
        ctx.put("cn.drarito.api.config.parm.PLAYTALKINTERVAL",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("PlayTalkInterval"),1800)));
        ctx.put("cn.drarito.api.config.parm.MAXDOWNLOADSPEED",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("MaxSpeed"),3000)));

        // The newer heart and play-talk intervals go under separate _30 keys beside the older
        // ones, each with its own 1800 fallback.
        ctx.put("cn.drarito.api.config.parm.HEARTINTERVAL_30",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("NewHeartInterval"),1800)));
        ctx.put("cn.drarito.api.config.parm.PLAYTALKINTERVAL_30",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("NewPlayTalkInterval"),1800)));
        // NoOperationTime and MulStartPlayBuffer use getIntValue, so when they are absent "0" is
        // stored rather than a fallback.
        ctx.put("cn.drarito.api.config.parm.NO_OPERATION_TIME",String.valueOf(paraListMap.getIntValue("NoOperationTime")));

        //点播起播缓冲
        ctx.put("cn.drarito.api.config.parm.MUL_START_PLAY_BUFFER",String.valueOf(paraListMap.getIntValue("MulStartPlayBuffer")));

        //local cache
        int offlineflag = StringUtils.toIntOrDefault(paraListMap.getString("offlineflag"), 0);
        Log.i("itvapp", "local cache set offline switch" + (offlineflag != 0));
        // Any non-zero offlineflag turns the LocalCache offline switch on, and the number itself
        // is also kept in the map; a flag that is absent or yields 0 turns it off.
        LocalCache.setOfflineSwitch(offlineflag != 0);
        ctx.put("cn.drarito.api.config.parm.OFFLINE_FLAG", String.valueOf(offlineflag));
        //直播离线看回看数
        ctx.put("cn.drarito.api.config.parm.OFFLINE_TIMES",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("offlinetimes"),0)));
        //获取回看和预览节目单天数，默认为3
        ctx.put("cn.drarito.api.config.parm.SCHEDULE_DAYS_COUNT",String.valueOf(StringUtils.toIntOrDefault(paraListMap.getString("ScheduleDaysCount"),3)));

        //服务器时间差
        int timeDiff = paraListMap.getIntValue("ServerTime");
        // Only a positive ServerTime updates the offset; 0, absent or negative values leave the
        // previous offset in place.
        if (timeDiff > 0) {
            ServerTime.setOffset(timeDiff);
        }

        //smart service
        ItvContext.smartServices.clear();
        // The shared smart service list was cleared first, so it holds only this reply's entries.
        // If parsing throws, the entries added before the error stay, the trace is printed, and
        // success is still reported.
        try {
            // SmartService arrives as a JSON string inside LoginResp and is parsed separately; a
            // null result leaves the list empty.
            JSONArray smartServices = JSON.parseArray(resp.getString("SmartService"));
            if (smartServices != null) {
                for (int i = 0; i < smartServices.size(); i++) {
                    SmartService service = new SmartService();
                    // Each element is cast to JSONObject; a non-object element throws, which ends
                    // the loop through the catch below.
                    service.setImageUrl(((JSONObject) smartServices.get(i)).getString("ImageUrl"));
                    service.setServiceName(((JSONObject) smartServices.get(i)).getString("ServiceName"));
                    service.setServiceUrl(((JSONObject) smartServices.get(i)).getString("ServiceUrl"));
                    service.setIsLogin(((JSONObject) smartServices.get(i)).getString("IsLogin"));
                    ItvContext.smartServices.add(service);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.getCallback().success(this);
	}

	@Override
	public String setDomain() {
		// The EPG domain must already be in the map, because this request only reads it.
		return ctx.get("cn.drarito.api.config.domain.EPG");
	}

	@Override
	public String setPath() {
		return "Config";
	}
	
	@Override
	public Map<String, String> setParm() {
		// Builds on the base class parameters and adds the user, node and check key values taken
		// from the shared map.
		final Map<String, String> parm = super.setParm();
		
		String userToken = ctx.get("cn.drarito.api.config.auth.USER_TOKEN");
		
		// A blank or missing user token is sent as u=ANONYMOUS, so the request can go out without
		// a token.
		parm.put("u", StringUtils.isBlank(userToken) ? "ANONYMOUS" : userToken);
		
		String nodeId = ctx.get("cn.drarito.api.config.parm.NODE_ID");
		
		// oid and checkkey are added only when non-blank, so the server sees them as absent rather
		// than empty.
		if(!StringUtils.isBlank(nodeId)){
			parm.put("oid", nodeId);
		}
		
		String checkKey = ctx.get("cn.drarito.api.config.auth.CHECK_KEY");
		
		if (!StringUtils.isBlank(checkKey)){
			parm.put("checkkey", checkKey);
		}
		
		return parm;
	}

}
