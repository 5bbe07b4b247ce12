/*
 * Shows a horizontal row: a loading text followed by a spinning image whose size follows the
 * screen density. The rotation starts when the view is attached or made visible and stops when it
 * is detached or hidden. A guard keeps a running animation from being restarted.
 */
package cn.drarito.mobile.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.data.DeviceInfo2;

import cn.drarito.mobile.tv.R;

public class ItvPlayerLoadingView extends LinearLayout {
	
	public TextView loadingText;
	public ImageView loadingImage;
	public Animation rotateAnimation;
	/**
	 * -1 means not yet computed; initViews fills it in.
	 */
	public float scale = -1;

	public ItvPlayerLoadingView(Context context) {
		super(context, null);
		initViews();
	}

	public ItvPlayerLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(); // 初始化界面
	}

	public ItvPlayerLoadingView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		initViews();
	}

	private void initViews() {
    	setBackgroundColor(0x0000);
    	// The context is cast to Activity for DeviceInfo2.screenDensity, so this view must be
    	// created with an Activity context. The check that follows replaces zero, negative or NaN
    	// results with 1.0.
    	if(scale == -1){
    		scale = DeviceInfo2.screenDensity((Activity) getContext());
    	}
		if(!(scale > 0)){
			scale = 1.0f;
		}
    	// Spins from 0 to 359 degrees about the image's own center once per second, repeating
    	// without end.
    	rotateAnimation = new RotateAnimation(0.0f,359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	rotateAnimation.setDuration(1000);
    	rotateAnimation.setRepeatCount(-1);
    	rotateAnimation.setInterpolator(new LinearInterpolator());
    	
    	loadingImage = new ImageView(getContext());
    	// 40 is multiplied by the density scale, for example 60 by 60 pixels at scale 1.5.
    	loadingImage.setLayoutParams(new LinearLayout.LayoutParams((int)(40*scale), (int)(40*scale),Gravity.CENTER));
    	loadingImage.setImageResource(R.drawable.player_loading);

    	loadingText = new TextView(getContext());
    	loadingText.setLayoutParams(new LinearLayout.LayoutParams((int)(LayoutParams.WRAP_CONTENT), (int)(LayoutParams.WRAP_CONTENT),Gravity.CENTER));
    	loadingText.setTextColor(getContext().getResources().getColor(R.color.player_loading_txt_color));
    	loadingText.setTypeface(Typeface.DEFAULT_BOLD);
    	// The text size is 15 scaled pixels, and 10 pixels of right padding separate the text from
    	// the image.
    	loadingText.setTextSize(15);
		loadingText.setPadding(0, 0, 10, 0);
    	loadingText.setText(getResources().getString(R.string.player_loading_text));
    	
    	// LinearLayout defaults to horizontal, so adding the text first puts it to the left of the
    	// image.
    	addView(loadingText);
    	addView(loadingImage);
    }

	
	/**
	 * Divides by the display density and rounds, subtracting 5 first at 240 dpi; at density 1.5
	 * and 240 dpi, 15 gives 7.
	 */
	public int pxToDp(Context context, float px) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int densityDpi = dm.densityDpi;
		float density = dm.density;
		if(densityDpi == 240){
			return (int) (((px - 5) / density) + 0.5f);
		}else{
			return (int) ((px / density) + 0.5f);
		}
	}
	
	
	/**
	 * The null check and the getAnimation test mean a running rotation is left alone;
	 * stopAnimation clears only when one is set.
	 */
	private void startAnimation() {
		if (loadingImage != null && loadingImage.getAnimation() == null) {
			loadingImage.startAnimation(rotateAnimation);
		}
	}

	private void stopAnimation() {
		if (loadingImage != null && loadingImage.getAnimation() != null) {
			loadingImage.clearAnimation();
		}
	}

	/** Subclass overrides **/

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAnimation();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAnimation();
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// The visibility callback and the setVisibility override share this start or stop rule.
		if (visibility == View.VISIBLE) {
			startAnimation();
		} else {
			stopAnimation();
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			startAnimation();
		} else {
			stopAnimation();
		}
	}
}
