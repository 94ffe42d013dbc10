/*
 * A LinearLayout whose measured height is capped at maxHeight pixels, read from XML only by the
 * two-argument constructor or set through the public field; zero keeps normal measuring.
 */
package com.draravel.edit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.Styleable;

public class MaxHeightLinearLayout extends LinearLayout {

	public int maxHeight;

	public MaxHeightLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MaxHeightLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = null;
		try {
			a = context.getTheme().obtainStyledAttributes(attrs, Styleable.MaxHeightLinearLayout, 0, 0);
			// A missing attribute gives 0, meaning no cap; the finally block recycles the
			// TypedArray even if reading throws.
			maxHeight = a.getDimensionPixelSize(Styleable.MaxHeightLinearLayout_maxHeight, 0);
		} finally {
			if (a != null)
				a.recycle();
		}
	}

	public MaxHeightLinearLayout(Context context) {
		super(context);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Cap the height at maxHeight when one is set
		int newHeightSpec = maxHeight > 0 ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
				: heightMeasureSpec;
		// With maxHeight 200, the parent's spec is replaced by AT_MOST 200, so the layout can
		// measure up to 200 px whatever height the parent offered.
		super.onMeasure(widthMeasureSpec, newHeightSpec);
	}

}
