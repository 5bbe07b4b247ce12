/*
 * Gathers the string keys under which configuration values are stored and looked up, in four
 * constant holders: DomainKeys, ParamKeys, AuthKeys and KeyBindings. There are no methods; callers
 * pass these constants to whatever store holds the values, so a key works only while its string
 * matches exactly the one that store uses. The first three holders use dotted keys ending in an
 * upper-case suffix, while KeyBindings uses bare lower-case names joined by underscores.
 */
package app.base;

/**
 * Keys needed to handle base config, for framework & user config.
 */
public interface ConfigKeys {



    /**
     * Nested classes of an interface are implicitly public static. These fields are compile-time
     * constants, so callers inline the values, and changing a value means recompiling every user.
     * Lookups use the value, not the field name. Most domain values start with
     * "cn.drarito.api.config.domain.", but the two order URL keys below use "cn.drarito.api.config.parm.".
     * Keep each prefix exactly as written.
     */
    final class DomainKeys {


        /**
         * The suffix is the field name in upper case, GETDOMAIN, so code that builds or compares
         * keys by hand must use that form rather than the camel-case field name.
         */
        public static final String getDomain = "cn.drarito.api.config.domain.GETDOMAIN";
        /**
         * Short names such as adm and aaa stand as they are in both field and value; renaming the
         * field only touches callers, but changing the string changes which entry is read.
         */
        public static final String adm = "cn.drarito.api.config.domain.ADM";
        public static final String aaa = "cn.drarito.api.config.domain.AAA";
        public static final String epg = "cn.drarito.api.config.domain.EPG";
        /**
         * ntp and ntpBackup are two independent keys; nothing here links them, so any fallback
         * from one to the other must happen in the code that reads them.
         */
        public static final String ntp = "cn.drarito.api.config.domain.NTP";
        /**
         * The camel-case field collapses into one upper-case word, NTPBACKUP with no underscore,
         * unlike smartCommunityUrl at the end of this class, whose value is SMART_COMMUNITY_URL.
         */
        public static final String ntpBackup = "cn.drarito.api.config.domain.NTPBACKUP";
        /**
         * 升级域名
         */
        public static final String upgrade = "cn.drarito.api.config.domain.UPGRADE";
        /**
         * 企业升级域名
         */
        public static final String shareUpgrade = "cn.drarito.api.config.domain.SHAREUPGRADE";
        /**
         * 消息服务器
         */
        public static final String appStore = "cn.drarito.api.config.domain.APPSTORE";
        /**
         * 新消息服务器
         */
        public static final String newAppStore = "cn.drarito.api.config.domain.NEWAPPSTORE";
        /**
         * 日志系统
         */
        public static final String report = "cn.drarito.api.config.domain.REPORT";
        /**
         * 日志系统备用
         */
        public static final String report30 = "cn.drarito.api.config.domain.REPORT_30";
        /**
         * 用户自服务
         */
        public static final String self = "cn.drarito.api.config.domain.SELF";
        /**
         * 注册用户
         */
        public static final String register = "cn.drarito.api.config.domain.REGISTER";
        /**
         * 自启动域名
         */
        public static final String launcher = "cn.drarito.api.config.domain.LAUNCHER";
        /**
         * 订单
         */
        public static final String order = "cn.drarito.api.config.domain.ORDER";
        /**
         * 单点订购 URL(ORE的地址)
         */
        public static final String singleOrderUrl = "cn.drarito.api.config.parm.SINGLE_ORDER_URL";
        /**
         * 包周期订购URL(软终端需增加一个参数 chnnelUrl 修改时格式如下 URL@chnnelUrl地址@chnnelUrl参数 )
         */
        public static final String packageOrderUrl = "cn.drarito.api.config.parm.PACKAGE_ORDER_URL";
        /**
         * 饭卡小区域名
         */
        public static final String smartCommunityUrl = "cn.drarito.api.config.domain.SMART_COMMUNITY_URL";

    }

