/*
 * A vertical slider drawn by hand: progress runs from 0 at the bottom to max at the top. Every
 * onDraw recomputes the thumb and progressDrawable bounds from the content size. Touch, D-pad
 * up/down and setProgress all go through updateProgress, which clamps the value, notifies the
 * listener and schedules a redraw. Its measured size is the thumb's intrinsic size plus padding.
 */
package cn.drarito.mobile.tv.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * 垂直SeekBar
 */
public class VerticalSeekBar extends View {

    public Drawable thumb; // 滑动块
    public Drawable progressDrawable; // 进度值图片

    public int progress = 0; // 进度值
    public int max = 100; // 最大值
    /**
     * Step used by D-pad keys; setKeyProgressIncrement keeps it between 1 and the max at the time
     * of the call.
     */
    public int keyIncrement = 5; // 增加/减少量

    public OnProgressListener progressListener = null; // 事件监听器

    public VerticalSeekBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        this.initFocusable();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initFocusable();
    }

    public VerticalSeekBar(Context context) {
        super(context);
        this.initFocusable();
    }

    /**
     * 更新图片显示区域
     */
    private void updateBounds() {
        // If either drawable is missing, nothing is repositioned; onDraw still draws whichever one
        // is present with its old bounds.
        if ((this.thumb == null) || (this.progressDrawable == null)) {
            return;
        }

        // 更新状态
        if (this.thumb.isStateful()) {
            this.thumb.setState(this.getDrawableState());
        }

        int w = this.getWidth() - (this.getPaddingLeft() + this.getPaddingRight());
        int h = this.getHeight() - (this.getPaddingBottom() + this.getPaddingTop());

        // Distance from the top of the content area: h 200, max 100 and progress 25 give 200 *
        // 0.75 = 150.
        int pos = (int) (h * ((float) (this.max - this.progress) / (float) this.max));
        int thumbW = this.thumb.getIntrinsicWidth();
        int thumbH = this.thumb.getIntrinsicHeight();
        int progressDrawableW = this.progressDrawable.getIntrinsicWidth();

        int thumbOffsetY = thumbH / 2;
        int thumbTop = -thumbOffsetY + pos;
        int thumbLeft = w / 2 - thumbW / 2;

        // 滑动块
        this.thumb.setBounds(thumbLeft, thumbTop - 12, thumbLeft + thumbW, thumbTop + thumbH - 12);

        // 进度值图片
        int left = w / 2 - progressDrawableW / 2;
        // Runs from the thumb's vertical centre down to the bottom, so the filled bar covers the
        // part below the thumb.
        this.progressDrawable.setBounds(left, thumbTop + thumbOffsetY, left + progressDrawableW, h);
    }

    /**
     * 初始化焦点属性
     */
    private void initFocusable() {
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /**
     * 更新进度
     */
    private void updateProgress(int progress, boolean fromUser) {
        // Example: setProgress(120) with max 100 stores 100, and -5 stores 0; the listener is
        // called even when the value did not change.
        this.progress = Math.min(this.max, Math.max(0, progress));
        if (this.progressListener != null) {
            this.progressListener.onProgressChanged(this.progress, fromUser);
        }

        // postInvalidate instead of invalidate, so this may also be called from a thread other
        // than the UI thread.
        this.postInvalidate();
    }

    /**
     * 点击时更新位置(拖动)
     */
    private void handleTouch(MotionEvent event) {
        // The touch y is clamped to the content area and made relative to its top, so drags
        // outside the view pin the value at 0 or max.
        float pos = Math.min(this.getHeight() - this.getPaddingBottom(), Math.max(this.getPaddingTop(), event.getY())) - this.getPaddingTop();
        int h = this.getHeight() - (this.getPaddingBottom() + this.getPaddingTop());
        // Example: content height 200 and relative y 50 give 100 - 25 = 75; the int cast truncates
        // fractions toward zero.
        int progress = (int) (this.max - pos / h * this.max);
        if (progress != this.progress) {
            this.updateProgress(progress, true);
        }
        else {
            // An unchanged value still redraws, so a change in pressed state is shown without
            // notifying the listener.
            this.invalidate();
        }
    }

    public int getMax() {
        return this.max;
    }

    public int getProgress() {
        return this.progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Bounds from updateBounds are in content coordinates, so the canvas is shifted by the
        // padding first.
        canvas.translate(this.getPaddingLeft(), this.getPaddingTop());

        // 更新
        this.updateBounds();

        // 进度值
        if (this.progressDrawable != null) {
            this.progressDrawable.draw(canvas);
        }

        // 滑动块
        if (this.thumb != null) {
            this.thumb.draw(canvas);
        }

        canvas.restore();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.isEnabled()) {
            int progress = this.progress;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN: { // 减少
                    if (progress > 0) {
                        // Example: progress 3 with step 5 asks for -2, and updateProgress clamps
                        // it to 0. At 0 the key falls through to super.onKeyDown.
                        this.updateProgress((progress - this.keyIncrement), true);
                        return true;
                    }
                }
                break;

                case KeyEvent.KEYCODE_DPAD_UP: { // 增加
                    if (progress < this.getMax()) {
                        this.updateProgress((progress + this.keyIncrement), true);
                        return true;
                    }
                }
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NewApi")
    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;

        if (this.thumb != null) {
            w = this.thumb.getIntrinsicWidth();
            h = this.thumb.getIntrinsicHeight();
        }

        w += this.getPaddingLeft() + this.getPaddingRight();
        h += this.getPaddingTop() + this.getPaddingBottom();

        // 测量
        this.setMeasuredDimension(View.resolveSizeAndState(w, widthMeasureSpec, 0), View.resolveSizeAndState(h, heightMeasureSpec, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isEnabled()) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    this.setPressed(true);
                }
                break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    this.setPressed(false);
                }
                break;
            }

            // Runs for every action, including moves, so dragging updates progress continuously.
            this.handleTouch(event);
        }

        // Returns true even when disabled, so touches on this view are always consumed.
        return true;
    }

    /**
     * 设置增加/减少的进度
     */
    public void setKeyProgressIncrement(int step) {
        this.keyIncrement = Math.min(this.max, Math.max(1, step));
    }

    /**
     * 设置最大值
     */
    public void setMax(int max) {
        // Kept at least 1 so the divisions by max in updateBounds and handleTouch are never by
        // zero; the stored progress is not re-clamped until the next update.
        this.max = Math.max(1, max);
        this.postInvalidate();
    }

    /**
     * 设置进度值改变监听器
     */
    public void setOnProgressListener(OnProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * 设置进度
     */
    public void setProgress(int progress) {
        // Reported to the listener with fromUser false, unlike touch and key changes.
        this.updateProgress(progress, false);
    }

    /**
     * 设置进度值图片
     */
    public void setProgressDrawable(Drawable progressDrawable) {
        this.progressDrawable = progressDrawable;
        this.postInvalidate();
    }

    /**
     * 设置滑动块图片
     */
    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        this.postInvalidate();
    }

    /**
     * 进度值改变监听器
     */
    public interface OnProgressListener {

        public void onProgressChanged(int progress, boolean fromUser);
    }
}
