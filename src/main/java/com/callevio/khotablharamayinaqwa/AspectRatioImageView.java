package com.callevio.khotablharamayinaqwa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A normal ImageView but it can be made to keep proportions when it is resized.
 * The image can have either width-keeping or height-keeping proportions.
 */
public class AspectRatioImageView extends ImageView { 
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	
	private final int ratioParentId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet set) {
		this(context, set, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle,
				0);
		
		// aspectRatioMode is a bit field: bit 1 derives height from width, bit 2 derives width
		// from height, and 3 sets both. The default 0 leaves sizing to ImageView.
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();
		//Set new and useful sizes without padding.
		double newWidthSpec = (double)MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double newHeightSpec = (double)MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		/**
		 * Scaling may require finding the ratioParent to compare its sizes.
		 */
		if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			double w = 0, h = 0;
			//Find the optional parent of the image we apply ratios to.
			View ratioParentView = this.getParent() instanceof View ? (View)this.getParent() : null;
			// Walk up the ancestors until one has ratioParentId. If none matches, the measure
			// specs stay unchanged.
			while (ratioParentView != null) {
				if (ratioParentView.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = ratioParentView.getLayoutParams();
					if (lp != null) {
						//Prefer the layout size to the measured size when it is set.
						if (lp.width > 0) {
							// Only a positive layout size counts; MATCH_PARENT, WRAP_CONTENT and 0
							// fall back to the measured size. Example: parent width 400,
							// widthRatio 0.5, paddingH 20 gives w = 180.
							w = lp.width * widthRatio - paddingH;
						} else {
							w = ratioParentView.getMeasuredWidth() * widthRatio - paddingH;
						}
						if (lp.height > 0) {
							h = lp.height * heightRatio - paddingV;
						} else {
							h = ratioParentView.getMeasuredHeight() * heightRatio - paddingV;
						}
						// The ratio parent can only shrink the available size, never enlarge it.
						if (h > 0 && newHeightSpec > h) {
							newHeightSpec = h;
						}
						if (w > 0 && newWidthSpec > w) {
							newWidthSpec = w;
						}
					}
					break;
				} else {
					ratioParentView = ratioParentView.getParent() instanceof View ? (View)ratioParentView.getParent() : null;
				}
			}
		}

		final Drawable d = this.getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (heightFromWidth && widthFromHeight) {
			/**
			 * Solution to wrap the image as much as possible without
			 * taking any more space than that on the view.
			 */
			final double intrWidth = d.getIntrinsicWidth();
			final double intrHeight = d.getIntrinsicHeight();
			// A drawable with no intrinsic size reports -1, so it cannot be scaled by ratio.
			if (intrWidth <= 0 || intrHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// Fit inside both limits. Example: a 200x100 drawable in 300x300 gives scale
				// min(1.5, 3) = 1.5, so 300x150 plus padding.
				double scale = Math.min(Math.abs(newWidthSpec / intrWidth), Math.abs(newHeightSpec / intrHeight));
				// Adding 0.5 before the cast rounds to the nearest pixel instead of truncating.
				final int realWidth =  (int)(scale * intrWidth + 0.5f) + paddingH;
				final int realHeight = (int)(scale * intrHeight + 0.5f) + paddingV;
				super.onMeasure(MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY));
			}
		} else if (heightFromWidth) {
			final double intrWidth = d.getIntrinsicWidth();
			// This guard also prevents dividing by a zero intrinsic width.
			if (intrWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				final double intrHeight = d.getIntrinsicHeight();
				// Example: a 200x100 drawable at width 300 gets height 150. The width keeps the
				// parent's measure mode; the height is forced EXACTLY.
				final int newHeight = (int)(intrHeight * newWidthSpec / intrWidth + 0.5f) + paddingV;
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)newWidthSpec + paddingH, MeasureSpec.getMode(widthMeasureSpec)),
						MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
			}
		} else if (widthFromHeight) {
			final double intrHeight = d.getIntrinsicHeight();
			if (intrHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				final double intrWidth = d.getIntrinsicWidth();
				final int newWidth = (int)(intrWidth * newHeightSpec / intrHeight + 0.5f) + paddingH;
				super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)newHeightSpec + paddingV, MeasureSpec.getMode(heightMeasureSpec)));
			}
		} else {
			//Let the superclass handle image.width = image.height = off case (no size scaling).
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
