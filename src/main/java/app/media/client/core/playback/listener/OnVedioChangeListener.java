/*
 * Callback given the next episode when playNext moves on to it, before its URL is requested.
 */
package app.media.client.core.playback.listener;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;

public interface OnVedioChangeListener {
    void onVedioChange(VedioBaseInfo vedio);
}
