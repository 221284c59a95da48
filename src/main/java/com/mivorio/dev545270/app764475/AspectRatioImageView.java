/*
 * Sizes an ImageView so that its content box keeps the drawable's intrinsic aspect ratio. The
 * constructor reads three things from XML: which dimensions may adjust, the id of an ancestor, and
 * two ratios. onMeasure first takes the space left after padding and may shrink it to a fraction
 * of that ancestor's size. It then turns the drawable's proportions into EXACTLY specs for the
 * platform measure. Without a drawable, or when the needed intrinsic size is not positive, it
 * measures like a plain ImageView.
 */
package com.mivorio.dev545270.app764475;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from its drawable's aspect ratio.
 * <p />
 * The space available to it can additionally be limited to a ratio of
 * the width and height of an ancestor view (the constraint view).
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int constraintViewId;
	private final double widthRatio;
	private final double heightRatio;


	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Indices follow the order of the AspectRatioImageView styleable attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is read as a bit set: 1 sets adjustWidth, 2 sets adjustHeight and 3
		// sets both. onMeasure picks its branch from these two flags.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		constraintViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioConstraintView, View.NO_ID);
		// Both ratios default to 1.0, and the ancestor is only looked up when at least one of them
		// differs from 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int specHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		if (constraintViewId != View.NO_ID) {
			if ((widthRatio != 1.0) || (heightRatio != 1.0)) {
				ViewParent parent = getParent();
				View constraintView = null;
				// Walks up through the parents until it finds the one with the configured id. A
				// parent that is not a View ends the search with constraintView still null, so no
				// limit applies.
				while (parent instanceof View) {
					View view = (View) parent;
					if (view.getId() == constraintViewId) {
						constraintView = view;
						break;
					}
					else {
						parent = view.getParent();
					}
				}
				if (null != constraintView) {
					ViewGroup.LayoutParams constraintLayoutParams = constraintView.getLayoutParams();
					if (null != constraintLayoutParams) {
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so in those cases the ancestor's last
						// measured width is used instead.
						double constraintWidth = ((constraintLayoutParams.width > 0) ? (double) constraintLayoutParams.width : (double) constraintView.getMeasuredWidth());
						double myMaxWidth = constraintWidth * widthRatio - horizontalPadding;
						double constraintHeight = ((constraintLayoutParams.height > 0) ? (double) constraintLayoutParams.height : (double) constraintView.getMeasuredHeight());
						double myMaxHeight = constraintHeight * heightRatio - verticalPadding;
						// Limits only apply when positive, and they only ever shrink the space.
						// Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
						// padding gives 480, which replaces a content width of 700 but leaves one
						// of 400.
						if (myMaxWidth > 0.0) {
							if (maxWidth > myMaxWidth) {
								maxWidth = myMaxWidth;
							}
						}
						if (myMaxHeight > 0.0) {
							if (maxHeight > myMaxHeight) {
								maxHeight = myMaxHeight;
							}
						}
					}
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				// Both dimensions can vary
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				if ((dWidth > 0) && (dHeight > 0)) {
					// One scale fits the drawable inside both limits. Example: a 200x100 drawable
					// in 300x300 gives scales of 1.5 and 3.0. The smaller one, 1.5, yields 300x150
					// plus padding, and adding 0.5 rounds to the nearest pixel.
					double scaleWidth = Math.abs(maxWidth / dWidth);
					double scaleHeight = Math.abs(maxHeight / dHeight);
					double scale = Math.min(scaleWidth, scaleHeight);
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec((int) (dWidth * scale + 0.5) + horizontalPadding, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec((int) (dHeight * scale + 0.5) + verticalPadding, View.MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth) {
				// Derive the height from the available width
				double dWidth = drawable.getIntrinsicWidth();
				if (dWidth > 0) {
					// The width spec passes through unchanged and the height follows the
					// drawable's proportion. Example: 300 px of width for a 200x100 drawable gives
					// 150 px plus vertical padding.
					double h = maxWidth * drawable.getIntrinsicHeight() / dWidth;
					int availableHeight = (int)(h + 0.5) + verticalPadding;
					super.onMeasure(
							widthMeasureSpec,
							View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight) {
				// Derive the width from the available height
				double dHeight = drawable.getIntrinsicHeight();
				if (dHeight > 0) {
					// This mirrors the width case: 300 px of height for a 200x100 drawable gives a
					// content width of 600 px.
					double w = maxHeight * drawable.getIntrinsicWidth() / dHeight;
					int availableWidth = (int) (w + 0.5) + horizontalPadding;
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// No adjustment requested
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