    /**
     * Most values here use the "cn.drarito.api.config.parm." prefix. The exceptions are community,
     * which uses "cn.drarito.api.config.domain.", and homeUrl, which uses "cn.drarito.api.config.param.".
     * Some values are spelled unlike their field, such as SINGLE_PIONT_ORDER and
     * SCHEDULE_BEFORE_DAYSCOUNT. Each is matched as an exact string, so keep every prefix and
     * spelling unchanged even where it differs from its neighbours.
     */
    final class ParamKeys {
        /**
         * 播放器起播缓冲
         */
        public static final String startPlayBuffer = "cn.drarito.api.config.parm.STARTPLAYBUFFER";
        /**
         * 中途缓冲设置
         */
        public static final String afterPlayingBuffer = "cn.drarito.api.config.parm.AFTERPLAYINGBUFFER";
        /**
         * 最大下载网速
         */
        public static final String maxDownloadSpeed = "cn.drarito.api.config.parm.MAXDOWNLOADSPEED";
        /**
         * Api心跳间隔
         */
        public static final String heartInterval = "cn.drarito.api.config.parm.HEARTINTERVAL";
        /**
         * 分析上报间隔
         */
        public static final String playTalkInterval = "cn.drarito.api.config.parm.PLAYTALKINTERVAL";
        /**
         * 时区
         */
        public static final String timezone = "cn.drarito.api.config.parm.TIMEZONE";
        /**
         * 时区Id
         */
        public static final String timezoneId = "cn.drarito.api.config.parm.TIMEZONE_ID";
        /**
         * 不缓冲提示设置
         */
        public static final String noTipsBuffer = "cn.drarito.api.config.parm.NOTIPSBUFFER";
        /**
         * The suffix joins the words with no underscore, CONTENTLISTCACHE, as for startPlayBuffer
         * and channelDelay, while timezoneId above becomes TIMEZONE_ID; inserting underscores at
         * each capital would not rebuild this key.
         */
        public static final String contentListCache = "cn.drarito.api.config.parm.CONTENTLISTCACHE";
        /**
         * scheduleCache is a separate key from contentListCache, and also from the schedule
         * day-count keys further down, which do use underscores.
         */
        public static final String scheduleCache = "cn.drarito.api.config.parm.SCHEDULECACHE";
        /**
         * 换台延迟
         */
        public static final String channelDelay = "cn.drarito.api.config.parm.CHANNELDELAY";
        /**
         * 僵尸时段
         */
        public static final String zombieStartTime = "cn.drarito.api.config.parm.ZOMBIESTARTTIME";
        /**
         * ZOMBIEENDTIME keeps the joined style of zombieStartTime, so the two suffixes differ only
         * in START versus END.
         */
        public static final String zombieEndTime = "cn.drarito.api.config.parm.ZOMBIEENDTIME";
        /**
         * 连续播放时间，单位：小时
         */
        public static final String continuousPlayTime = "cn.drarito.api.config.parm.CONTINUOUSPLAYTIME";
        /**
         * 关机倒计时时间，单位：秒
         */
        public static final String countdownTime = "cn.drarito.api.config.parm.COUNTDOWNTIME";
        /**
         * 终端IP
         */
        public static final String clientIp = "cn.drarito.api.config.parm.CLIENT_IP";
        /**
         * 点播根节点
         */
        public static final String rootVodId = "cn.drarito.api.config.parm.ROOT_VOD_ID";
        /**
         * 直播根节点
         */
        public static final String rootLiveId = "cn.drarito.api.config.parm.ROOT_LIVE_ID";
        /**
         * 我的喜爱节点
         */
        public static final String loveChannelId = "cn.drarito.api.config.parm.LOVE_CHANNEL_ID";
        /**
         * 热门内容标签Id
         */
        public static final String hotCatalogId = "cn.drarito.api.config.parm.HOT_CATALOG_ID";
        /**
         * 首页标签
         */
        public static final String homeCatalogGroupId = "cn.drarito.api.config.parm.HOME_CATALOG_GROUP_ID";
        /**
         * Logo地址
         */
        public static final String logoUrl = "cn.drarito.api.config.parm.LOGO_URL";
        /**
         * 服务电话
         */
        public static final String servicePhone = "cn.drarito.api.config.parm.SERVICE_PHONE";
        /**
         * 机顶盒点播节点ID
         */
        public static final String nodeId = "cn.drarito.api.config.parm.NODE_ID";
        /**
         * 启动频道号
         */
        public static final String startupChannel = "cn.drarito.api.config.parm.STARTUP_CHANNEL";
        /**
         * 是否开机启动直播
         */
        public static final String startupSwitch = "cn.drarito.api.config.parm.STARTUP_SWITCH";
        /**
         * CDN预测参数（记录样本CDNURL）
         */
        public static final String cdnSampleUrl = "cn.drarito.api.config.parm.CDN_SAMPLE_URL";
        /**
         * CDN预测参数（记录模块CDN URL）
         */
        public static final String cdnModel = "cn.drarito.api.config.parm.CDN_MODEL";
        /**
         * CDN预测参数（记录测试周期，单位小时）
         */
        public static final String cdnTestPeriod = "cn.drarito.api.config.parm.CDN_TEST_PERIOD";
        /**
         * CDN预测参数（请求文件超时（秒））
         */
        public static final String cdnCaseTimeout = "cn.drarito.api.config.parm.CDN_CASE_TIMEOUT";
        /**
         * CDN预测参数(样本个数)
         */
        public static final String cdnMaxCaseCount = "cn.drarito.api.config.parm.CDN_MAX_CASE_COUNT";
        /**
         * CDN预测参数(有效样本个数)
         */
        public static final String cdnValidCaseCount = "cn.drarito.api.config.parm.CDN_VALID_CASE_COUNT";
        /**
         * CDN预测参数（优化对比（kbps））
         */
        public static final String cdnOptimizeSpeedDiff = "cn.drarito.api.config.parm.CDN_OPTIMIZE_SPEED_DIFF";
        /**
         * 播控参数：长缓冲启用阀值
         */
        public static final String longBufferCountTime = "cn.drarito.api.config.parm.LONG_BUFFER_COUNT_TIME";
        /**
         * 播控参数：长缓冲 采样取平均值
         */
        public static final String longBufferDiff = "cn.drarito.api.config.parm.LONG_BUFFER_DIFF";
        /**
         * 心跳默认间隔(AAA)
         */
        public static final String heartInterval30 = "cn.drarito.api.config.parm.HEARTINTERVAL_30";
        /**
         * 日志(REPORT)
         */
        public static final String playTalkInterval30 = "cn.drarito.api.config.parm.PLAYTALKINTERVAL_30";
        /**
         * 套餐欠费提示的倒计时天数
         */
        public static final String packageCountdownDays = "cn.drarito.api.config.parm.PACKAGE_COUNTDOWN_DAYS";
        /**
         * 获取计费模式
         */
        public static final String packageTipsCondition = "cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION";
        /**
         * license地址
         */
        public static final String licenseUrl = "cn.drarito.api.config.parm.LICENSE_URL";
        /**
         * 随机水印的时间
         */
        public static final String fingerprintDuration = "cn.drarito.api.config.parm.FINGERPRINT_DURATION";
        /**
         * 随机水印的间隔
         */
        public static final String fingerprintInterval = "cn.drarito.api.config.parm.FINGERPRINT_INTERVAL";
        /**
         * 社区服务桌面配置
         */
        public static final String communityDesktop = "cn.drarito.api.config.parm.COMMUNITY_DESKTOP";
        /**
         * 各应用程序密钥服务器地址
         */
        public static final String keyServices = "cn.drarito.api.config.parm.KEY_SERVICES";
        /**
         * 自启动驻留时间
         */
        public static final String launcherResidenceTime = "cn.drarito.api.config.parm.LAUNCHER_RESIDENCE_TIME";
        /**
         * Token心跳间隔
         */
        public static final String userTokenHeartInterval = "cn.drarito.api.config.parm.USERTOKEN_HEART_INTERVAL";
        /**
         * 皮肤样式
         */
        public static final String skinType = "cn.drarito.api.config.parm.SKIN_TYPE";

