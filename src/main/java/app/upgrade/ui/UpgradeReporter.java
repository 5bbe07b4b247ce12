/*
 * Sends upgrade lifecycle events to UpgradeApi.reportUpgrade: download begin and end, upgrade
 * begin and end, postponement, and results recovered from a stored record or a third-party store.
 * Every report runs on a new background thread, so callers never block and failures only reach the
 * log. Most reports trim one trailing t or m from the configured channel code and stamp the
 * current time as yyyy-MM-dd HH:mm:ss in the device's default time zone. recoverLastUpgrade reads
 * the record that errorHandler stored earlier, and the two upgrade-end reports delete that record
 * when they finish.
 */
package app.upgrade.ui;

import android.content.Context;
import android.text.TextUtils;

import app.update.config.UpdateManager;
import app.upgrade.UpgradeEvent;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.api.UpgradeApi;
import app.upgrade.util.PreferenceUtils;
import app.upgrade.util.StringUtils;

import cn.drarito.update.core.api.bean.ItvPackage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 更新事件结果上报
 */
public class UpgradeReporter {
    public static final String TAG = "itvUpgrade";
    
    
    
    /**
     * Holds no resources, so it only logs; report threads that have already started keep running.
     */
    public void destroy() {
        UpgradeLogger.logInfo(TAG,"destroy nothing");
    }

