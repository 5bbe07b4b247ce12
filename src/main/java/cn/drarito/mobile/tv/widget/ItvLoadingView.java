/*
 * Shows a loading indicator: two stacked images spin counterclockwise at different speeds under a
 * centered label that reads LOADING or a percentage. The animations start when the view is
 * attached or made visible and stop when it is detached or hidden. setProgress drives both the
 * label text and the view's visibility.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

public class ItvLoadingView extends FrameLayout {
	public TextView progressText;
	public ImageView firstImage;
	public ImageView secondImage;
	public Animation firstAnimation;
	public Animation secondAnimation;

	public ItvLoadingView(Context context) {
		super(context, null);
		initViews();
	}

	public ItvLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(); // 初始化界面
	}

	public ItvLoadingView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		initViews();
	}

	private void initViews() {
		// 0x0000 is a fully transparent color.
		setBackgroundColor(0x0000);
		
		// Rotates from 0 to -360 degrees about the parent's center, one turn per second, repeating
		// without end (-1 is Animation.INFINITE). The second layer takes 2300 ms per turn, so the
		// two layers drift against each other.
		firstAnimation = new RotateAnimation(0.0f,-360.0f,Animation.RELATIVE_TO_PARENT,0.5f,Animation.RELATIVE_TO_PARENT,0.5f);
		firstAnimation.setDuration(1000);
		firstAnimation.setRepeatCount(-1);
		firstAnimation.setInterpolator(new LinearInterpolator());
		
		firstImage = new ImageView(getContext());
		firstImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,Gravity.CENTER));
		firstImage.setImageResource(R.drawable.loading_1);
		
		progressText = new TextView(getContext());
		progressText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,Gravity.CENTER));
		progressText.setTextColor(0xffffffff);
		progressText.setTypeface(Typeface.DEFAULT_BOLD);
		progressText.setGravity(Gravity.CENTER);
		// The value returned by pxToDp for 15 is used as the text size, which TextView reads as
		// scaled pixels.
		progressText.setTextSize(pxToDp(getContext(),15));
		progressText.setText("LOADING");
		
		secondAnimation = new RotateAnimation(0.0f,-360.0f,Animation.RELATIVE_TO_PARENT,0.5f,Animation.RELATIVE_TO_PARENT,0.5f);
		secondAnimation.setDuration(2300);
		secondAnimation.setRepeatCount(-1);
		secondAnimation.setInterpolator(new LinearInterpolator());
		
		secondImage = new ImageView(getContext());
		secondImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,Gravity.CENTER));
		secondImage.setImageResource(R.drawable.loading_2);
		// Children added later draw on top, so the second image sits at the back, the first image
		// over it and the text in front.
		addView(secondImage); 
		addView(firstImage); 
		addView(progressText);
	}
	
	/**
	 * Divides by the display density and rounds, subtracting 5 first at 240 dpi. Example: density
	 * 1.5 at 240 dpi gives (15 - 5) / 1.5 + 0.5 = 7.17, so 7; density 2 gives 15 / 2 + 0.5 = 8.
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
	 * Only the first image's animation is checked, and both layers start or clear together, so
	 * repeated calls do not restart a running spin.
	 */
	private void startAnimations() {
		if (firstImage != null && firstImage.getAnimation() == null) {
			secondImage.startAnimation(secondAnimation);
			firstImage.startAnimation(firstAnimation);
		}
	}

	private void stopAnimations() {
		if (firstImage != null && firstImage.getAnimation() != null) {
			secondImage.clearAnimation();
			firstImage.clearAnimation();
		}
	}

	/** Subclass overrides **/

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAnimations();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAnimations();
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// The platform's visibility callback and the setVisibility override both route here, so
		// the spin follows visibility changes from either source.
		if (visibility == View.VISIBLE) {
			startAnimations();
		} else {
			stopAnimations();
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			startAnimations();
		} else {
			stopAnimations();
		}
	}
	
	/**
	 * Values 0 to 99 show as a percentage and make the view visible. 100 or any negative value
	 * hides the view with GONE, which also stops the animations.
	 */
	public void setProgress(int p) {
		if(p >= 0 && p < 100){
			progressText.setText(p+"%");
			setVisibility(View.VISIBLE);
		}else{
			setVisibility(View.GONE);
		}
	}
}
