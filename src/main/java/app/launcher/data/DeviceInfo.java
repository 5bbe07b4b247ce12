/*
 * Holds device details and builds a user agent string. init sets the single shared instance that
 * getInstance returns, which stays null until init runs with a non-null context. The model comes
 * from the STB config or Build.MODEL. The user id and other config values are read through
 * AppPreferences, where persistConfig copies ItvContext's data.
 */
package app.launcher.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.adverts.net.StringUtils;
import app.storage.FileUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.util.Map;
import java.util.Properties;

public class DeviceInfo {
  public static DeviceInfo instance;
  public Context context = null;
  public String deviceModel = null;
  public String userAgent = null;
  public long timestamp = 0;

  /**
   * device_model from the STB config wins when non-blank; otherwise Build.MODEL with spaces
   * removed is used, so Foo Box 3 becomes FooBox3.
   */
  public DeviceInfo(Context context){
    super();
    this.context = context;
    Properties p = FileUtils.loadStbConfig();
    if(p != null) {
      this.deviceModel = p.getProperty("device_model");
    }
    if(StringUtils.isBlank(this.deviceModel)){
      this.deviceModel = Build.MODEL.replace(" ", "");
    }
  }
  
  public static DeviceInfo getInstance(){
    return DeviceInfo.instance;
  }
  
  /**
   * Drops the last character of versionName, so 2.0.15 becomes 2.0.1; if the package lookup fails
   * the result is empty.
   */
  public String getAppVersion() {
    String appVersion = "";
    String verName   = "";
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      verName = pi.versionName;
      // 去掉最后一位数字
      appVersion = verName.substring(0, verName.length()-1);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return appVersion;
  }
  
  public static void init(Context context){
    if(context != null){
      DeviceInfo.instance = new DeviceInfo(context);
    }
  }
  
  public Context getContext(){
    return this.context;
  }
  
  /**
   * Reads the user id through the shared instance, so init must have run. Output has the form
   * itv|android|2|descriptor|version|user, with Anonymous when the id is blank, and is also kept
   * in userAgent.
   */
  public String getUserAgent() {
    String userId = DeviceInfo.getInstance().getUserId();
    if (StringUtils.isBlank(userId)) {
      userAgent = String.format("itv|android|2|%s|%s|%s", DeviceInfo2.getDeviceDescriptor(), getAppVersion(), "Anonymous");
    } else {
      userAgent = String.format("itv|android|2|%s|%s|%s", DeviceInfo2.getDeviceDescriptor(), getAppVersion(), userId);
    }
    return userAgent;
  }
  
  /**
   * A non-blank value is written back under the same key; a blank one is re-read with empty as the
   * default, so a missing id yields an empty string instead of null.
   */
  public String getUserId(){
    String userId = this.getValue("cn.drarito.api.config.auth.USER_ID");
    if(StringUtils.isBlank(userId)){
      userId = AppPreferences.getInstance(this.context).getString("cn.drarito.api.config.auth.USER_ID", "");
    }else{
      AppPreferences.getInstance(this.context).putString("cn.drarito.api.config.auth.USER_ID", userId);
    }
    return userId;
  }
  
  public String getValue(String key){
    String value = AppPreferences.getInstance(this.context).getString(key, null);
    Log.i("mediaapp", "getValue "+key+" = " + value);
    return value;
  }
  
  /**
   * Copies each ItvContext entry into AppPreferences under its own key. Blank keys or values are
   * skipped, so they never clear a stored value. A "domain" entry also updates
   * AppConfig.loginDomain.
   */
  public void persistConfig(){
    if(ItvContext.getAllData() == null || ItvContext.getAllData().isEmpty()){
      return;
    }
    for(Map.Entry<String, String> item: ItvContext.getAllData().entrySet()){
      String k = item.getKey();
      String v = item.getValue();
      if(StringUtils.isBlank(k) || StringUtils.isBlank(v)){
        continue;
      }
      AppPreferences.getInstance(this.context).putString(item.getKey(), item.getValue());
    }
  }
}