        /**
         * 组播超时回看的间隔（单位秒）
         */
        public static final String multicastOvertime = "cn.drarito.api.config.parm.MULTICAST_OVERTIME";
        /**
         * 组播丢包率检测
         */
        public static final String multicastLossRate = "cn.drarito.api.config.parm.MULTICAST_LOSS_RATE";

        /**
         * 移动遥控MQTT-url
         */
        public static final String mqttHostUrl = "cn.drarito.api.config.parm.MQTT_HOST_URL";
        /**
         * 移动遥控MQTT-用户名
         */
        public static final String mqttUsername = "cn.drarito.api.config.parm.MQTT_USERNAME";

        /**
         * 移动遥控MQTT-密码
         */
        public static final String mqttPwd = "cn.drarito.api.config.parm.MQTT_PWD";

        /**
         * 移动遥控MQTT-订阅topic
         */
        public static final String mqttSubject = "cn.drarito.api.config.parm.MQTT_SUBJECT";

        // cn.drarito.api.config.parm.VOD_LEVEL
        public static final String vodLevel = "cn.drarito.api.config.parm.VOD_LEVEL";

        // cn.drarito.api.config.parm.OFFLINE_FLAG
        public static final String offlineFlag = "cn.drarito.api.config.parm.OFFLINE_FLAG";

