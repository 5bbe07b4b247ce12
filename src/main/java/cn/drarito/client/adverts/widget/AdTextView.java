/*
 * Shows a text advert as a single line that scrolls as a marquee. show puts the AdInfo's content
 * into the view, and release only drops the stored AdInfo.
 */
package cn.drarito.client.adverts.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ad.loader.AdInfo;
import app.util.DisplayUtil;
import app.advert.AdvertDisplay;

/**
 * 文本广告展示
 */
public class AdTextView extends TextView implements AdvertDisplay {

	/**文本广告*/
	public AdInfo advert;

	/**
	 * 构造展示视图
	 *
	 * @param context the context {@link Context}
	 */
	public AdTextView(Context context) {
		super(context);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A repeat limit of -1 makes the marquee loop without end.
		setMarqueeRepeatLimit(-1);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setSingleLine(true);
		// The text size is set in raw pixels, scaled from a base of 24 by DisplayUtil.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scaleSize(getContext(), 24));
		setTextColor(0xFFE7F6FF);
		setBackgroundColor(0x00000000);
	}

	@Override
	public void show(ViewGroup parnet, AdInfo ad) {
		this.advert = ad;
		setText(this.advert.getContent());
	}

	@Override
	public AdInfo getAdverts() {
		return advert;
	}

	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only focus gain reaches TextView; focus loss is never forwarded.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public boolean isFocused() {
		// TextView runs its marquee only while focused, so always reporting focus keeps the text
		// scrolling whether or not the view holds real focus.
		return true;
	}

	@Override
	public void release() {
		advert = null;
	}

}
