/*
 * Builds request parameters from fields of UpdateManager.configuration and sends them through
 * executeRequest, which pairs a new DefaultRequestSerializer and DefaultResponseParser with an
 * executor from UpdateManager.dataStore.makeExecutor. queryUpgrade sends configuration.extraParams
 * when that map is set, otherwise the map from buildBaseParams, plus update_mode. reportUpgrade
 * fills most report fields from the configuration and forwards them to sendUpgradeReport, which
 * builds a fresh map. Both public entry points pick the base URL the same way, description when
 * storeName is "3" and fileName otherwise, and cast the executor's result to JSONObject.
 */
package app.upgrade.api;

import app.update.config.UpdateManager;
import app.upgrade.ApiEndpoint;
import app.upgrade.error.DownloadException;
import app.upgrade.error.NetworkException;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.http.RequestCodes;
import app.upgrade.http.request.RequestSerializer;
import app.upgrade.http.request.ResponseParser;
import app.upgrade.http.request.impl.DefaultRequestSerializer;
import app.upgrade.http.request.impl.DefaultResponseParser;
import app.upgrade.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * UpgradeApi
 * 升级服务器接口
 */
public class UpgradeApi {
    public static final String LOG_TAG = "itvUpgrade";

    /**
     * 获取基础参数
     */
    private Map<String, String> buildBaseParams() {
        // Each call returns a new map, so callers may add keys without touching shared state; keys
        // are paired with the configuration fields exactly as written below.
        Map<String, String> ret = new HashMap<String, String>();
        ret.put("mcid", UpdateManager.configuration.savePath);
        ret.put("oid", UpdateManager.configuration.iconUrl);
        ret.put("chip_type", UpdateManager.configuration.notifyIcon);
        ret.put("mac_addr", StringUtils.normalizeCode(UpdateManager.configuration.cacheKey, ":"));
        ret.put("product_model", UpdateManager.configuration.companyName);
        ret.put("encrypt", UpdateManager.configuration.productId);
        ret.put("update_type", UpdateManager.configuration.storeName);
        // ctid is always present: a null or empty proxyHost is sent as an empty string rather than
        // left out.
        ret.put("ctid", StringUtils.isNullOrEmpty(UpdateManager.configuration.proxyHost) ? "" : UpdateManager.configuration
                .proxyHost);
        ret.put("ukey", UpdateManager.configuration.getAppKey());
        
        // Drops one trailing letter from authToken, e.g. "2.1.5b" becomes "2.1.5" and "2.1ab"
        // becomes "2.1a"; the empty check keeps charAt from running on an empty string.
        String appversion = UpdateManager.configuration.authToken;
        if (!StringUtils.isNullOrEmpty(appversion) && Character.isLetter(appversion.charAt(appversion.length() - 1)))
            appversion = appversion.substring(0, appversion.length() - 1);
        // With storeName "3", local_version comes from upgradeType and manufacture_id is added
        // only when serverUrl is non-empty; otherwise appname and the trimmed authToken are sent,
        // so the trimming above matters only in this else branch.
        if ("3".equals(UpdateManager.configuration.storeName)) {
            ret.put("local_version", UpdateManager.configuration.upgradeType);
            if (!StringUtils.isNullOrEmpty(UpdateManager.configuration.serverUrl))
                ret.put("manufacture_id", UpdateManager.configuration.serverUrl);
        }else {
            ret.put("appname", UpdateManager.configuration.proxyUser);
            ret.put("local_version", appversion);
        }
        
        return ret;
    }
    


    /**
     * 发送Http请求, 并且根据serializer和parser进行数据解析
     * @param pathUrl
     * @param extraParams				请求参数
     * @param timeoutSeconds
     * @return
     * @throws DownloadException
     * @throws NetworkException
     */
    private JSONObject executeRequest(String pathUrl,Map<String, String> extraParams,int timeoutSeconds)
			throws DownloadException, NetworkException {
        
    	// Which serializer method is used depends on the executor: HttpClientExecutor calls
    	// toQueryString and SimpleHttpExecutor calls toPayload.
    	RequestSerializer serializer = new DefaultRequestSerializer();
    	ResponseParser parser = new DefaultResponseParser();
    	// timeoutSeconds only selects the executor; both callers in this class pass
    	// RequestCodes.MODE_UPDATE, value 10.
    	return (JSONObject)(UpdateManager.dataStore.makeExecutor(timeoutSeconds).execute(serializer, parser, pathUrl, extraParams));
    }

