package com.allefen.jassmanak;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 *         A {@link ImageView View} that overrides its
 *         {@link #onMeasure(int widthMeasureSpec, int heightMeasureSpec) Measuring}
 *         to make sure there is no empty space around an {@link #getDrawable() image},
 *         padded or otherwise.
 *         
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Set from the value 1 of the flags attribute; when both this and fitHeight are set, the image is
	 * scaled to fit inside both limits.
	 */
	private final boolean fitWidth;
    private final boolean fitHeight;
    
    /**
     * Resource ID of the ancestor view whose size limits the size of this view
     */
    private final int ratioViewId;
    
    /**
     * Fraction of the width of the view identified by {@link #ratioViewId}
     * that this view may take up. Defaults to 1.0.
     * 
     * @see #ratioHeight
     * @see #ratioViewId
     */
    private final double ratioWidth;
    
    /**
     * Fraction of the height of the view identified by {@link #ratioViewId}
     * that this view may take up. Defaults to 1.0.
     * 
     * @see #ratioWidth
     * @see #ratioViewId
     */
    private final double ratioHeight;

    /**
     * This constructor is useful for when instantiating from layout xml
     * 
     * @param context The application's Context object
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        // Passing 0 as the default style means only attributes from the layout xml and theme
        // apply.
        this(context, attrs, 0);
    }

    /**
     * This constructor is useful for when instantiating from layout xml
     * 
     * @param context The application's Context object
     * @param defaultStyle The default style attribute for this View.
     */
    public AspectRatioImageView(final Context context,
    		final AttributeSet attrs, final int defaultStyle) {
        super(context, attrs, defaultStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defaultStyle, 0);

        // Fit direction flags: 1 = width, 2 = height.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1;
        // A flags value of 3 sets both fitWidth and fitHeight.
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2;
        // NO_ID means no limiting view; onMeasure then skips the ancestor lookup.
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        this.ratioWidth = a.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0f);
        this.ratioHeight = a.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0f);

        // The TypedArray must be recycled only after every value has been read from it.
        a.recycle();
    }

    /**
     * Sizes are computed without padding and padding is added back afterwards, so the image itself
     * keeps the drawable's aspect ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Space available for the image once padding is removed. It can go negative when padding
        // exceeds the spec size.
        double fixedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double fixedHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The lookup only runs when a limiting view is set and at least one ratio differs from
        // 1.0, so a ratio of exactly 1.0 on both axes never applies a limit.
        if (ratioViewId != View.NO_ID && (ratioWidth != 1.0f || ratioHeight != 1.0f)) {
        	// Find the nearest ancestor with the id *ratioViewId*.
        	View ratioView = null;
        	// Only ancestors are searched, and the walk stops at the first match, so the nearest
        	// view with that id wins.
        	for (View view = (View)this.getParent(); view != null; view = (View)view.getParent()) {
        		if (view.getId() == ratioViewId) {
        			ratioView = view;
        			break;
        		}
        	}
        	
        	if (ratioView != null) {
        		final ViewGroup.LayoutParams ratioLayoutParams = ratioView.getLayoutParams();
				if (ratioLayoutParams != null) {
	        		// An explicit pixel size in the layout params wins. MATCH_PARENT and
	        		// WRAP_CONTENT are negative, so they fall back to the last measured size,
	        		// which may still be 0 during the first pass.
	        		final double ratioViewWidth = ratioLayoutParams.width > 0
	        			? ratioLayoutParams.width
	        			: ratioView.getMeasuredWidth();
	        		final double ratioViewHeight = ratioLayoutParams.height > 0
						? ratioLayoutParams.height
						: ratioView.getMeasuredHeight();

					// Example: a 1000px wide view, a ratio of 0.5 and 20px of padding give a
					// target width of 480.
					double targetWidth = ratioViewWidth * ratioWidth - horizontalPadding;
					double targetHeight = ratioViewHeight * ratioHeight - verticalPadding;
	
					// The limit can only shrink the available size, never grow it. A target of 0
					// or less, such as an unmeasured ancestor, is ignored.
					if (targetWidth > 0 && fixedWidth > targetWidth) {
						fixedWidth = targetWidth;
					}
					if (targetHeight > 0 && fixedHeight > targetHeight) {
						fixedHeight = targetHeight;
					}
				}
        	}
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                final double width = drawable.getIntrinsicWidth();
                final double height = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so both dimensions must be positive
                // before dividing.
                if (width > 0 && height > 0) {
                    // Example: 400x300 of space for a 200x200 image gives ratios of 2.0 and 1.5;
                    // the smaller one wins, so the result is 300x300 plus padding. An UNSPECIFIED
                    // spec, such as a vertical scroll's height, sets no limit on its side.
                    final double widthRatio = Math.abs(fixedWidth / width);
                    final double heightRatio = Math.abs(fixedHeight / height);
                    final double ratio = widthMode == MeasureSpec.UNSPECIFIED ? heightRatio
                            : heightMode == MeasureSpec.UNSPECIFIED ? widthRatio
                            : Math.min(widthRatio, heightRatio);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                            		(int)(width * ratio + 0.5) + horizontalPadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                            		(int)(height * ratio + 0.5) + verticalPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    //Image has no dimension, do nothing
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                // Only the width is fitted: the parent's width spec is passed through unchanged
                // and the height is derived from fixedWidth.
                final double width = drawable.getIntrinsicWidth();

                // Example: fixedWidth 300 with a 600x400 image gives a height of 200 plus vertical
                // padding.
                if (width > 0) {
                    final double height = drawable.getIntrinsicHeight();
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                            		(int)(fixedWidth * height / width + 0.5) + verticalPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                  //Image has no dimension, do nothing
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (fitHeight) {
                // Mirrors the width case: the height spec is kept and the width is derived from
                // fixedHeight.
                final double height = drawable.getIntrinsicHeight();

                if (height > 0) {
                    final double width = drawable.getIntrinsicWidth();
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                            		(int)(fixedHeight * width / height + 0.5) + horizontalPadding,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                	//Image has no dimension, do nothing
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    } //onMeasure()
}
