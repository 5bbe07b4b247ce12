/*
 * Shows one image advert in a full-size, transparent ImageView. show stores the AdInfo and
 * displays its bitmap, getAdverts returns that AdInfo to the host, and release detaches and
 * recycles the bitmap.
 */
package cn.drarito.client.adverts.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ad.loader.AdInfo;
import app.ad.loader.AdvertsManager;
import app.advert.AdvertDisplay;

/**
 * 图片广告展示
 */
public class AdImageView extends ImageView implements AdvertDisplay {

	/**图片广告*/
	public AdInfo advert;

	/**
	 * 构造展示视图
	 *
	 * @param context the context {@link Context}
	 */
	public AdImageView(Context context) {
		super(context);
		setAdjustViewBounds(true);
		setScaleType(AdvertsManager.scaleType);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setBackgroundColor(0x00000000);
	}

	@Override
	public void show(ViewGroup parnet, AdInfo ad) {
		this.advert = ad;
		// The AdInfo is stored before this check, so an ad without a bitmap is still returned by
		// getAdverts while the previous image stays on screen.
		if (this.advert.getBitmap() == null) {
			return;
		}
		// The static scale type is read again here, so a change made after construction applies to
		// each newly shown ad.
		this.setScaleType(AdvertsManager.scaleType);
		setImageBitmap(advert.getBitmap());
	}

	@Override
	public AdInfo getAdverts() {
		return advert;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Any exception thrown while drawing is caught and dropped, so that frame is skipped
		// instead of propagating out of the draw pass.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
		}
	}

	@Override
	public void release() {
		// The image is detached before recycling so the view never draws a recycled bitmap.
		setImageBitmap(null);
		if(advert!=null && advert.getBitmap()!=null && !advert.getBitmap().isRecycled()){
			advert.getBitmap().recycle();
		}
	}

}
