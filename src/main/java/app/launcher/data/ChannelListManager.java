/*
 * Caches the full channel list in a process-wide singleton. requestChannels sends an
 * AllChannelRetrofitRequest only when the cache is empty and otherwise answers at once from it.
 * success fills the cache, failure clears it, and both forward to the last registered callback.
 */
package app.launcher.data;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.AllChannelRetrofitRequest;

import java.util.ArrayList;
import java.util.List;

public class ChannelListManager implements IRequest.RequestCallback {
    public interface ChannelListCallback {
        void onChannelsLoaded(List<VedioDetailInfo> nodes);

        void failure(Throwable t);
    }

    public static ChannelListManager instance;
    public List<VedioDetailInfo> channels = new ArrayList<VedioDetailInfo>();
    public ChannelListCallback callback;

    public static ChannelListManager getInstance() {
        if (instance == null) {
            synchronized (ChannelListManager.class) {
                if (instance == null) {
                    instance = new ChannelListManager();
                }
            }
        }
        return instance;
    }

    public void clear() {
        channels.clear();
    }

    public List<VedioDetailInfo> getChannels() {
        return channels;
    }

    public void requestChannels(ChannelListCallback callback) {
        // Replaces any earlier callback, so with overlapping calls only the most recent caller
        // hears the result.
        this.callback = callback;
        if (channels.isEmpty()) {
            AllChannelRetrofitRequest request = new AllChannelRetrofitRequest();
            request.request(this);
        } else if (this.callback != null) {
            // On a cache hit the callback runs synchronously, inside this call.
            this.callback.onChannelsLoaded(channels);
        }
    }

    @Override
    public void failure(IRequest request, Throwable t) {
        // Clearing on failure makes the next requestChannels go back to the network.
        channels.clear();
        if (this.callback != null) {
            this.callback.failure(t);
        }
    }

    @Override
    public void success(IRequest request) {
        AllChannelRetrofitRequest r = (AllChannelRetrofitRequest) request;
        // Replaces the cached list with the request's result instead of adding to it.
        channels = r.getList();
        if (this.callback != null) {
            this.callback.onChannelsLoaded(channels);
        }
    }

}
