/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio. The constructor reads fit flags,
 * an optional ancestor id and two ratios from XML. onMeasure first caps the content size (spec
 * size minus padding) to a fraction of that ancestor. It then scales the drawable's intrinsic size
 * to the fitted dimensions and passes the result to ImageView as exact specs.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;

	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a bit set: 1 fits the width, 2 fits the height, and 3 fits both.
		this.fitWidth = (typedArray.getInt(0, 0) & 1) == 1;
		this.fitHeight = (typedArray.getInt(0, 0) & 2) == 2;
		// An id of -1 means no ancestor. That, or both ratios left at 1.0, skips the cap in
		// onMeasure.
		this.ratioViewId = typedArray.getResourceId(2, -1);
		this.widthRatio = typedArray.getFloat(3, 1.0f);
		this.heightRatio = typedArray.getFloat(1, 1.0f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		double contentWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double contentHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// Limit the content size to a fraction of the ancestor view with the given id.
		if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View current = (View) getParent();
			while (current != null) {
				if (current.getId() == ratioViewId) {
					ViewGroup.LayoutParams layoutParams = current.getLayoutParams();
					if (layoutParams != null) {
						double ratioWidth, ratioHeight;
						// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
						// measured size. For example, a measured width of 1000, a ratio of 0.5 and
						// padding of 20 give a cap of 480.
						if (layoutParams.width > 0) {
							ratioWidth = layoutParams.width * widthRatio - horizontalPadding;
						} else {
							ratioWidth = current.getMeasuredWidth() * widthRatio - horizontalPadding;
						}
						if (layoutParams.height > 0) {
							ratioHeight = layoutParams.height * heightRatio - verticalPadding;
						} else {
							ratioHeight = current.getMeasuredHeight() * heightRatio - verticalPadding;
						}
						// A cap only ever shrinks the content size, and a non-positive cap, as
						// from an unmeasured ancestor, is ignored.
						if (ratioWidth > 0 && contentWidth > ratioWidth) {
							contentWidth = ratioWidth;
						}
						if (ratioHeight > 0 && contentHeight > ratioHeight) {
							contentHeight = ratioHeight;
						}
					}
					break;
				}
				current = (View) current.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale keeps the drawable within both limits. Content of 300x400
					// with an intrinsic size of 100x200 gives scales of 3 and 2, so the drawable
					// becomes 200x400.
					final double widthScale = Math.abs(contentWidth / intrinsicWidth);
					final double heightScale = Math.abs(contentHeight / intrinsicHeight);
					double desiredWidthScale = Math.min(heightScale, widthScale);
					int reducedWidth = (int) (intrinsicWidth * desiredWidthScale + 0.5);
					int reducedHeight = (int) ((intrinsicHeight) * desiredWidthScale + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(reducedWidth + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(reducedHeight + verticalPadding, MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// Content width 300 with an intrinsic size of 100x50 gives a height of 150.
					// The width spec passes through unchanged, so an ancestor cap here changes
					// only the height.
					double desiredHeight = contentWidth * intrinsicHeight / intrinsicWidth;
					final int reducedHeight = (int) (desiredHeight + 0.5);
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(reducedHeight + verticalPadding, MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					double desiredWidth = contentHeight * intrinsicWidth / intrinsicHeight;
					final int reducedWidth = (int) (desiredWidth + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(reducedWidth + horizontalPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}
		// This is reached with no drawable, with no fit flag set, or with a non-positive intrinsic
		// size in a fitted dimension.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
