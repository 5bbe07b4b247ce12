/*
 * Each load entry point records the target view, position id and sub id, asks the AdvertsManager
 * singleton for adverts, and registers refreshListener. The async callback frees the old list and
 * views through clearAdverts, stores a copy of the new list and lays it out with showAdvertsFlip,
 * where fillSlot builds one view per page. Image adverts then fetch their content in a second
 * async call that ends in ImageAdCallback. reloadAdverts replays the stored arguments, so
 * advertsView must be set by a load or attachAdverts before a refresh fires.
 */
package app.advert.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.ad.loader.AdInfo;
import app.ad.loader.AdLoadListener;
import app.ad.loader.AdvertsManager;
import app.util.StringUtil;
import app.advert.AdvertDisplay;

import cn.drarito.client.adverts.widget.AdImageView;
import cn.drarito.client.adverts.widget.AdTextView;
import cn.drarito.client.adverts.widget.AdvertsView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the advert list for one position, fills the AdvertsView pages, and reloads when AdvertsManager
 * signals a refresh.
 */
public class AdvertsController {
    /**
     * Replaced by a copy of each loaded list after clearAdverts has emptied the old one; its size
     * picks the layout in showAdvertsFlip.
     */
    public List<AdInfo> adverts = new ArrayList();
    /**
     * Every AdImageView created by fillSlot, kept so clearAdverts can release them before the next
     * list is shown.
     */
    public List<AdImageView> adImageViews = new ArrayList();
    public AdvertsView advertsView = null;
    /**
     * positionId and subId are the arguments reloadAdverts passes back in to repeat the last
     * request.
     */
    public String positionId = null;
    public String subId = null;
    /**
     * A refresh loads again as the last load did: one filtered by subId through loadAdverts, any
     * other through loadAdvertsDefault.
     */
    public AdvertsManager.OnRefreshListener refreshListener = new AdvertsManager.OnRefreshListener() {
        @Override
        public void onRefresh() {
            AdvertsController.this.reloadAdverts();
        }
    };

    /**
     * Replaces whatever the page holds with one view for adInfo, or leaves it empty when adInfo is
     * null; with needProgress every advert becomes an image view, otherwise the advert type
     * decides.
     */
    private void fillSlot(ViewGroup slot, AdInfo adInfo, boolean needProgress) {
        slot.removeAllViews();
        View view = null;
        AdvertDisplay advertDisplay = null;
        if (adInfo != null) {
            Context ctx = slot.getContext();
            AdImageView adImageView;
            if (needProgress) {
                // while loading, every advert is shown as an image
                adImageView = new AdImageView(ctx);
                view = adImageView;
                advertDisplay = adImageView;
                if (this.adImageViews == null) {
                    this.adImageViews = new ArrayList();
                }

                this.adImageViews.add(adImageView);
                AdvertsManager.getInstance().loadAdContent(ctx, adInfo, new ImageAdCallback(adImageView));
            } else {
                // Type 12 gets an image view whose content is fetched asynchronously, type 14 a
                // text view with no fetch, and any other type leaves the page empty.
                switch (adInfo.getAdType()) {
                    case 12:
                        adImageView = new AdImageView(ctx);
                        view = adImageView;
                        advertDisplay = adImageView;
                        if (this.adImageViews == null) {
                            this.adImageViews = new ArrayList();
                        }

                        this.adImageViews.add(adImageView);
                        AdvertsManager.getInstance().loadAdContent(ctx, adInfo, new ImageAdCallback(adImageView));
                        break;
                    case 14:
                        AdTextView adTextView = new AdTextView(ctx);
                        view = adTextView;
                        advertDisplay = adTextView;
                        break;
                    default:
                        break;
                }
            }

            if (view != null) {
                // show receives the whole AdvertsView as its container, not the page, and runs
                // before the view is attached to the page.
                advertDisplay.show(this.advertsView, adInfo);
                slot.addView(view);
            }
        }

    }

    private void refreshAdverts() {
        this.showAdvertsFlip(false);
    }

    private void showAdvertsFlip(boolean needProgress) {
        int size = this.adverts.size();
        // A single advert goes into the first page and no flipping is started.
        if (size == 1) {
            AdInfo advertsData = this.adverts.get(0);
            this.advertsView.updateBackground();
            this.fillSlot(this.advertsView.getChildAt(0), advertsData, needProgress);
        } else {
            // An empty list returns here, before switchIndex is reached.
            if (size <= 1) {
                return;
            }

            // fillSlot clears page 0 on every call, so only the last advert with a non-blank
            // material path stays there, though each such advert still adds an image view and
            // starts a content load.
            if (needProgress) {
                Iterator iterator = this.adverts.iterator();

                while(iterator.hasNext()) {
                    AdInfo adInfo = (AdInfo)iterator.next();
                    if (!StringUtil.isBlank(adInfo.getMaterialPath())) {
                        this.fillSlot(this.advertsView.getChildAt(0), adInfo, needProgress);
                    }
                }
            } else {
                // One page per extra advert, capped at two: 2 adverts give 1, 3 give 2, 5 give 2.
                int advertSlotSize = size > 3 ? 2 : size - 1;
                this.advertsView.addPages(advertSlotSize);

                for(int i = 0; i < this.advertsView.getChildCount(); ++i) {
                    ViewGroup v = this.advertsView.getChildAt(i);
                    // Pages beyond the list wrap to its start: with 2 adverts and 3 pages, pages
                    // 0, 1 and 2 show adverts 0, 1 and 0.
                    int index = i >= size ? i % size : i;
                    AdInfo info = this.adverts.get(index);
                    this.fillSlot(v, info, false);
                }

                this.advertsView.startFlipping();
            }
        }

        this.advertsView.switchIndex();
    }

