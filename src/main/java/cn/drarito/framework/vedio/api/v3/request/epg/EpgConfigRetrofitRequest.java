package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import app.time.ServerTime;
import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.SmartService;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;

import d.a.a.a_2;
import d.a.a.b_2;
import d.a.a.e_2;

import java.util.Map;

/**
 * 获取运营配置请求
 */
public class EpgConfigRetrofitRequest extends AbsEpgRetrofitRequest{
	
	/**
	 * The caller's map is kept by reference, so every write in onSuccess is visible to whoever
	 * holds it. The same map also supplies the domain and auth values for building this request.
	 */
	public Map<String,String> ctx = null;	

	public EpgConfigRetrofitRequest(Map<String,String> context) {
		this.ctx = context;
	}

	@Override
	public void onSuccess(e_2 jsonObject) {
        // A non-zero ResultCode is reported as an IllegalAccessException whose message is the
        // code. For example, 3 gives the message "3". No config key is written in that case.
        int ResultCode = jsonObject.L0("ResultCode");
        if(ResultCode != 0)
        {
            IllegalAccessException exception = new IllegalAccessException(String.valueOf(ResultCode));
            this.getCallback().failure(this,exception);
            return;
        }
        e_2 resp = jsonObject.O0("LoginResp");
        if(resp == null)
        {
            return;
        }
        ctx.put("cn.drarito.api.config.parm.ROOT_VOD_ID", StringUtils.nullIfLiteralNull(resp.V0("VODCatalogID")));
        ctx.put("cn.drarito.api.config.parm.ROOT_LIVE_ID", StringUtils.nullIfLiteralNull(resp.V0("LiveCatalogID")));
        ctx.put("cn.drarito.api.config.parm.LOVE_CHANNEL_ID", StringUtils.nullIfLiteralNull(resp.V0("LoveChannel")));
        ctx.put("cn.drarito.api.config.parm.HOT_CATALOG_ID", StringUtils.nullIfLiteralNull(resp.V0("HotCatalogID")));
        ctx.put("cn.drarito.api.config.parm.HOME_CATALOG_GROUP_ID", StringUtils.nullIfLiteralNull(resp.V0("HomeCatalogID")));
        ctx.put("cn.drarito.api.config.parm.SERVICE_PHONE", StringUtils.nullIfLiteralNull(resp.V0("ServicePhone")));
        ctx.put("cn.drarito.api.config.parm.STARTUP_CHANNEL", StringUtils.nullIfLiteralNull(resp.V0("StartupChannel")));
        ctx.put("cn.drarito.api.config.parm.STARTUP_SWITCH", StringUtils.nullIfLiteralNull(resp.V0("StartupSwitch")));
        ctx.put("cn.drarito.api.config.parm.CDN_MODEL", StringUtils.nullIfLiteralNull(resp.V0("CDNMode")));
        ctx.put("cn.drarito.api.config.parm.CDN_TEST_PERIOD", StringUtils.nullIfLiteralNull(resp.V0("CDNPeriod")));
        ctx.put("cn.drarito.api.config.parm.CDN_SAMPLE_URL",StringUtils.nullIfLiteralNull(resp.V0("CDNSamplePath")));
        ctx.put("cn.drarito.api.config.parm.PACKAGE_COUNTDOWN_DAYS",StringUtils.nullIfLiteralNull(resp.V0("PackageCountdownDays")));
        ctx.put("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION",StringUtils.nullIfLiteralNull(resp.V0("PackageTipsCondition")));
        ctx.put("cn.drarito.api.config.parm.LICENSE_URL", StringUtils.nullIfLiteralNull(resp.V0("LicenseUrl")));
        // Because toIntOrDefault yields an int, these two keys always hold an integer string,
        // falling back to "2" and "10". The raw string fields above carry no such guarantee.
        int playTimeoutSeconds = StringUtils.toIntOrDefault(resp.V0("FingerprintDuration"), 2);
        int flagAdInterval = StringUtils.toIntOrDefault(resp.V0("FingerprintInterval"), 10);
        ctx.put("cn.drarito.api.config.parm.FINGERPRINT_DURATION", String.valueOf(playTimeoutSeconds));
        ctx.put("cn.drarito.api.config.parm.FINGERPRINT_INTERVAL", String.valueOf(flagAdInterval));
        ctx.put("cn.drarito.api.config.parm.COMMUNITY_DESKTOP", StringUtils.nullIfLiteralNull(resp.V0("CommunityDesktop")));
        ctx.put("cn.drarito.api.config.parm.KEY_SERVICES", StringUtils.nullIfLiteralNull(resp.V0("KeyServices")));
        ctx.put("cn.drarito.api.config.parm.LAUNCHER_RESIDENCE_TIME", StringUtils.nullIfLiteralNull(resp.V0("LauncherResidenceTime")));
        ctx.put("cn.drarito.api.config.parm.SKIN_TYPE", StringUtils.nullIfLiteralNull(resp.V0("SkinType")));
        // Logo, SelfDomain and RegisterUrl are written only when non-blank. A blank value
        // therefore leaves any earlier entry, such as a preset domain, in place.
        String logUrl = StringUtils.nullIfLiteralNull(resp.V0("Logo"));
        if(!StringUtils.isBlank(logUrl))
        {
            ctx.put("cn.drarito.api.config.parm.LOGO_URL", logUrl);
        }
        String selfDomain = StringUtils.nullIfLiteralNull(resp.V0("SelfDomain"));
        if(!StringUtils.isBlank(selfDomain))
        {
            ctx.put("cn.drarito.api.config.domain.SELF", selfDomain);
        }
        String registerUrl = StringUtils.nullIfLiteralNull(resp.V0("RegisterUrl"));
        if(!StringUtils.isBlank(registerUrl))
        {
            ctx.put("cn.drarito.api.config.domain.REGISTER", registerUrl);
        }
        // From here on, several fields are stored as returned, without the literal-null mapping
        // used above.
        ctx.put("cn.drarito.api.config.domain.ORDER", resp.V0("Order"));
        ctx.put("cn.drarito.api.config.domain.SMART_COMMUNITY_URL", resp.V0("SmartCommunityUrl"));   //获取运营配置的服务器上返回智慧社区地址

        //组播超时时间+组播丢包率
        int MulticastLengthOfOvertime = StringUtils.toIntOrDefault(resp.V0("MulticastLengthOfOvertime"), 3000);
        ctx.put("cn.drarito.api.config.parm.MULTICAST_OVERTIME", String.valueOf(MulticastLengthOfOvertime));    //组播超时时间
        int MulticastLossRate = StringUtils.toIntOrDefault(resp.V0("MulticastLossRate"), 1);
        ctx.put("cn.drarito.api.config.parm.MULTICAST_LOSS_RATE", String.valueOf(MulticastLossRate));  //组播丢包率

        //mqtt
        ctx.put("cn.drarito.api.config.parm.MQTT_HOST_URL", resp.V0("MQTT_HOST_URL"));
        ctx.put("cn.drarito.api.config.parm.MQTT_USERNAME", resp.V0("MQTT_USERNAME"));
        ctx.put("cn.drarito.api.config.parm.MQTT_PWD", resp.V0("MQTT_PWD"));
        ctx.put("cn.drarito.api.config.parm.MQTT_SUBJECT", resp.V0("MQTT_SUBJECT"));

        ctx.put("cn.drarito.api.config.parm.VOD_LEVEL", String.valueOf(resp.L0("VODLevel")));    //点播的等级

        int systimeInterval = StringUtils.toIntOrDefault(resp.V0("Systime"), 30);    //同步系统时间的间隔，默认30
        ctx.put("cn.drarito.api.config.parm.SYS_TIME", String.valueOf(systimeInterval));

        ctx.put("cn.drarito.api.config.parm.REMOTE_CONTROL_BY_USER_NAME", String.valueOf(StringUtils.toIntOrDefault(resp.V0("RemoteControlByUserName"), 0)));
        ctx.put("cn.drarito.api.config.parm.RATYPE", String.valueOf(StringUtils.toIntOrDefault(resp.V0("Ratype"), 0)));
        //local cache
        if (LocalCache.getInstance() != null) {
            Log.i("itvapp", "local cache put http time out " + resp.V0("HttpTimeout"));
            LocalCache.getInstance().put("cn.drarito.api.config.parm.HTTP_TIME_OUT", resp.V0("HttpTimeout"));
        }
        ctx.put("cn.drarito.api.config.parm.HTTP_TIME_OUT", resp.V0("HttpTimeout"));
        ctx.put("cn.drarito.api.config.parm.OFFLINE_AVAILABLE_TIME", resp.V0("OfflineAvailableTime"));
        ctx.put("cn.drarito.api.config.parm.OFFLINE_PLAY_AVAILABLE_TIME", resp.V0("OfflinePlayAvailableTime"));
        ctx.put("cn.drarito.api.config.parm.LOGIN_RANDOM_MAX_SEED", resp.V0("LoginRandomMaxSeed"));
        ctx.put("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", String.valueOf(resp.L0("ScheduleBeforeDaysCount")));
        ctx.put("cn.drarito.api.config.parm.SCHEDULE_AFTER_DAYSCOUNT", String.valueOf(resp.L0("ScheduleAfterDaysCount")));
        //weShare
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_LOGO", resp.V0("WeShare_Logo"));
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_TITLE", resp.V0("WeShare_Title"));
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_DESC", resp.V0("WeShare_Desc"));
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_URL", resp.V0("WeShare_Url"));

        ctx.put("cn.drarito.api.config.parm.SINGLE_PIONT_ORDER", resp.V0("SinglePiontOrder"));
        ctx.put("cn.drarito.api.config.parm.MULTI_AUTO_HLS", String.valueOf(resp.L0("MultiAutoHls")));
        ctx.put("cn.drarito.api.config.parm.SINGLE_ORDER_URL",resp.V0("SingleOrderUrl"));
        ctx.put("cn.drarito.api.config.parm.PACKAGE_ORDER_URL",resp.V0("PackageOrderUrl"));
        // Zero or negative values fall back to 8. For example, -1 is stored as "8".
        int menuFloatSurvivalTime = resp.L0("MenuFloatSurvivalTime");
        if(menuFloatSurvivalTime <= 0){
            menuFloatSurvivalTime = 8;
        }
        ctx.put("cn.drarito.api.config.parm.MENU_FLOAT_SURVIVAL_TIME", String.valueOf(menuFloatSurvivalTime));
        ctx.put("cn.drarito.api.config.parm.ORD_ADDR_OPEN_TYPE",String.valueOf(resp.L0("OrdAddrOpenType")));
        ctx.put("cn.drarito.api.config.parm.SCAN_BARCODE_IS_SHOW",String.valueOf(resp.L0("ScanBarcodeIsShow")));
        ctx.put("cn.drarito.api.config.parm.PUBLIC_DOMAIN",resp.V0("PublicDomain"));
        //社区
        ctx.put("cn.drarito.api.config.domain.COMMUNITY",resp.V0("CommunityUrl"));
        //remote control mqtt switch
        ctx.put("cn.drarito.api.config.parm.REMOTE_CONTROL_FOR_MQTT", resp.V0("RemoteControlForMqtt"));
        //是否支持用户修改登录密码
        ctx.put("cn.drarito.api.config.parm.DISPLAY_CHANGE_PASSWORD", resp.V0("ChangePassword"));
        ctx.put("cn.drarito.api.config.parm.VOD_ENTRY", resp.V0("VodEntry"));
        ctx.put("cn.drarito.api.config.param.HOME_URL", resp.V0("HomeUrl"));

        // Values below come from ParaList. The offline switch, server time offset and smart
        // service list are updated only when ParaList is present.
        e_2 paraListMap = resp.O0("ParaList");
        if(paraListMap == null)
        {
            return;
        }

        //缓冲提示状态
        ctx.put("cn.drarito.api.config.parm.NOTIPSBUFFER",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("NoTipsBuffer"),2)));
        //静态内容缓存
        ctx.put("cn.drarito.api.config.parm.CONTENTLISTCACHE",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("ContentListCache"),86400)));
        //动态内容缓存
        ctx.put("cn.drarito.api.config.parm.SCHEDULECACHE",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("ScheduleCache"),28800)));
        //EPG校准
        ctx.put("cn.drarito.api.config.parm.CHANNELDELAY",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("ChannelDelay"),120)));
        //僵尸时间
        ctx.put("cn.drarito.api.config.parm.ZOMBIESTARTTIME",StringUtils.nullIfLiteralNull(paraListMap.V0("ZombieStartTime")));

        ctx.put("cn.drarito.api.config.parm.ZOMBIEENDTIME",StringUtils.nullIfLiteralNull(paraListMap.V0("ZombieEndTime")));

        ctx.put("cn.drarito.api.config.parm.CONTINUOUSPLAYTIME",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("ContinuousPlayTime"),72000)));
        ctx.put("cn.drarito.api.config.parm.COUNTDOWNTIME",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("CountdownTime"),30)));
        ctx.put("cn.drarito.api.config.parm.STARTPLAYBUFFER",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("StartPlayBuffer"),400)));
        ctx.put("cn.drarito.api.config.parm.AFTERPLAYINGBUFFER",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("AfterPlayingBuffer"),1024)));
        ctx.put("cn.drarito.api.config.parm.HEARTINTERVAL",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("HeartInterval"),1800)));
        ctx.put("cn.drarito.api.config.parm.PLAYTALKINTERVAL",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("PlayTalkInterval"),1800)));
        ctx.put("cn.drarito.api.config.parm.MAXDOWNLOADSPEED",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("MaxSpeed"),3000)));

        ctx.put("cn.drarito.api.config.parm.HEARTINTERVAL_30",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("NewHeartInterval"),1800)));
        ctx.put("cn.drarito.api.config.parm.PLAYTALKINTERVAL_30",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("NewPlayTalkInterval"),1800)));
        ctx.put("cn.drarito.api.config.parm.NO_OPERATION_TIME",String.valueOf(paraListMap.L0("NoOperationTime")));

        //点播起播缓冲
        ctx.put("cn.drarito.api.config.parm.MUL_START_PLAY_BUFFER",String.valueOf(paraListMap.L0("MulStartPlayBuffer")));

        //local cache
        int offlineflag = StringUtils.toIntOrDefault(paraListMap.V0("offlineflag"), 0);
        Log.i("itvapp", "local cache set offline switch" + (offlineflag != 0));
        LocalCache.setOfflineSwitch(offlineflag != 0);
        ctx.put("cn.drarito.api.config.parm.OFFLINE_FLAG", String.valueOf(offlineflag));
        //直播离线看回看数
        ctx.put("cn.drarito.api.config.parm.OFFLINE_TIMES",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("offlinetimes"),0)));
        //获取回看和预览节目单天数，默认为3
        ctx.put("cn.drarito.api.config.parm.SCHEDULE_DAYS_COUNT",String.valueOf(StringUtils.toIntOrDefault(paraListMap.V0("ScheduleDaysCount"),3)));

        //服务器时间差
        int timeDiff = paraListMap.L0("ServerTime");
        // Only a positive difference changes ServerTime. Zero or negative leaves the previous
        // offset in place.
        if (timeDiff > 0) {
            ServerTime.setOffset(timeDiff);
        }

        //smart service
        ItvContext.smartServices.clear();
        try {
            // SmartService is read from LoginResp, not ParaList, but it is reached only when
            // ParaList exists.
            b_2 smartServices = a_2.r(resp.V0("SmartService"));
            if (smartServices != null) {
                for (int i = 0; i < smartServices.size(); i++) {
                    SmartService service = new SmartService();
                    service.setImageUrl(((e_2) smartServices.get(i)).V0("ImageUrl"));
                    service.setServiceName(((e_2) smartServices.get(i)).V0("ServiceName"));
                    service.setServiceUrl(((e_2) smartServices.get(i)).V0("ServiceUrl"));
                    service.setIsLogin(((e_2) smartServices.get(i)).V0("IsLogin"));
                    ItvContext.smartServices.add(service);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Success fires only after every map write, so callbacks see the updated config.
        this.getCallback().success(this);
	}

	@Override
	public String setDomain() {
		return ctx.get("cn.drarito.api.config.domain.EPG");
	}

	@Override
	public String setPath() {
		return "Config";
	}
	
	@Override
	public Map<String, String> setParm() {
		final Map<String, String> parm = super.setParm();
		
		String userToken = ctx.get("cn.drarito.api.config.auth.USER_TOKEN");
		
		// A missing or blank token is sent as "ANONYMOUS", so "u" is always present.
		parm.put("u", StringUtils.isBlank(userToken) ? "ANONYMOUS" : userToken);
		
		String nodeId = ctx.get("cn.drarito.api.config.parm.NODE_ID");
		
		// oid and checkkey are sent only when non-blank.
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