        // cn.drarito.api.config.parm.OFFLINE_TIMES
        public static final String offlineTimes = "cn.drarito.api.config.parm.OFFLINE_TIMES";
        /**
         * 系统时间
         */
        public static final String sysTime = "cn.drarito.api.config.parm.SYS_TIME";
        /**
         * 设备名称
         */
        public static final String remoteControlByUserName = "cn.drarito.api.config.parm.REMOTE_CONTROL_BY_USER_NAME";

        /**
         * 可Schedule的天数
         */
        public static final String scheduleDaysCount = "cn.drarito.api.config.parm.SCHEDULE_DAYS_COUNT";

        /**
         * 可在本地缓存的可Schedule天数
         */
        public static final String scheduleBeforeDaysCount = "cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT";

        /**
         * 从当前日起比可Schedule的天数多的天数
         */
        public static final String scheduleAfterDaysCount = "cn.drarito.api.config.parm.SCHEDULE_AFTER_DAYSCOUNT";
        /**
         * 网络请求超时时间
         */
        public static final String httpTimeOut = "cn.drarito.api.config.parm.HTTP_TIME_OUT";

        /**
         * 离线服务可用时长
         */
        public static final String offlineAvailableTime = "cn.drarito.api.config.parm.OFFLINE_AVAILABLE_TIME";

        /**
         * 离线服务播放可用时长
         */
        public static final String offlinePlayAvailableTime = "cn.drarito.api.config.parm.OFFLINE_PLAY_AVAILABLE_TIME";

        /**
         * 用户登录随机生成最大的连续数
         */
        public static final String loginRandomMaxSeed = "cn.drarito.api.config.parm.LOGIN_RANDOM_MAX_SEED";
        /**
         * 微信分享logo
         */
        public static final String weShareLogo = "cn.drarito.api.config.parm.WE_SHARE_LOGO";
        /**
         * 微信分享title
         */
        public static final String weShareTitle = "cn.drarito.api.config.parm.WE_SHARE_TITLE";
        /**
         * 微信分享desc
         */
        public static final String weShareDesc = "cn.drarito.api.config.parm.WE_SHARE_DESC";
        /**
         * 微信分享url
         */
        public static final String weShareUrl = "cn.drarito.api.config.parm.WE_SHARE_URL";
        /**
         * 移动单点视频播放规则
         */
        public static final String singlePointOrder = "cn.drarito.api.config.parm.SINGLE_PIONT_ORDER";

        /**
         * Here the suffix keeps underscores, MULTI_AUTO_HLS, as do most entries from clientIp
         * onward; whether a key is joined or underscored can only be read from its string, not
         * from its field name.
         */
        public static final String multiAutoHls = "cn.drarito.api.config.parm.MULTI_AUTO_HLS";
        /**
         * 浮层菜单释放逻辑
         */
        public static final String menuFloatSurvivalTime = "cn.drarito.api.config.parm.MENU_FLOAT_SURVIVAL_TIME";
        /**
         * 地址订购类型
         */
        public static final String ordAddrOpenType = "cn.drarito.api.config.parm.ORD_ADDR_OPEN_TYPE";
        /**
         * 是否显示扫码按钮
         */
        public static final String scanBarcodeIsShow = "cn.drarito.api.config.parm.SCAN_BARCODE_IS_SHOW";

        /**
         * 公网域名
         */
        public static final String publicDomain = "cn.drarito.api.config.parm.PUBLIC_DOMAIN";

        /**
         * 无操作时间
         */
        public static final String noOperationTime = "cn.drarito.api.config.parm.NO_OPERATION_TIME";
        /**
         * 社区域名
         */
        public static final String community = "cn.drarito.api.config.domain.COMMUNITY";
        /**
         * 播控参数：长缓冲启用阀值（组播） 单位：百毫秒
         */
        public static final String mulStartPlayBuffer = "cn.drarito.api.config.parm.MUL_START_PLAY_BUFFER";

        /**
         * 是否开启手机遥控
         */
        public static final String openMobileRemoteControl = "cn.drarito.api.config.parm.OPEN_MOBILE_REMOTE_CONTROL";
        /**
         * MQTT方式的手机遥控
         */
        public static final String remoteControlForMqtt = "cn.drarito.api.config.parm.REMOTE_CONTROL_FOR_MQTT";

