/*
 * Configures and starts the shared app.update upgrade manager with device, user and server values,
 * and registers itself as that manager's UpgradeCallback. When onPackageFound reports a package
 * whose version differs from the installed one, and the downloaded APK exists and is signed like
 * this app, it posts message 1 to handler. The handler shows a confirm dialog, and onConfirm
 * starts the system installer. apkPath links these steps: onPackageFound writes it, and onConfirm
 * reads it. The context must be an Activity, because the handler casts it to build the dialog.
 */
package app.itv.launcher.main.data;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;

import app.itv.core.ItvFramework;
import app.dialog.ConfirmDialog;
import app.launcher.data.DialogFactory;
import app.update.config.UpdateConfiguration;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.listener.UpgradeCallback;
import app.upgrade.util.StringUtils;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.update.core.api.bean.ItvPackage;

import java.io.File;
import java.util.Arrays;

public class UpdateManager implements UpgradeCallback {
    public static final String TAG        = "cn.drarito.mobile.tv.utils.UpdateManager";

    public static final String UPGRADE_KEY = "Upgrade";
    public static final String SERVER_LIST_URI = "content://cn.drarito.auth.provider/server_list";
    public static final String WAY_LOGIN_URI = "content://cn.drarito.auth.provider/way_login";

    public Context context  = null;

    public ConfirmDialog dialog = null;

    public String apkPath = null;

    public UpdateManager(Context context) {
        // Must come first: getVersionName and getMacAddress below read context.
        this.context  = context;

        // Every value is set before UpdateManager.init, so the configuration is complete when it
        // is handed over.
        UpdateConfiguration config = new UpdateConfiguration();

        //标题[1]
        config.setTitle("TvMobile");

        //手机品牌[2]
        config.setNotifyIcon(Build.BRAND);

        //版本号[3]
        config.setAuthToken(getVersionName());

        //测试升级地址[4]
        config.setPackageId("http://update.test.vendor.example");

        //升级地址[5]
        config.setFileName(getUpgradeUrl());

        //系统版本号[6]
        config.setChannel(Build.DISPLAY);

        //mac地址[7]
        config.setCacheKey(getMacAddress());

        //nodeId[8]
        config.setIconUrl(ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"));

        //置空[9]
        config.setSavePath("");

        //固定值Mobile[10]
        config.setCompanyName("Mobile");

        //固定值ItvAndroidMobile[11]
        config.setProxyUser("ItvAndroidMobile");

        //外部存储中的update目录[12]
        config.setDownloadDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + "/cn.drarito.mobile.tv/update");

        //用户id[13]
        config.setUserName(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));

        //取固定值2[14]
        config.setStoreName("2");

