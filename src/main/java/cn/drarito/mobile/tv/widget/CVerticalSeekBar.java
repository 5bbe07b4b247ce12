/*
 * Turns the platform's horizontal AbsSeekBar into a vertical one. It rotates the canvas in onDraw,
 * swaps width and height in onSizeChanged, converts touch Y positions into progress and remaps
 * D-pad keys. Touch handling drives setProgress and wraps each gesture in start and stop
 * notifications to a single VerticalSeekBarListener. onMeasure records the measured size in the
 * width and height fields, and onDraw uses the height for its translation, so drawing depends on a
 * measure pass having run first.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;

public class CVerticalSeekBar extends AbsSeekBar {
	
    /**
     * The int passed to onProgressChanged is the value of getProgress() at the moment of the call.
     */
    public interface VerticalSeekBarListener {
        void onProgressChanged(CVerticalSeekBar CVerticalSeekBar, int i, boolean fromUser);

        void onStartTracking(CVerticalSeekBar CVerticalSeekBar);

        void onStopTracking(CVerticalSeekBar CVerticalSeekBar);
    }

    public VerticalSeekBarListener listener;
    public Drawable      thumbDrawable;
    public int width;
    public int height;

    /**
     * Moves the thumb along the bar's long axis, then reports the change. getHeight() is passed as
     * the length because the rotated drawing spans the view's height, and Integer.MIN_VALUE tells
     * positionThumb to keep the thumb's current top and bottom. The thumb step is skipped when
     * setThumb was never called, but the listener is still notified.
     */
    public void onProgressUpdated(final float progress, boolean fromUser) {
        if (thumbDrawable != null) {
            positionThumb(getHeight(), thumbDrawable, progress, Integer.MIN_VALUE);
            invalidate();
        }
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    /**
     * Places the thumb at scale times the usable length. For example, with length 300, no padding
     * or thumb offset and a 20-pixel thumb, scale 0.5 gives x = 0.5 * 280 = 140 and horizontal
     * bounds 140 to 160. An offset of Integer.MIN_VALUE keeps the existing vertical bounds; any
     * other value sets top to offset and bottom to offset plus the thumb height.
     */
    private void positionThumb(final int width, final Drawable thumb, float scale, int offset) {
        int available = width + getPaddingLeft() - getPaddingRight();
        final int thumbWidth = thumb.getIntrinsicWidth();
        final int thumbHeight = thumb.getIntrinsicHeight();
        available -= thumbWidth;
        available += getThumbOffset() * 2;
        int x = (int)(scale * available);
        int top, bottom;
        if (offset == Integer.MIN_VALUE) {
            final Rect oldBounds = thumb.getBounds();
            top = oldBounds.top;
            bottom = oldBounds.bottom;
        }
        else {
            top = offset;
            bottom = offset + thumbHeight;
        }
        final int left = x;
        final int right = x+thumbWidth;
        thumb.setBounds(left, top, right, bottom);
    }

    public void notifyStartTracking() {
        if (listener != null) {
            listener.onStartTracking(this);
        }
    }

    public void notifyStopTracking() {
        if (listener != null) {
            listener.onStopTracking(this);
        }
    }

    /**
     * Maps the touch Y to progress, with the bottom as 0 and the top as max. Touches below the
     * bottom padding clamp to 0 and touches above the top padding clamp to max. Example: height
     * 200, top and bottom padding 10 and y 60 give (200 - 10 - 60) / 180 ≈ 0.72, so with max 100
     * the progress becomes 72 after truncation.
     */
    private void setProgressFromTouch(MotionEvent event) {
        final int height = getHeight();
        final int availableHeight = height - getPaddingBottom() - getPaddingTop();
        final int y = (int) event.getY();
        float scale;
        if (y > height - getPaddingBottom())
        {
            scale = 0.0f;
        }
        else if (y < getPaddingTop()) {
            scale = 1.0f;
        }
        else {
            scale = (float)(height - getPaddingBottom() - y) / (float)availableHeight;
        }
        float progress = scale * getMax();
        setProgress((int)progress);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // A gesture runs DOWN, then MOVEs, then UP or CANCEL. Start tracking fires on DOWN and
        // stop tracking on UP or CANCEL, and CANCEL leaves the progress where the last MOVE put
        // it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                notifyStartTracking();
                setProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event);
                // Once the finger moves, the parent is asked not to intercept the rest of the
                // gesture, so a scrolling container cannot take over the drag.
                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromTouch(event);
                notifyStopTracking();
                setPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                notifyStopTracking();
                setPressed(false);
                break;
        }
        // Returning true for every action while enabled keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    // Draw the horizontal seek bar rotated by 90 degrees
    @Override
    public void onDraw(final Canvas c) {
        // A point drawn at horizontal position x ends up at screen y = height - x, so the
        // horizontal track runs from the bottom (start) to the top (end) of the view.
        c.rotate(-90);
        c.translate(-height, 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The spec sizes are used as they are, whatever the measure mode, and the height is kept
        // for the translation in onDraw.
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    // Width and height are swapped for the rotated drawing
    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // AbsSeekBar lays out its track and thumb for a horizontal bar, so it receives the height
        // as its width and the width as its height. The old sizes are passed unswapped.
        super.onSizeChanged(h, w, oldw, oldh);
    }

    public void setOnSeekBarChangeListener(VerticalSeekBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void setThumb(final Drawable thumb) {
        // A separate reference is kept because onProgressUpdated positions this drawable directly.
        thumbDrawable = thumb;
        super.setThumb(thumb);
    }

    public CVerticalSeekBar(Context context) {
        this(context, null);
    }

    public CVerticalSeekBar(Context context, AttributeSet attrs) {
        // Falls back to the platform seekBarStyle when no style is given.
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public CVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	// Remap the D-pad keys to match the vertical orientation
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are remapped and redispatched. Every other action returns false and
		// does not reach the view's normal key handling.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
        	KeyEvent mEvent;
        	// Right becomes up, left becomes down, up becomes right and down becomes left. UP
        	// therefore reaches AbsSeekBar as a RIGHT key, which the platform seek bar treats as
        	// an increase, matching the bottom-to-top layout.
        	switch(event.getKeyCode()){
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    			mEvent=new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_UP);
    			break;
    		case KeyEvent.KEYCODE_DPAD_LEFT:
    			mEvent=new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_DOWN);
				break;
    		case KeyEvent.KEYCODE_DPAD_UP:
    			mEvent=new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_RIGHT);
				break;
    		case KeyEvent.KEYCODE_DPAD_DOWN:
    			mEvent=new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_LEFT);
				break;
			default:
				mEvent=new KeyEvent(KeyEvent.ACTION_DOWN,event.getKeyCode());
				break;
    		}
        	// The replacement event carries only the action and key code, so the original event's
        	// repeat count and meta state are not passed on; dispatch delivers it to this view's
        	// key callbacks.
        	return mEvent.dispatch(this);
    	}
		return false;
	}
}
