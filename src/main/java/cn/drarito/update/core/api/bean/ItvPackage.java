package cn.drarito.update.core.api.bean;

import android.text.TextUtils;

import app.upgrade.InstallState;

import org.json.JSONObject;

/**
 * One update package as the upgrade server describes it, plus the state the client adds while
 * checking, downloading and installing it. The server's JSON is kept as it came (setJson), so the
 * saved copy in "<cache>/upgrade/package" parses back through fromJson.
 */
public class ItvPackage {
    // From the server
    public String name;
    public String suffix;
    public String version;
    public String url;
    public String md5;
    public int size;
    public long interval;
    public int silentMode;
    public int type;
    public String title;
    public String description;

    // Set by the client
    public String json;
    public InstallState installState;
    public String installPath;
    public String status;
    public String updateType;
    public String message;
    public boolean silent;

    /**
     * Returns null for a null object. Missing keys leave their field empty (0 for numbers).
     */
    public static ItvPackage fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ItvPackage pkg = new ItvPackage();
        pkg.name = json.optString("name");
        pkg.suffix = json.optString("suffix");
        pkg.version = json.optString("version");
        pkg.url = json.optString("url");
        pkg.md5 = json.optString("md5");
        pkg.size = json.optInt("size");
        pkg.interval = json.optLong("interval");
        pkg.silentMode = json.optInt("silent_mode");
        pkg.type = json.optInt("type");
        pkg.title = json.optString("title");
        pkg.description = json.optString("description");
        return pkg;
    }

    public String getName() {
        return name;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Seconds until the next check.
     */
    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public int getSilentMode() {
        return silentMode;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public InstallState getInstallState() {
        return installState;
    }

    public void setInstallState(InstallState installState) {
        this.installState = installState;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * True while no message has been set, so the first message given stays.
     */
    public boolean isStatusUpdatable() {
        return TextUtils.isEmpty(message);
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