    /**
     * The package is read on the worker thread, so a null package throws there and is only logged.
     */
    public void reportDownloadEnd(final ItvPackage itvPackage) {
        // Each report uses its own unpooled thread, so rapid calls start as many threads, and
        // their requests may finish in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String pkgUrl = itvPackage.getUrl();
                    String apkVersion = itvPackage.getVersion();
                    String apkName = itvPackage.getName();
                    String checkCode = itvPackage.getMd5();
                    String packageSize = itvPackage.getSize() + "";
                    String channelCode = UpdateManager.configuration.channel;
                    // Drops one trailing t or m: channel abct becomes abc, abctm becomes abct, and
                    // an empty channel stays empty. A null channel throws here, and the event is
                    // logged as a report error.
                    if(channelCode.endsWith("t") || channelCode.endsWith("m")){
                        channelCode = channelCode.substring(0,channelCode.length() - 1);
                    }
                    long nowTime = System.currentTimeMillis();
                    Date date = new Date(nowTime);
                    // A fresh formatter for each call means no SimpleDateFormat is shared across
                    // threads; the default time zone applies.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String dateTime = simpleDateFormat.format(date);
                    // The timestamp goes in the fifth argument with the fourth left empty, the
                    // reverse of reportDownloadBegin.
                    new UpgradeApi().reportUpgrade(UpgradeEvent.D_END.value,channelCode,
                            apkName,"",dateTime,apkVersion,packageSize,"0",checkCode,pkgUrl);
                } catch (Exception e) {
                    UpgradeLogger.logError(TAG, "Report error, action : " + UpgradeEvent.D_END.value);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Whether or not the report succeeds, the finally block deletes the record errorHandler
     * stored, so recoverLastUpgrade finds nothing to report for it afterwards.
     */
    public void reportUpgradeEnd(final Context context,final ItvPackage itvPackage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String channelCode = UpdateManager.configuration.channel;
                    if(channelCode.endsWith("t") || channelCode.endsWith("m")){
                        channelCode = channelCode.substring(0,channelCode.length() - 1);
                    }
                    String checkCode = itvPackage.getMd5();//上报检验值
                    String apkVersion = itvPackage.getVersion();
                    String packageSize = itvPackage.getSize() + "";
                    String pkgUrl = itvPackage.getUrl();

                    long nowTime = System.currentTimeMillis();
                    Date date = new Date(nowTime);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String dateTime = simpleDateFormat.format(date);
                    // The trimmed channel code fills both the second and the third argument here,
                    // where the begin reports put the package name third.
                    new UpgradeApi().reportUpgrade(UpgradeEvent.U_END.value,channelCode,channelCode,
                            "",dateTime,apkVersion,packageSize,"0",checkCode,pkgUrl);

                } catch (Exception e) {
                    UpgradeLogger.logError(TAG, "Report error, action : " + UpgradeEvent.U_END.value);
                    e.printStackTrace();
                } finally {
                    UpdateManager.errorHandler.deleteLastVersionInfo(context);
                }
            }
        }).start();
    }

    /**
     * Status is 1 when the trimmed channel code equals the stored lastVersion (isVersionChanged
     * finds no change), else 0. An empty lastVersion is sent as unknown.
     */
    public void reportRecoveredUpgradeEnd(final Context context,final JSONObject lastApp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String lastVersion = lastApp.optString("lastVersion");
                    String channelCode = UpdateManager.configuration.channel;
                    if(channelCode.endsWith("t") || channelCode.endsWith("m")){
                        channelCode = channelCode.substring(0,channelCode.length() - 1);
                    }
                    String versionStatus = !UpdateManager.statusTracker.isVersionChanged(lastVersion,channelCode) ? "1" : "0";
                    long startLong = lastApp.optLong("startTime");
                    long endLong = System.currentTimeMillis();
                    // Elapsed time in whole seconds, made positive by abs; for a startTime 90500
                    // ms ago the result is 90. A missing startTime reads as 0, which gives the
                    // seconds since the epoch.
                    String intervalTime = String.valueOf(Math.abs(endLong - startLong)/1000);


                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String startTimeString = simpleDateFormat.format(new Date(startLong));
                    String endTimeString = simpleDateFormat.format(new Date(endLong));
                    // Type and size are sent as the stored strings; missing keys become empty
                    // strings through optString.
                    String uType = lastApp.optString("u_type");
                    String fileSize = lastApp.optString("file_size");
                    new UpgradeApi().reportUpgrade(UpgradeEvent.U_END.value,
                            StringUtils.isNullOrEmpty(lastVersion) ? "unknown" : lastVersion,
                            channelCode,startTimeString,endTimeString,versionStatus,fileSize,intervalTime,"升级结束",uType);
                } catch (Exception e) {
                    UpgradeLogger.logError(TAG, "Report error, action : " + UpgradeEvent.U_END.value);
                    e.printStackTrace();
                } finally {
                    UpdateManager.errorHandler.deleteLastVersionInfo(context);
                }
            }
        }).start();
    }
    
    public void reportThirdPartyResult(final Context context) {
        // Acts only when storeName is 3, upgradeType is set and a third-party version was saved
        // under NewVersion_ThirdParty; otherwise it returns without starting a thread.
        if(!"3".equals(UpdateManager.configuration.storeName)) return;
        if(TextUtils.isEmpty(UpdateManager.configuration.upgradeType)) return;
        final String thirdPartyVersion = PreferenceUtils.getString(context, "NewVersion_ThirdParty");
        if(TextUtils.isEmpty(thirdPartyVersion)) return;
        // The key is removed before the thread starts, so each saved version is reported at most
        // once, even if the request then fails.
        PreferenceUtils.removeKey(context, "NewVersion_ThirdParty");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                   
                    if(TextUtils.isEmpty(thirdPartyVersion)) return;
                    
                    String versionStatus = "";
                    String describeMsg = "";
                    // Success means the saved version equals the configured upgradeType: a saved 5
                    // with upgradeType 5 sends status 1, and any other pair sends 0.
                    if(thirdPartyVersion.equals(UpdateManager.configuration.upgradeType)){
                        versionStatus = "1";
                        describeMsg = "升级结束: 升级成功";
                    }else{
                        versionStatus = "0";
                        describeMsg = "升级结束: 升级失败";
                    }
                    
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String timerTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));

                    // The same timestamp fills both time arguments.
                    new UpgradeApi().reportUpgrade(UpgradeEvent.U_END.value,UpdateManager.configuration.upgradeType,thirdPartyVersion,timerTime,timerTime,
                            versionStatus,"0","0",describeMsg,"3");
                    
                    
                } catch (Exception e) {
                    UpgradeLogger.logError(TAG, "Report error, action : " + UpgradeEvent.U_END.value);
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Runs on the calling thread: it reads the stored record, and only a JSON object whose upgrade
     * flag is true is handed to reportRecoveredUpgradeEnd. Malformed JSON is caught and logged at
     * debug level. In that case, and when the flag is absent or false, the stored record is not
     * deleted here.
     */
    public void recoverLastUpgrade(Context context){
        try {
            String lastInfo = UpdateManager.errorHandler.loadLastVersion(context);
            if(!StringUtils.isNullOrEmpty(lastInfo)){
                JSONObject json = new JSONObject(lastInfo);
                if (json.optBoolean("upgrade")) {
                    reportRecoveredUpgradeEnd(context,json);
                } else {
                    UpgradeLogger.logDebug(TAG,"Recovery End Fail : Last App Info Is Exist,But 'upgrade'Not Found Or False");
                }
            }else{
                UpgradeLogger.logDebug(TAG,"Recovery End : Last App Info Is Null");
            }
        } catch (Exception e) {
            UpgradeLogger.logDebug(TAG,"Recovery End Error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void reportDownloadBegin(final ItvPackage itvPackage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String pkgUrl = itvPackage.getUrl();
                    String apkName = itvPackage.getName();
                    int pkgSizeInt = itvPackage.getSize();
                    String pkgCheckValue = itvPackage.getMd5();

                    String packageSize = pkgSizeInt + "";
                    String channelCode = UpdateManager.configuration.channel;
                    if(channelCode.endsWith("t") || channelCode.endsWith("m")){
                        channelCode = channelCode.substring(0,channelCode.length() - 1);
                    }
                    long nowTime = System.currentTimeMillis();
                    Date date = new Date(nowTime);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String dateTime = simpleDateFormat.format(date);

                    // Passes the timestamp fourth and the package name third, the same layout
                    // reportUpgradeBegin uses with its own event.
                    new UpgradeApi().reportUpgrade(UpgradeEvent.D_BEGIN.value,channelCode,apkName,
                            dateTime,"","1",packageSize,"0",pkgCheckValue,pkgUrl);
                } catch (Exception e) {
                    UpgradeLogger.logError(TAG, "Exception report action : " + UpgradeEvent.D_BEGIN.value);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same flow as reportDownloadBegin but tagged U_BEGIN, and its failure log line reads Report
     * error rather than Exception report.
     */
    public void reportUpgradeBegin(final ItvPackage itvPackage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String pkgCheckValue = itvPackage.getMd5();//上报检验值
                    String pkgUrl = itvPackage.getUrl();// 请求URL(升级包下载地址)
                    String apkName = itvPackage.getName();// 升级包名称
                    String pkgSize = itvPackage.getSize()+"";// 升级包文件大小
                    String channelCode = UpdateManager.configuration.channel;
                    if(channelCode.endsWith("t") || channelCode.endsWith("m")){
                        channelCode = channelCode.substring(0,channelCode.length() - 1);
                    }
                    long nowTime = System.currentTimeMillis();
                    Date date = new Date(nowTime);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String dateTime = simpleDateFormat.format(date);

                    new UpgradeApi().reportUpgrade(UpgradeEvent.U_BEGIN.value,channelCode,apkName,
                            dateTime,"","1",pkgSize,"0",pkgCheckValue,pkgUrl);

                } catch (Exception e) {
                    UpgradeLogger.logError(TAG, "Report error, action : " + UpgradeEvent.U_BEGIN.value);
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Takes only a URL, so the package fields that other reports send are replaced by the channel
     * code twice and by fixed values. The URL goes in the ninth argument, where the package
     * reports put the checksum.
     */
    public void reportLater(final String pkgUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String channelCode = UpdateManager.configuration.channel;
                    if(channelCode.endsWith("t") || channelCode.endsWith("m")){
                        channelCode = channelCode.substring(0,channelCode.length() - 1);
                    }
                    long nowTime = System.currentTimeMillis();
                    Date date = new Date(nowTime);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String dateTime = simpleDateFormat.format(date);

                    new UpgradeApi().reportUpgrade(UpgradeEvent.LATER.value,channelCode,channelCode,
                            dateTime,dateTime,"1","0","0",pkgUrl,"4");
                } catch (Exception e) {
                    UpgradeLogger.logError(TAG, "Report error, action : " + UpgradeEvent.LATER.value);
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
