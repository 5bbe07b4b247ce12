/*
 * Callback receiving a video and its resolved play URL once the URL request succeeds, before the
 * player starts.
 */
package app.media.client.core.playback.listener;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;

public interface OnUrlRequestCompleteListener {
    void onUrlRequestComplete(VedioBaseInfo vedio, PlayUrl.UrlInfo urlInfo);
}