        /**
         * 用户修改
         */
        public static final String displayChangePassword = "cn.drarito.api.config.parm.DISPLAY_CHANGE_PASSWORD";
        /**
         * 点播入口
         */
        public static final String vodEntry = "cn.drarito.api.config.parm.VOD_ENTRY";
        /**
         * ratype
         */

        public static final String raType = "cn.drarito.api.config.parm.RATYPE";

        /**
         * 首页入口的url地址
         */
        public static final String homeUrl = "cn.drarito.api.config.param.HOME_URL";

    }

    /**
     * User identity, token and check-key entries under "cn.drarito.api.config.auth.". The
     * encryptTokenKey value reads ENCRY_TOKEN_KEY and openBufferReport's reads OPEN_BUFFERREPORT.
     * So values here also cannot be rebuilt from field names.
     */
    final class AuthKeys {
        /**
         * STB自描述信息
         */
        public static final String stbSelfData = "cn.drarito.api.config.auth.STBSELF_DATA";
        /**
         * 加密Token的key
         */
        public static final String encryptTokenKey = "cn.drarito.api.config.auth.ENCRY_TOKEN_KEY";
        /**
         * 用户ID
         */
        public static final String userId = "cn.drarito.api.config.auth.USER_ID";
        /**
         * 用户密码
         */
        public static final String userPwd = "cn.drarito.api.config.auth.USER_PWD";
        /**
         * 用户加密ID
         */
        public static final String userIdEncrypt = "cn.drarito.api.config.auth.USER_ID_ENCRYPT";
        /**
         * 用户加密密码
         */
        public static final String userPwdEncrypt = "cn.drarito.api.config.auth.USER_PWD_ENCRYPT";
        /**
         * UserToken
         */
        public static final String userToken = "cn.drarito.api.config.auth.USER_TOKEN";
        /**
         * UserToken有效秒数
         */
        public static final String userTokenSeconds = "cn.drarito.api.config.auth.USER_TOKEN_SECONDS";
        /**
         * 验证Key
         */
        public static final String checkKey = "cn.drarito.api.config.auth.CHECK_KEY";
        /**
         * 用户级别
         */
        public static final String userLevel = "cn.drarito.api.config.auth.USER_LEVEL";
        /**
         * 用户类型
         */
        public static final String userType = "cn.drarito.api.config.auth.USER_TYPE";
        /**
         * CityId
         */
        public static final String cityId = "cn.drarito.api.config.auth.CITY_ID";
        /**
         * Callers reach this key through AuthKeys, so moving the field to another holder would
         * break their references even if the string stayed the same.
         */
        public static final String openBufferReport = "cn.drarito.api.config.auth.OPEN_BUFFERREPORT";
    }

    /**
     * Values here have no dotted namespace, so nothing in the string marks them as belonging to
     * this group; each is the field name split at capitals, lower-cased and joined by underscores.
     */
    final class KeyBindings {
        /**
         * activeLeaveFrame and startAdDelay are the only two entries whose values do not begin
         * with keycode_.
         */
        public static final String activeLeaveFrame = "active_leave_frame";
        /**
         * 起播广告延迟
         */
        public static final String startAdDelay = "start_ad_delay";
        /**
         * 电子节目单
         */
        public static final String keycodeEpg = "keycode_epg";
        /**
         * 主菜单
         */
        public static final String keycodeMenu = "keycode_menu";
        /**
         * 频道列表
         */
        public static final String keycodeChannel = "keycode_channel";
        /**
         * 点播
         */
        public static final String keycodeVod = "keycode_vod";
        /**
         * 频道升
         */
        public static final String keycodeChannelUp = "keycode_channel_up";
        /**
         * 频道降
         */
        public static final String keycodeChannelDown = "keycode_channel_down";
        /**
         * 返回上一次播放的频道
         */
        public static final String keycodePreChannel = "keycode_pre_channel";
        /**
         * 全屏/退出小屏播放
         */
        public static final String keycodeFull = "keycode_full";

        public static final String keycodeCommunity = "keycode_community";

        /**
         * Mytv counts as one word because only its M is upper case, giving keycode_mytv rather
         * than keycode_my_tv.
         */
        public static final String keycodeMytv = "keycode_mytv";

        public static final String keycodeFavorite = "keycode_favorite";

        public static final String keycodeApps = "keycode_apps";

        /**
         * Last of the five entries from keycodeCommunity down, none with a javadoc, each mapping
         * to keycode_ plus its one word in lower case.
         */
        public static final String keycodeSetting = "keycode_setting";
    }
}
