/*
 * Extends SeekBar into a live-stream timeline. The secondary progress marks the latest reachable
 * point, and the progress is kept at or below it; both are treated as seconds added to a base
 * clock time. Two optional label drawables are drawn above the track, showing the clock times for
 * those values, and the top padding grows by the taller label's height to make room. The bar
 * registers itself as its own change listener and forwards accepted changes to a separate user
 * listener.
 */
package cn.drarito.mobile.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.SeekBar;

import app.time.DateFormats;
import app.launcher.data.DeviceInfo2;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.util.Calendar;
import java.util.Date;

public class LiveSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	public int originalPaddingTop = 0;
	public Paint progressLabelPaint = null;
	public Paint secondaryLabelPaint = null;
	public OnSeekBarChangeListener userListener;
	public Drawable progressLabelDrawable = null;
	public Drawable secondaryLabelDrawable = null;
	public int labelHeight;
	public static final int BOLD_STYLE = Typeface.BOLD;
	public String timeText;
	public Calendar calendar;
	/**
	 * Read once per instance from the ItvContext parameters, with 120 as the default. onDraw
	 * compares it with the gap between secondary progress and progress.
	 */
	public final int channelDelay = ItvContext.getParmInt("cn.drarito.api.config.parm.CHANNELDELAY", 120);

	public LiveSeekBar(Context context) {
		super(context);
		labelHeight = 0;
		// A default of 00:00:00 keeps formatTime's fixed-position parsing valid before
		// setSecondaryTime supplies a real time.
		timeText = "00:00:00";
		calendar = Calendar.getInstance();
		initPaints(context);
	}

	public LiveSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		labelHeight = 0;
		timeText = "00:00:00";
		calendar = Calendar.getInstance();
		initPaints(context);
	}

	public LiveSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		labelHeight = 0;
		timeText = "00:00:00";
		calendar = Calendar.getInstance();
		initPaints(context);
	}

	private void initPaints(Context context) {
		this.setMax(100);
		// Saved before updatePadding adds the label height, so each update adds to the original
		// value instead of piling onto earlier additions.
		originalPaddingTop = this.getPaddingTop();

		progressLabelPaint = new Paint();
		progressLabelPaint.setAntiAlias(true);
		progressLabelPaint.setTextAlign(Paint.Align.CENTER);
		float pxValue = 15;
		// DeviceInfo2 is handed the context as an Activity. The text size is 15 times the screen
		// density.
		progressLabelPaint.setTextSize(pxValue * DeviceInfo2.screenDensity((Activity) context));
		Typeface typeface = Typeface.create(Typeface.SANS_SERIF, BOLD_STYLE);
		progressLabelPaint.setTypeface(typeface);
		progressLabelPaint.setColor(Color.rgb(30, 100, 15));

		// Both fields point to the same Paint object, so the color set next, rgb(33, 33, 33), is
		// the one both labels draw with.
		secondaryLabelPaint = progressLabelPaint;
		secondaryLabelPaint.setColor(Color.rgb(33, 33, 33));
		
		// Starting from 0, these raise both progress and secondary progress to 1.
		this.incrementProgressBy(1);
		this.incrementSecondaryProgressBy(1);

		// The public setter is overridden to store only userListener, so this super call is the
		// only path that installs the bar itself as the platform's listener.
		super.setOnSeekBarChangeListener(this);

	}
	
	/**
	 * Sets the shared calendar's hour, minute and second from timeText, then adds the given
	 * seconds. timeText must have two-digit fields at positions 0, 3 and 6, and the calendar's
	 * date part is left as it was. Example: timeText 10:00:00 plus 90 seconds gives 10:01:30
	 * before formatting.
	 */
	private String formatTime(int second) {
		calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf((String) timeText.subSequence(0, 2)));
		calendar.set(Calendar.MINUTE, Integer.valueOf((String) timeText.subSequence(3, 5)));
		calendar.set(Calendar.SECOND, Integer.valueOf((String) timeText.subSequence(6, 8)));
		calendar.add(Calendar.SECOND, second);
		Date time = calendar.getTime();
		return DateFormats.hourMinuteSecondFormat().format(time);
	}

	/**
	 * Positions a drawable within a holder.
	 * 
	 * @param holderWidth
	 *            the width of the holder in which to position the drawable
	 * @param drawable
	 *            the drawable to position
	 * @param scale
	 *            the position scale of the drawable
	 * @param offset
	 *            the y offset
	 */
	
	private void positionLabel(final int holderWidth, final Drawable drawable, float scale,int offset) {
		if (drawable == null) {
			return;
		}
		// x is scale times the padded track width, plus the thumb offset. The progress label is
		// shifted left by its own width so that its right edge sits at x, while the secondary
		// label starts at x. Example: width 500, padding 20 on each side, scale 0.5 and thumb
		// offset 0 give x = 230. A drawable that is neither label gets no new bounds.
		int available = holderWidth - getPaddingLeft() - getPaddingRight();
		final int drawableWidth = drawable.getIntrinsicWidth();
		final int drawableHeight = drawable.getIntrinsicHeight();
		int x = (int) (scale * available + getThumbOffset());

		int top, bottom;
		if (offset == Integer.MIN_VALUE) {
			final Rect oldBounds = drawable.getBounds();
			top = oldBounds.top;
			bottom = oldBounds.bottom;
		} else {
			top = offset;
			bottom = offset + drawableHeight;
		}
		if (drawable == progressLabelDrawable) {
			x -= drawableWidth;
			drawable.setBounds(x, top, x + drawableWidth, bottom);
		} else if (drawable == secondaryLabelDrawable) {
			drawable.setBounds(x, top, x + drawableWidth, bottom);
		}
	}

	/**
	 * The label's position is value / max, or the start of the track when max is 0. Offset 0 puts
	 * the label's top at the canvas top, which after onDraw's translate is the original top
	 * padding.
	 */
	private void drawLabel(final Canvas canvas, final Paint paint, Drawable drawable, String s,int value) {
		if (drawable != null) {
			float progressScale = 0.0f;
			if (getMax() > 0) {
				progressScale = (float) value / getMax();
			}
			positionLabel(getWidth(), drawable, progressScale,0);
			drawable.draw(canvas);
			// The font's top metric is negative and its bottom positive. Subtracting half their
			// sum from the drawable's vertical center centers the text, and the extra 5 raises it
			// by 5 pixels.
			float offsetY = paint.getFontMetrics().top
					+ paint.getFontMetrics().bottom;
			canvas.drawText(
					s,
					drawable.getBounds().left + drawable.getIntrinsicWidth()/2, drawable
							.getBounds().top + drawable.getIntrinsicHeight()/2 - offsetY/2 - 5, paint);
		}
	}

	private void drawProgressLabel(final Canvas canvas) {
		drawLabel(canvas, progressLabelPaint, progressLabelDrawable, formatTime(getProgress()),getProgress());
	}

	public void drawSecondaryLabel(final Canvas canvas) {
		drawLabel(canvas, secondaryLabelPaint, secondaryLabelDrawable, formatTime(getSecondaryProgress()),getSecondaryProgress());
	}

	/**
	 * currentTime becomes the base clock text that formatTime parses, and second becomes the
	 * secondary mark.
	 */
	public void setSecondaryTime(int second, String currentTime) {
		this.timeText = currentTime;
		this.setSecondaryProgress(second);
	}

	/**
	 * Requests at or above the secondary progress are clamped to it.
	 */
	public void setCurrentProgress(final int p) {
		int maxSecondProgress = this.getSecondaryProgress();
		if (p >= maxSecondProgress) {
			this.setProgress(maxSecondProgress);
		} else {
			this.setProgress(p);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// A change past the secondary mark is pulled back with setProgress and is not forwarded,
		// so the user listener hears only values at or below the mark.
		int maxProgress = this.getSecondaryProgress();
		if (progress > maxProgress) {
			this.setProgress(maxProgress);
		} else {
			if (userListener != null) {
				userListener.onProgressChanged(seekBar, progress, fromUser);
			}
		}
	}

	@Override
	public void setOnSeekBarChangeListener(
			OnSeekBarChangeListener onSeekBarChangeListener) {
		userListener = onSeekBarChangeListener;
	}

	public void setProgressLabelBackground(Drawable drawable) {
		progressLabelDrawable = drawable;
		updatePadding();
	}

	public void setSecondaryProgressLabelBackground(Drawable drawable) {
		secondaryLabelDrawable = drawable;
		updatePadding();
	}

	/**
	 * Top padding becomes the original top padding plus the taller of the two label heights, or
	 * plus 0 when neither label is set. This pushes the track below the labels.
	 */
	public void updatePadding() {
		labelHeight = 0;
		if (progressLabelDrawable != null) {
			labelHeight = progressLabelDrawable
					.getIntrinsicHeight();
		}
		if (secondaryLabelDrawable != null) {
			if (secondaryLabelDrawable.getIntrinsicHeight() > labelHeight) {
				labelHeight = secondaryLabelDrawable
						.getIntrinsicHeight();
			}
		}

		// 偏移量
		this.setPadding(this.getPaddingLeft(), originalPaddingTop + labelHeight,
				this.getPaddingRight(), this.getPaddingBottom());
	}


	@Override
	public synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The translate moves the origin back to the original top padding, the band where the
		// labels are drawn. Its left shift cancels the thumb offset that positionLabel adds.
		canvas.save();
		// 根据偏移量调整
		canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop()
				- labelHeight);
		drawSecondaryLabel(canvas);
		int progress = this.getProgress();
		int deviation = this.getSecondaryProgress()-progress;
		// With the default delay of 120, progress 500 against secondary 700 (gap 200) draws the
		// progress label. Progress 600 (gap 100) does not, leaving only the secondary label.
		if(deviation > channelDelay) {
			drawProgressLabel(canvas);
		}
		canvas.restore();
	}


	// 缩放
	public int pxToDp(Context context, float px) {
		// At 240 dpi, 25 is subtracted before dividing. Example: density 1.5 and 55 pixels give 30
		// / 1.5 + 0.5 = 20.5, so 20.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float density = dm.density;
		int densityDpi = dm.densityDpi;
		if (densityDpi == 240) {
			return (int) (((px - 25) / density) + 0.5f);
		} else {
			return (int) ((px / density) + 0.5f);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Tracking callbacks pass straight through when a user listener is set.
		if (userListener != null) {
			userListener.onStartTrackingTouch(seekBar);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (userListener != null) {
			userListener.onStopTrackingTouch(seekBar);
		}
	}

}