    /**
     * 获取更新包信息<br>
     *
     * @param updateMode         更新类型
     * @return 返回的更新包json
     * @throws NetworkException
     * @throws DownloadException
     */
    public JSONObject queryUpgrade(String updateMode) throws NetworkException, DownloadException {
        // When extraParams is set, that shared configuration map itself receives update_mode, so
        // the value stays in it for later calls; when it is null a fresh base map is built each
        // time.
        Map ret = UpdateManager.configuration.extraParams;
        if (ret == null) {
        	ret = buildBaseParams();
        }
        ret.put("update_mode", updateMode);
        // The base URL is description when storeName is "3", otherwise fileName. The same choice is
        // made in reportUpgrade.
        return executeRequest("3".equals(UpdateManager.configuration.storeName) ? 
        		(UpdateManager.configuration.description + ApiEndpoint.UPDATE.path) : (UpdateManager.configuration.fileName + ApiEndpoint.UPDATE.path) ,ret, RequestCodes.MODE_UPDATE);
    }
    
    /**
     * Pulls device fields from the configuration: savePath is sent as the report's mcid, userName
     * as username and iconUrl as oid, while the caller's own savePath argument ends up as
     * update_time.
     */
    public JSONObject reportUpgrade(String action, String beforeUpdate, String afetUpdate, String beginTime,
                                String endTime, String status, String fileSize, String savePath,String failureInfo, String uType) 
    								throws NetworkException, DownloadException {
    	
    	String chipType = UpdateManager.configuration.notifyIcon;
    	String productModel = UpdateManager.configuration.companyName;
    	String url = "3".equals(UpdateManager.configuration.storeName) ? 
    			UpdateManager.configuration.description : UpdateManager.configuration.fileName;
    	
    	return sendUpgradeReport(url, action, UpdateManager.configuration.savePath, UpdateManager.configuration.userName, chipType, productModel, beforeUpdate, afetUpdate,
    			UpdateManager.configuration.iconUrl, beginTime, endTime, status, fileSize, savePath, failureInfo,uType);
    }

    /**
     * 升级上报, 发送传递过来的参数到服务器
     * @return
     * @throws DownloadException
     * @throws NetworkException
     */
    public JSONObject sendUpgradeReport(String basePath, String action, String macAddr, String username, String chipType, String productModel,
                                         String beforeUpdate, String afetUpdate, String productId, String beginTime, String endTime, String status,
                                         String fileSize, String savePath,String failureInfo, String uType) 
    								throws DownloadException, NetworkException {
    	
        // Values are stored as given; a null argument reaches toQueryString, which appends it as
        // the text "null".
        Map ret = new HashMap();
        ret.put("action", action);
        ret.put("mcid", macAddr);
        ret.put("pt", UpdateManager.configuration.upgradeMode);
    	// dt is always the literal "2" for reports.
    	ret.put("dt", "2");
        ret.put("username", username);
        ret.put("chip_type", chipType);
        ret.put("product_model", productModel);
        ret.put("before_version", beforeUpdate);//version number before update
        ret.put("after_version", afetUpdate);//version number after update
        ret.put("oid", productId);
        ret.put("begin_time", beginTime);//update begin time
        ret.put("end_time", endTime);//update end time
        ret.put("status", status);
        ret.put("file_size", fileSize);//file size
        ret.put("update_time", savePath);//update time
        ret.put("description", failureInfo);
        ret.put("u_type", uType);
        UpgradeLogger.logInfo(LOG_TAG, "==========================Upgrade Reporting Begin : " + action + "==========================");
        
        // The report goes to basePath plus the REPORT endpoint path, with the same executor
        // selector as queries.
        return executeRequest(basePath + ApiEndpoint.REPORT.path, ret, RequestCodes.MODE_UPDATE);
        
    }
}
