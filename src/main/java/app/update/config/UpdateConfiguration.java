/*
 * Holds mutable settings for the update and upgrade flow as public fields with plain setters,
 * filling in defaults at construction. Every setter assigns its argument unchanged except
 * setDownloadDirectory, which rewrites spaces. UpdateManager takes an instance, calls isValid on
 * it, and stores it as shared static state.
 */
package app.update.config;

import java.util.Map;

import app.upgrade.log.UpgradeLogger;

/**
 * Update Configuration...
 *
 */
public class UpdateConfiguration
{
    public String title;// 软件名称
    public String description;// 备注
    public String channel;// 升级渠道
    public String fileName;// 存储文件名
    public String iconUrl;// 图标url
    public String imageDirectory;// 图标存储目录
    public String savePath;// 存储路径
    /**
     * Stays null until setDownloadDirectory runs; assigning the field directly skips that method's
     * space replacement.
     */
    public String downloadDirectory;
    public String serverUrl;// 服务器地址
    public String cacheKey;// 缓存key

    public String authToken;// 认证信息
    public String storeName;// 商店地址
    public String appKey;
    public String upgradeType;// 升级软件格式类型

    public String productId = "0";// 产品类型
    public String packageId;// 软件包类型
    public String companyName;// 公司名称
    public int notificationId = -1;// 升级通知ID
    /**
     * Set to 10 by the constructor; neither the field nor its setter checks the range, so zero or
     * negative values are kept as given.
     */
    public int maxRetries;
    public Map<String, String> extraParams;

    public boolean autoCheck = true;// 是否自动检查
    public boolean showDialog = true;// 是否显示升级界面
    public boolean forceCheck = false;// 是否强制检查
    public boolean notifyEnabled = true;// 接收通知

    public String appId;
    public String secretKey;

    public String notifyIcon;
    public String proxyHost;// 代理主机
    public String proxyUser;// 代理用户
    public String userName;
    /**
     * Held as text rather than a number; the constructor sets "1".
     */
    public String upgradeMode = "1";

    public long checkInterval;// 检查周期
    public long retryInterval;// 重试间隔

    /**
     * Apart from rangeSupported, which the constructor sets, the fields from here down have no
     * setter and no constructor value, so they start as null, false or 0 and change only by direct
     * assignment.
     */
    public String recoveryDir;// recovery升级包目录
    public String thirdPartyDir;// 第三方升级包目录
    public String defaultUrl;// 服务器未给出下载地址时使用
    public boolean autoInstall;// 下载完成后直接安装
    public boolean offlineTest;// 解密结果写入recovery目录
    public boolean copyToRecovery;// 下载完成后复制到recovery目录
    public boolean rangeSupported;// 断点续传
    public int decryptSpeedLimit;// 解密限速(KB/s)
    public int recoveryCountdown;// recovery安装倒计时(秒)

    public UpdateConfiguration()
    {
        // userName starts as anonymous, imageDirectory as the relative name .imgs, and most other
        // string fields as null.
        this.userName = "anonymous";
        this.title = null;
        this.channel = null;
        this.description = null;
        this.fileName = null;
        this.savePath = null;
        this.iconUrl = null;
        this.cacheKey = null;
        this.upgradeType = null;
        this.authToken = null;
        this.storeName = null;
        this.appKey = null;
        this.notifyIcon = null;
        this.companyName = null;
        this.downloadDirectory = null;
        this.imageDirectory = ".imgs";
        this.productId = "0";
        this.packageId = null;
        this.appId = null;
        this.secretKey = null;
        this.autoCheck = true;
        this.showDialog = true;
        this.notifyEnabled = true;
        this.forceCheck = false;
        // PackageDownloader resumes a partial download with a Range request (UpdateService rolls
        // back 1 MiB of it at boot); without this it would append a whole body to the partial.
        this.rangeSupported = true;

        // The defaults 10 * 60 * 1000 = 600000 and 5 * 60 * 1000 = 300000 read as 10 and 5 minutes
        // in milliseconds.
        this.checkInterval = (10 * 60 * 1000);
        this.retryInterval = (5 * 60 * 1000);
        this.maxRetries = 10;
        this.notificationId = -1;
        this.proxyHost = null;
        this.proxyUser = null;
        this.upgradeMode = "1";
        this.extraParams = null;

        // Each construction writes one info line through UpgradeLogger.
        UpgradeLogger.logInfo("itv.upgrade.UpdateConfiguration", "configuration created");
    }

    public void setUpgradeMode(String mode)
    {
        this.upgradeMode = mode;
    }

    public void setMaxRetries(int retries)
    {
        this.maxRetries = retries;
    }

    public void setSecretKey(String key)
    {
        this.secretKey = key;
    }

    public void setPackageId(String id)
    {
        this.packageId = id;
    }

    public void setForceCheck(boolean state)
    {
        this.forceCheck = state;
    }

    public void setUserName(String name)
    {
        this.userName = name;
    }

    public void setAppKey(String key)
    {
        this.appKey = key;
    }

    public void setShowDialog(boolean showDialog)
    {
        this.showDialog = showDialog;
    }

    public void setStoreName(String name)
    {
        this.storeName = name;
    }

    public String getServerUrl()
    {
        return this.serverUrl;
    }

    public String getAppKey()
    {
        return this.appKey;
    }

    public void setProxyUser(String user)
    {
        this.proxyUser = user;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setNotifyIcon(String icon)
    {
        this.notifyIcon = icon;
    }

    public void setProxyHost(String host)
    {
        this.proxyHost = host;
    }

    public void setCompanyName(String name)
    {
        this.companyName = name;
    }

    public void setAuthToken(String token)
    {
        this.authToken = token;
    }

    public void setNotificationId(int id)
    {
        this.notificationId = id;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setAutoCheck(boolean autoCheck)
    {
        this.autoCheck = autoCheck;
    }

    public void setNotifyEnabled(boolean notifyEnabled)
    {
        this.notifyEnabled = notifyEnabled;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public void setImageDirectory(String imageDirectory)
    {
        this.imageDirectory = imageDirectory;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    public void setUpgradeType(String upgradeType)
    {
        this.upgradeType = upgradeType;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    public void setDownloadDirectory(String downloadDirectory)
    {
        // A null argument throws NullPointerException; "my updates" is stored as "my_updates", and
        // only spaces are replaced, not tabs or other characters.
        this.downloadDirectory = downloadDirectory.replace(" ", "_");
    }

    public void setCacheKey(String cacheKey)
    {
        this.cacheKey = cacheKey;
    }

    public void setServerUrl(String serverUrl)
    {
        this.serverUrl = serverUrl;
    }

    public void setSavePath(String savePath)
    {
        this.savePath = savePath;
    }

    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public void setExtraParams(Map<String, String> params)
    {
        // Stores the caller's map itself, so later changes to that map show through here.
        this.extraParams = params;
    }

    public void setCheckInterval(long interval)
    {
        this.checkInterval = interval;
    }

    public void setRetryInterval(long interval)
    {
        this.retryInterval = interval;
    }

    /**
     * Returns true for any instance, so UpdateManager's validity check passes whatever the fields
     * hold.
     */
    public boolean isValid()
    {
        return true;
    }
}
