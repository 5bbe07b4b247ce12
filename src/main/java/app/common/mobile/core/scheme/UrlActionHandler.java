package app.common.mobile.core.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.adverts.net.UrlUtils;
import app.continueplay.ContinuePlayCallback;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioDetailDAO;
import cn.drarito.mobile.tv.activity.PlayerActivity;

import java.net.URLDecoder;
import java.util.Map;

/**
 * Runs the app actions that a web page (WebFragment) asks for with a link holding
 * "linglongapp&": the text after the marker is a query such as "type=1&value=&lt;id&gt;". The
 * types are those of the home page's hot links (HomeFragment): 0 opens the URL-encoded value in
 * the browser, 1 plays the content whose id is the value.
 */
public class UrlActionHandler {

    /**
     * @param params  the text after the marker
     * @param callUrl the page URL before the marker
     * @throws IllegalArgumentException for a missing or unknown type; its message is shown to the user
     */
    public static void handle(String params, final Activity activity, String callUrl) throws Exception {
        Log.d("itvapp", "UrlActionHandler " + params + " from " + callUrl);
        // parseQueryParams reads the part after a '?' that is not the first character
        Map<String, String> map = UrlUtils.parseQueryParams("linglongapp?" + params);
        int type = Integer.parseInt(map.get("type"));
        String value = map.get("value") == null ? null : URLDecoder.decode(map.get("value"), "UTF-8");
        switch (type) {
            case 0:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                break;
            case 1:
                VedioDetailDAO.load(null, value, new ICallback.AbsCallback() {
                    @Override
                    public void success(Object result) {
                        if (result == null) {
                            return;
                        }
                        Intent intent = new Intent(activity, PlayerActivity.class);
                        intent.putExtra("PARM_VEDIO", (VedioDetailInfo) result);
                        intent.putExtra("continueTag", ContinuePlayCallback.ContinueChoice.SHOWCONFIMCONTINUE);
                        activity.startActivity(intent);
                    }
                });
                break;
            default:
                throw new IllegalArgumentException(params);
        }
    }
}