        //城市信息[15]
        config.setProxyHost(ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID"));

        //根据appId和用户id生成的token[16]
        config.setAppKey(app.crypto.TripleDesCrypto.buildToken(ItvFramework.getAppId(),
                ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"), null));

        //初始化升级管理器
        app.update.config.UpdateManager.init(config);

        // From here the upgrade library reports back through the callback methods below, and the
        // install flow begins in onPackageFound.
        app.update.config.UpdateManager.requestHandler.setOnDownloadListener(this);

    }

    //获取mac地址
    private String getMacAddress(){
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi=wm.getConnectionInfo();
        return wi.getMacAddress();
    }

    //获取登录方式：StbLogin时返回设备型号，否则返回MPIPTV
    private String getLoginWay() {
        // Reads the way_login column of the first provider row. A missing provider, an empty
        // cursor or any exception leaves type null, which gives "MPIPTV". The match ignores case,
        // so "stblogin" also returns Build.MODEL.
        String type = null;
        Cursor cursor = null;
        try{
            Uri uri = Uri.parse(WAY_LOGIN_URI);
            if(context!=null){
                cursor = context.getContentResolver().query(uri, null, null, null, null);
            }
            if (cursor != null && cursor.moveToNext()) {
                type = cursor.getString(cursor.getColumnIndex("way_login"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor!=null) cursor.close();
        }
        if(StringUtils.equalsIgnoreCase(type, "StbLogin")){
            return Build.MODEL;
        }
        return "MPIPTV";
    }

    //校验安装包与当前应用的包名和签名是否一致
    private boolean hasSameSignature(String path) {
        // The APK must parse, carry at least one signature and have this app's package name before
        // any signatures are compared.
        if (path == null) return false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] installedSignatures = installed.signatures;
            // Arrays.equals compares the two signature arrays element by element and in order, so
            // both the count and the order of signatures must match.
            return installedSignatures != null && Arrays.equals(archive.signatures, installedSignatures);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    //获取版本号（去掉最后一位）
    private String getVersionName() {
        // The last character of versionName is dropped, so "2.1.3b" becomes "2.1.3". If the
        // package lookup fails, the result stays "".
        PackageManager pm = context.getPackageManager();
        String version = "";
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
            version = version.substring(0, version.length()-1);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Start and progress events are ignored, so no download progress is shown.
     */
    @Override
    public void start() {

    }

    @Override
    public void onStatusChanged(String packageId, boolean isDownloaded, int downloadSize, String packageSize, String progress, String downloadSpeed, String surplusTime) {

    }

    @Override
    public void onPackageFound(ItvPackage aPackage) {
        if(aPackage!=null){
            UpgradeLogger.logInfo(TAG, "mobile apk update complete");
            String version = aPackage.getVersion();
            //获取应用的版本号（把最后一位去除，再进行比较）
            String appVersion = getVersionName();
            // A second trailing non-digit is also removed before comparing. For example,
            // versionName "2.1.3ab" first becomes "2.1.3a" and then "2.1.3".
            if(!StringUtils.isNullOrEmpty(appVersion) && !Character.isDigit(appVersion.charAt(appVersion.length()-1))){
                appVersion = appVersion.substring(0, appVersion.length()-1);
            }
            // Any difference, ignoring case, counts as an update, whether or not the server
            // version is higher.
            if(!StringUtils.equalsIgnoreCase(version, appVersion)){
                apkPath = aPackage.getInstallPath();
                File file = new File(apkPath);
                try{
                    // The prompt is posted only when the file exists and passes the package and
                    // signature check. Otherwise nothing is shown.
                    if (file.exists() && hasSameSignature(apkPath)){
                        Message message = handler.obtainMessage(1);
                        handler.sendMessage(message);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else{
            UpgradeLogger.logInfo(TAG, "mobile apk update complete, itvPackage is null");
        }
    }

    /**
     * The field is initialised before the constructor body runs. The no-argument Handler binds to
     * the looper of the thread that builds UpdateManager, so the dialog is created on that thread.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                //显示dialog,提示升级
                if(dialog!=null && dialog.isShowing()){
                    dialog.cancel();
                    dialog = null;
                }
                // A context that is not an Activity throws ClassCastException here.
                dialog = DialogFactory.createConfirmDialog((Activity)context, new ConfirmDialog.ButtonListener() {

                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        //android 8.0系统需要判断打开未知来源的开关
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            boolean haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
                            if (!haveInstallPermission) {//没有权限
                                Uri packageUri = Uri.parse("package:" + context.getPackageName());
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                return;
                            }
                        }

                        // The file at apkPath is checked again at confirm time, because it may
                        // have been replaced since onPackageFound.
                        if (!hasSameSignature(apkPath)) {
                            UpgradeLogger.logError(TAG, "mobile apk package or signature mismatch");
                            dialog.cancel();
                            return;
                        }

                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(context, context.getPackageName()+ ".fileprovider", new File(apkPath));
                        }else{
                            uri = Uri.fromFile(new File(apkPath));
                        }
                        Log.d("itvyl","uri=="+uri.getPath());
                        // The read grant lets the installer open the content URI.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        context.startActivity(intent);
                        dialog.cancel();
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        dialog.cancel();
                    }

                });
                // The dialog cannot be dismissed by touching outside or pressing back, so the user
                // must choose confirm or cancel.
                dialog.setCancelable(false);
                dialog.setBackCancelable(false);
                dialog.setTitleText(context.getString(R.string.update_title));
                dialog.setContentText(context.getString(R.string.update_alert));
                dialog.setOkText(context.getString(R.string.btn_sure));
                dialog.setCancelText(context.getString(R.string.btn_cancel));
                dialog.show();
            }
        }

    };

    /**
     * Finish and error events are ignored, and exceptions are only printed.
     */
    @Override
    public void onFinish() {

    }

    @Override
    public void onError(int type, String ip, String pkg, String noteCode, String errStep) {

    }

    @Override
    public void onException(Exception e) {
        e.printStackTrace();
    }

    public String getUpgradeUrl() {
        String result = "";
        try {
            result = ItvContext.getParm("cn.drarito.api.config.domain.UPGRADE");
            if(result.startsWith("http://")) {
                result = result.substring(7); //去除http://
                result = result.split("/")[0]; //去除路径
                result = "http://" + result;
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Get request package information address from provider.
     * @return
     * request package information address.
     */
    public String getServerList() {
        // UPGRADE_KEY is passed as the selection, and the rows are then scanned: column 0 is the
        // key and column 1 the address. The first row whose key is "Upgrade" wins. No match, no
        // context or any exception returns null, and the cursor is always closed.
        Cursor cursor = null;
        String requestUri = null;
        try{
            Uri uri = Uri.parse(SERVER_LIST_URI);
            if(context!=null){
                cursor = context.getContentResolver().query(uri, null, UPGRADE_KEY, null, null);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    if (key.equals(UPGRADE_KEY)) {
                        requestUri = cursor.getString(1);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLogger.logError(TAG, "Get Request Package Info Address From Provider Error!");
        } finally {
            if(cursor!=null) cursor.close();
        }
        return requestUri;
    }

    /**
     * Send Broadcast
     * @param action
     * Intent Action
     */
    public void sendUpdateAction(String action) {
        // The broadcast is explicit, aimed at an UpdateReceiver class under this app's package
        // name. With a null context nothing is sent.
        if(context!=null){
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), "cn.drarito.update.core.backstage.UpdateReceiver"));
            intent.setAction(action);
            context.sendBroadcast(intent);
        }
    }

}
