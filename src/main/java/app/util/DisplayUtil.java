package app.util;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtil {

	/**
	 * Turns a text size in sp into pixels for this screen (density and the user's font scale).
	 */
	public static float scaleSize(Context context, int size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
	}
}
