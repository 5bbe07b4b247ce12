/*
 * Keeps a per-program favorite flag in sync with the server through add, delete and query
 * requests, and pushes each outcome to the registered OnToggleListener observers. Each request
 * callback first notifies listeners and then writes the same value into favoriteCache, so the
 * cache holds the last state the listeners were told. queryFavorite answers from that cache when
 * it can; the shared favorited flag, set through queryFavoriteRefresh, makes it ask the server
 * instead. Listeners register through setOnFavoriteStateListener, and only they receive results,
 * since no method returns one.
 */
package app.player.control;

import android.database.Observable;

import app.itv.core.types.RecordAction;
import app.media.client.core.playback.listener.OnToggleListener;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.FavoriteRetrofitRequest;

import java.util.HashMap;

/**
 * Caches favorite state per program and reports every result to listeners through
 * onToggle.
 */
public class FavoriteManager extends Observable<OnToggleListener> {

    /**
     * Shared instance, created by the first getInstance call and reused after that.
     */
    public static FavoriteManager instance;

    /**
     * Lookups rely on VedioDetailInfo's equals and hashCode, as with any HashMap key; a missing
     * key means "ask the server".
     */
    public HashMap<VedioDetailInfo, Boolean> favoriteCache = new HashMap<VedioDetailInfo, Boolean>();

    /**
     * While true, queryFavorite skips the cache and always sends a QUERY request; only
     * queryFavoriteRefresh changes it, and the value sticks for every later query.
     */
    public boolean favorited = false;

    public static FavoriteManager getInstance() {

        if (instance == null) {
            instance = new FavoriteManager();
        }

        return instance;
    }

    /**
     * On failure the item is assumed to still be favorited, so listeners get true; on success they
     * get false. Because listeners run before the cache write, a listener that queries during
     * onToggle still sees the old cached value.
     */
    public void removeFavorite(final VedioDetailInfo bInfo) {
        (new FavoriteRetrofitRequest(RecordAction.DELETE, null, bInfo))
                .request(new IRequest.RequestCallback() {

                    @Override
                    public void success(IRequest request) {
                        notifyListeners(false);
                        favoriteCache.put(bInfo, false);
                    }

                    @Override
                    public void failure(IRequest request, Throwable error) {
                        notifyListeners(true);
                        favoriteCache.put(bInfo, true);
                    }

                });
    }

    /**
     * After clearing, the next queryFavorite for each program goes to the server (when logged in).
     */
    public void clearCache() {
        favoriteCache.clear();
    }

    /**
     * Mirror of removeFavorite: success reports and caches true, failure reports and caches false
     * as if the item was never added.
     */
    public void addFavorite(final VedioDetailInfo bInfo) {
        (new FavoriteRetrofitRequest(RecordAction.ADD, null, bInfo))
                .request(new IRequest.RequestCallback() {

                    @Override
                    public void success(IRequest request) {
                        notifyListeners(true);
                        favoriteCache.put(bInfo, true);
                    }

                    @Override
                    public void failure(IRequest request, Throwable error) {
                        notifyListeners(false);
                        favoriteCache.put(bInfo, false);
                    }

                });
    }

    /**
     * Checks run in order: logged out gives false with no request and no cache change; a cache hit
     * with favorited false returns the cached value (for example X cached as true reports true at
     * once); otherwise a QUERY request is sent.
     */
    public void queryFavorite(final VedioDetailInfo bInfo) {
        if (!ItvContext.isLogin()) {
            notifyListeners(false);
            return;
        }

        if (!favorited && favoriteCache.containsKey(bInfo)) {
            notifyListeners(favoriteCache.get(bInfo));
            return;
        }

        (new FavoriteRetrofitRequest(RecordAction.QUERY, null, bInfo))
                .request(new IRequest.RequestCallback() {

                    @Override
                    public void success(IRequest request) {
                        // The cast assumes the callback is handed the same FavoriteRetrofitRequest
                        // that issued it.
                        FavoriteRetrofitRequest fresq = (FavoriteRetrofitRequest) request;
                        notifyListeners(fresq.isFaved());
                        favoriteCache.put(bInfo, fresq.isFaved());
                    }

                    @Override
                    public void failure(IRequest request, Throwable error) {
                        notifyListeners(false);
                        // A failed query leaves no cached value, so later queries ask the server
                        // again.
                        favoriteCache.remove(bInfo);
                    }

                });
    }

    /**
     * Passing true forces a server query now and for all later queries until this is called again
     * with false.
     */
    public void queryFavoriteRefresh(VedioDetailInfo bInfo, boolean refresh) {
        favorited = refresh;
        queryFavorite(bInfo);
    }

    /**
     * Walking the list from the end means an observer that unregisters itself inside onToggle does
     * not make the next one be skipped.
     */
    private void notifyListeners(boolean favorited) {

        synchronized (mObservers) {

            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onToggle(favorited);
            }
        }
    }

    public void setOnFavoriteStateListener(OnToggleListener listener) {

        synchronized (mObservers) {

            // Android's Observable.registerObserver throws if the observer is already present, so
            // it is removed first; re-adding puts it last, which makes it the first one notified.
            if (mObservers.contains(listener)) {
                unregisterObserver(listener);
            }

            registerObserver(listener);
        }
    }
}
