/*
 * Loading indicator: two ring images from the assets rotate counter-clockwise at different speeds
 * under a centred bold label. The rings' animations start and stop together with attachment, the
 * view's own visibility and changes in ancestor visibility. setProgress shows a percentage while
 * loading and hides the view once progress leaves 0–99.
 */
package cn.drarito.client.adverts.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 进度控制
 */
public class ItvLoadingView extends FrameLayout {
	public ImageView firstRing;
	public ImageView secondRing;
	public TextView messageView;
	public Context context;
	public Animation firstAnimation;
	public Animation secondAnimation;
	/**
	 * Used as the label size in scaled pixels.
	 */
	public int loadingSize = 8;
	public String defaultLabel = "LOADING";
	public float textSize;
	public CharSequence text = "LOADING";

	public ItvLoadingView(Context context) {
		super(context);
		this.context = context;
		// text and textSize are copied into messageView only inside initViews; changing the fields
		// afterwards does not update the label.
		text = defaultLabel;
		textSize = loadingSize;
		initViews();
	}

	public ItvLoadingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ItvLoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		text = defaultLabel;
		textSize = loadingSize;
		initViews();
	}

	private void initViews() {
		this.setBackgroundColor(0x00000000);
		Bitmap bmp1 = null;
		Bitmap bmp2 = null;
			try {
				// If the first asset fails, the second is never read and both rings stay empty;
				// the failure is only logged.
				bmp1 = BitmapFactory.decodeStream(context.getAssets().open("loading_1.png"));
				bmp2 = BitmapFactory.decodeStream(context.getAssets().open("loading_2.png"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		// Pivot at 0.5 of the parent; because each ring is MATCH_PARENT, that is the ring's own
		// centre. One turn takes 1000 ms and a repeat count of -1 loops without end.
		firstAnimation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
		firstAnimation.setDuration(1000);
		firstAnimation.setRepeatCount(-1);
		firstAnimation.setInterpolator(new LinearInterpolator());
		firstRing = new ImageView(context);
		firstRing.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		if (bmp1 != null) {
			firstRing.setImageBitmap(bmp1);
		}

		messageView = new TextView(context);
		messageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		messageView.setTextColor(Color.WHITE);
		messageView.setTypeface(Typeface.DEFAULT_BOLD);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextSize(textSize);
		messageView.setText(text);
		secondAnimation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
		// The slower 2300 ms turn lets the two rings drift against each other.
		secondAnimation.setDuration(2300);
		secondAnimation.setRepeatCount(-1);
		secondAnimation.setInterpolator(new LinearInterpolator());
		secondRing = new ImageView(context);
		secondRing.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		if (bmp2 != null) {
			secondRing.setImageBitmap(bmp2);
		}
		// Add order sets the drawing order: second ring at the bottom, then the first ring, then
		// the label on top.
		addView(secondRing);
		addView(firstRing);
		addView(messageView);

	}

	private void startAnimations() {
		// firstRing is null until initViews runs, so calls that arrive earlier do nothing. Its
		// animation also stands for both rings, so they start together only once.
		if (firstRing != null && firstRing.getAnimation() == null) {
			secondRing.startAnimation(secondAnimation);
			firstRing.startAnimation(firstAnimation);
		}
	}

	private void stopAnimations() {
		if (firstRing != null && firstRing.getAnimation() != null) {
			secondRing.clearAnimation();
			firstRing.clearAnimation();
		}
	}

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
		// This covers visibility changes of ancestors, which the setVisibility override does not
		// see.
		if (visibility == VISIBLE) {
			startAnimations();
		} else {
			stopAnimations();
		}
	}

	public void setProgress(int progress) {
		// Progress 42 shows "42%" and makes the view visible; 100 or any negative value hides it
		// with GONE.
		if (progress >= 0 && progress < 100) {
			messageView.setText(progress+"%");
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == VISIBLE) {
			startAnimations();
		} else {
			stopAnimations();
		}
	}

}
