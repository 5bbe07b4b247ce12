/*
 * Callback told which video finished when playNext finds no next episode.
 */
package app.media.client.core.playback.listener;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;

public interface OnCompleteListener {
    void onComplete(VedioBaseInfo vedio);
}
