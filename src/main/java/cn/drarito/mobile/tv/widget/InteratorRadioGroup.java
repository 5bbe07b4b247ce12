/*
 * Fills a RadioGroup with a row of dot buttons separated by blank spacer views, sized from styled
 * attributes, and checks a dot by index. setPointCount lays out the children as spacer, dot,
 * spacer, dot, …, spacer. So n dots produce 2n + 1 children, with the dots at the odd positions.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.drarito.mobile.tv.R;

public class InteratorRadioGroup extends RadioGroup {
	public LayoutInflater inflater;
	public final int defaultDotSize = 20;
	public final int defaultSpacerSize = 10;
	public int dotSize = defaultDotSize;
	public int spacerSize = defaultSpacerSize;

	public InteratorRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Index 1 of the styleable gives the dot size and index 0 the spacer size; missing values
		// fall back to 20 and 10 pixels.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.inteval_rb, 0, 0);
		dotSize = typedArray.getDimensionPixelSize(1, defaultDotSize); 
		spacerSize = typedArray.getDimensionPixelSize(0, defaultSpacerSize);
		typedArray.recycle();
		initInflater();
	}

	public InteratorRadioGroup(Context context) {
		super(context);
		initInflater();
	}

	private void initInflater() {
		inflater = LayoutInflater.from(getContext());
	}

	public void setPointCount(int child) {
		// Existing children are discarded first, so calling this again rebuilds the whole row.
		removeAllViews();
		
		addView(new View(getContext()), spacerSize, spacerSize);
		for (int last = 0; last < child; last++) {
			// getDotButton casts these children to RadioButton, so the root of this layout must be
			// a RadioButton.
			View view = inflater.inflate(R.layout.point_button, null);
			addView(view, dotSize, dotSize);

			View spacer = new View(getContext());
			addView(spacer, spacerSize, spacerSize);
		}
	}

	/**
	 * The bound is the number of dots, spacers excluded.
	 */
	public void setCheckedItem(int index) {
		// With 3 dots there are 7 children, so the bound is (7 - 1) / 2 = 3, and indexes 0 to 2
		// map to children 1, 3 and 5.
		if(index < 0 || index >= (getChildCount() - 1) / 2)
			return;
		
		RadioButton button = getDotButton(index);
		button.setChecked(true);
	}
	
	// Dots sit at the odd child positions, between the spacers
	private RadioButton getDotButton(int index)
	{
		if(index < 0 || index >= getChildCount())
			return null;
		
		return (RadioButton)getChildAt(index * 2 + 1);
	}
}