    /**
     * Filtered request whose result is laid out with needProgress true, so every advert is shown
     * as an image.
     */
    public void loadAdverts(AdvertsView container, String timePoint, String contextURL) {
        this.advertsView = container;
        this.positionId = timePoint;
        this.subId = contextURL;
        AdvertsManager config = AdvertsManager.getInstance();
        config.requestFilteredAds(container.getContext(), timePoint, this.subId, new AdLoadListener() {
            @Override
            public void onAdsLoaded(List<AdInfo> adInfoList) {
                // Clearing first recycles the old bitmaps and releases the old image views before
                // the list is replaced.
                if (AdvertsController.this.adverts != null) {
                    AdvertsController.this.clearAdverts();
                }

                // A null list leaves adverts empty after the clear, so showAdvertsFlip returns
                // without drawing.
                if (adInfoList != null) {
                    AdvertsController.this.adverts = new ArrayList(adInfoList);
                }

                AdvertsController.this.showAdvertsFlip(true);
            }
        });
        // Registered on every call, including calls made by reloadAdverts from this same listener.
        config.addOnRefreshListener(this.refreshListener);
    }

    public void loadAdvertsDefault(AdvertsView container, String timePoint) {
        this.loadAdvertsCacheFirst(container, timePoint, null);
    }

    /**
     * Same flow as loadAdverts but with a paged request, laid out with needProgress false, so the
     * advert type picks each view and several adverts flip.
     */
    public void loadAdvertsCacheFirst(AdvertsView container, String timePoint, String depcode) {
        this.advertsView = container;
        this.positionId = timePoint;
        this.subId = depcode;
        AdvertsManager config = AdvertsManager.getInstance();
        config.requestPagedAdsFiltered(container.getContext(), timePoint, this.subId, new AdLoadListener() {
            @Override
            public void onAdsLoaded(List<AdInfo> adInfoList) {
                if (AdvertsController.this.adverts != null) {
                    AdvertsController.this.clearAdverts();
                }

                if (adInfoList != null) {
                    AdvertsController.this.adverts = new ArrayList(adInfoList);
                }

                AdvertsController.this.refreshAdverts();
            }
        });
        config.addOnRefreshListener(this.refreshListener);
    }

    /**
     * Binds a view and position without requesting; subId keeps its earlier value, so a later
     * refresh takes whichever load path that value selects.
     */
    public void attachAdverts(AdvertsView container, String timePoint) {
        this.advertsView = container;
        this.positionId = timePoint;
        AdvertsManager config = AdvertsManager.getInstance();
        config.addOnRefreshListener(this.refreshListener);
    }

    /**
     * Recycles each bitmap not already recycled, then releases every tracked image view; both
     * lists are emptied in place.
     */
    public void clearAdverts() {
        if (this.adverts != null && this.adverts.size() > 0) {
            Iterator iterator = this.adverts.iterator();

            while(iterator.hasNext()) {
                AdInfo adInfo = (AdInfo)iterator.next();
                if (adInfo.getBitmap() != null && !adInfo.getBitmap().isRecycled()) {
                    adInfo.getBitmap().recycle();
                }
            }

            this.adverts.clear();
        }

        if (this.adImageViews != null && this.adImageViews.size() > 0) {
            Iterator iterator1 = this.adImageViews.iterator();

            while(iterator1.hasNext()) {
                AdImageView adImageView = (AdImageView)iterator1.next();
                adImageView.release();
            }

            this.adImageViews.clear();
        }

    }

    /**
     * advertsView must already be set, since both load paths call getContext on it.
     */
    public void reloadAdverts() {
        if (this.subId != null) {
            this.loadAdverts(this.advertsView, this.positionId, this.subId);
        } else {
            this.loadAdvertsDefault(this.advertsView, this.positionId);
        }
    }

    /**
     * Bound to one AdImageView from fillSlot; it shows the first item of the loaded list in that
     * view, and a null or empty list only updates the background.
     */
    public class ImageAdCallback implements AdLoadListener {
        public AdImageView imageView;

        public ImageAdCallback(AdImageView view) {
            this.imageView = view;
        }

        @Override
        public void onAdsLoaded(List<AdInfo> adInfoList) {
            AdvertsController.this.advertsView.updateBackground();
            if (adInfoList != null && !adInfoList.isEmpty()) {
                this.imageView.show(AdvertsController.this.advertsView,
                        adInfoList.get(0));
                if (AdvertsController.this.advertsView != null) {
                    AdvertsController.this.advertsView.notifyAdReceived();
                }

            }
        }
    }
}
