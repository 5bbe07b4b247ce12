/*
 * Subclasses TextView only to override isFocused; both constructors just delegate to the
 * superclass.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Always reports focus so that marquee text keeps scrolling.
 */
public class ScrollTextView extends TextView {

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollTextView(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        // Returned regardless of real focus, so any code that asks this view about focus always
        // gets true.
        return true;
    }
}
