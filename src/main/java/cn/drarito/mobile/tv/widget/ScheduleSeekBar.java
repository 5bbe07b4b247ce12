/*
 * A SeekBar that draws a time label above its thumb. Progress counts seconds added to startTime,
 * which is stored as "HH:mm:ss" text. The label drawable is placed horizontally by the progress
 * fraction, and the top padding is raised by the label's height to make room for it. Every onDraw
 * recomputes the label's bounds and text from the current progress.
 */
package cn.drarito.mobile.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import app.time.DateFormats;
import app.launcher.data.DeviceInfo2;

import java.util.Calendar;
import java.util.Date;

public class ScheduleSeekBar extends SeekBar {

    public static final int DEFAULT_STEP = 1;
    public int topPadding = 0;
    public int labelHeight = 0; // 标签高度
    public Paint labelPaint = null; // 标签画笔
    public Drawable progressLabelBackground = null; // 标签背景
    public String startTime = "00:00:00";
    /**
     * Shared by every formatTime call; only hour, minute and second are reset, so the date stays
     * the date this view was created.
     */
    public Calendar calendar = Calendar.getInstance();

    public ScheduleSeekBar(Context context) {
        super(context);
        initView(context);
    }

    public ScheduleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public ScheduleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void drawLabel(Canvas canvas, Paint paint, Drawable drawable, String value, int step) {
        if (drawable != null) {
            float labelPos = 0;
            if (this.getMax() > 0) {
                // Example: progress 30 of max 100 gives 0.3; when max is 0 the label stays at the
                // left edge.
                labelPos = (float) step / this.getMax(); // 标签所在位置
            }

            this.layoutLabel(this.getWidth(), drawable, labelPos, 0);
            drawable.draw(canvas);

            // 标签居中显示
            float textHeight = paint.getFontMetrics().top + paint.getFontMetrics().bottom;
            canvas.drawText(value, drawable.getBounds().left + drawable.getIntrinsicWidth() / 2, drawable.getBounds().top + drawable.getIntrinsicHeight() / 2 - textHeight / 2, paint);
        }
    }

    private void drawProgressLabel(Canvas canvas) {
        this.drawLabel(canvas, this.labelPaint, this.progressLabelBackground, formatTime(getProgress()), getProgress());
    }

    private String formatTime(int progress) {
        // Fixed offsets 0-2, 3-5 and 6-8 mean startTime must be zero-padded "HH:mm:ss"; other
        // input throws from subSequence or Integer.valueOf during drawing.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf((String) this.startTime.subSequence(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.valueOf((String) this.startTime.subSequence(3, 5)));
        calendar.set(Calendar.SECOND, Integer.valueOf((String) this.startTime.subSequence(6, 8)));

        // Example: start "00:10:00" and progress 90 give 00:11:30; add carries into minutes, hours
        // and the date as needed.
        calendar.add(Calendar.SECOND, progress);

        Date d = calendar.getTime();
        return DateFormats.hourMinuteSecondFormat().format(d);
    }

    private void initView(Context context) {
        this.setMax(100);
        // The original top padding is kept so updateLabelPadding can always add labelHeight to it
        // instead of stacking on padding it already added.
        this.topPadding = this.getPaddingTop();

        this.labelPaint = new Paint();
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        // Casts context to Activity, so inflating this view with any other Context throws
        // ClassCastException.
        this.labelPaint.setTextSize(DeviceInfo2.getScale((Activity) context) * 15f);
        this.labelPaint.setColor(Color.rgb(0x21, 0x21, 0x21));

        this.incrementProgressBy(DEFAULT_STEP);
    }

    private void layoutLabel(int width, Drawable drawable, float pos, int top) {
        if (drawable == null) {
            return;
        }

        int availableWidth = width - this.getPaddingLeft() - this.getPaddingRight();
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        // Example: available width 400, pos 0.5 and thumb offset 10 give 210; a 60-wide label gets
        // 150..210, so its right edge sits at that x.
        int pos2 = (int) (pos * availableWidth + this.getThumbOffset());
        int bottom = top + h;
        // Integer.MIN_VALUE keeps the drawable's current vertical bounds
        if (top == Integer.MIN_VALUE) {
            Rect bounds = drawable.getBounds();
            top = bounds.top;
            bottom = bounds.bottom;
        }

        // Only progressLabelBackground gets new bounds; any other drawable passed in keeps its old
        // bounds.
        if (drawable == this.progressLabelBackground) {
            drawable.setBounds(pos2 - w, top, pos2, bottom);
        }
    }

    public void setTimeProgress(int progress, String startTime) {
        // startTime is stored before setProgress so that the redraw formats the label against the
        // new start.
        this.startTime = startTime;
        this.setProgress(progress);
        this.invalidate();
    }

    public void updateLabelPadding() {
        this.labelHeight = 0;
        if (this.progressLabelBackground != null) {
            this.labelHeight = this.progressLabelBackground.getIntrinsicHeight();
        }

        this.setPadding(this.getPaddingLeft(), this.topPadding + this.labelHeight, this.getPaddingRight(), this.getPaddingBottom());
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Moves the origin up by labelHeight into the extra top padding, and shifts x by padding
        // minus thumb offset, which offsets the thumb offset that layoutLabel adds.
        canvas.translate(-this.getThumbOffset() + this.getPaddingLeft(), this.getPaddingTop() - this.labelHeight);
        this.drawProgressLabel(canvas);
        canvas.restore();
    }

    public void setProgressLabelBackground(Drawable drawable) {
        this.progressLabelBackground = drawable;
        this.updateLabelPadding();
    }
}
