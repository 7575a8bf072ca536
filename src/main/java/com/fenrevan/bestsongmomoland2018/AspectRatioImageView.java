package com.fenrevan.bestsongmomoland2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, from the width, the height or both.
 * The usable space can be capped by an ancestor's size scaled by the ratios.
 */
public class AspectRatioImageView extends ImageView
{
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Get the parameters from the layout XML
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Which aspects are defined by the layout?
		int aspect = attributes.getInt(R.styleable.AspectRatioImageView_aspect, 0);
		// Bit 1 of the aspect attribute selects width-based sizing and bit 2 height-based sizing.
		// With both set, the image is fitted inside both dimensions.
		widthBased = (aspect & 0x00000001) == 0x00000001;
		heightBased = (aspect & 0x00000002) == 0x00000002;
		
		// Get the resource ID of the reference View
		referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		
		// Get the aspect ratio multiplier parameters
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		// Both ratios default to 1. When both are 1, the reference view is never searched for.
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		// Release the typed array
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// The usable space here
		double usableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		// This can be negative when padding exceeds the spec size. The both-based branch uses
		// Math.abs of the scale for that reason.
		double usableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// If a reference view is specified...
		if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1))
		{
			// ... iterate over the parent views of this view to find it
			ViewParent parent = getParent();
			// Only ancestors are searched, so a reference ID on a sibling or child is never found.
			while (parent != null)
			{
				// The top of the hierarchy is not a View
				if (!(parent instanceof View))
				{
					break;
				}
				
				View parentView = (View)parent;
				if (parentView.getId() == referenceViewId)
				{
					// Retrieve the layout parameters of the view
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null)
					{
						// The view's width
						double viewWidth = (layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth()) * widthRatio - paddingWidth;
						
						// The view's height
						double viewHeight;
						if (layoutParams.height > 0)
						{
							viewHeight = layoutParams.height * heightRatio - paddingHeight;
						}
						else
						{
							viewHeight = parentView.getMeasuredHeight() * heightRatio - paddingHeight;
						}
						
						// Is the view width or the current width smaller?
						if (viewWidth > 0 && usableWidth > viewWidth)
						{
							usableWidth = viewWidth;
						}

						// Is the view height or the current height smaller?
						if (viewHeight > 0 && usableHeight > viewHeight)
						{
							usableHeight = viewHeight;
						}
					}
					
					break;
				}
				
				parent = parentView.getParent();
			}
		}
		
		Drawable drawable = getDrawable();
        if (drawable != null)
        {
        	// Both dimensions specified in the XML?
	        if (widthBased && heightBased)
	        {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// Must be included in the usable space, no matter how large or small!
					double scale = Math.min(Math.abs(usableWidth / intrinsicWidth), Math.abs(usableHeight / intrinsicHeight));
					usableWidth = intrinsicWidth * scale;
					usableHeight = intrinsicHeight * scale;
				}
				else
				{
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		            return;
				}

				// Adding 0.5 rounds to the nearest pixel before the cast. Padding is added back
				// because the EXACTLY size includes it.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(usableWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec((int)(usableHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
	        }
	        // Only the width specified in the XML?
        	else if (widthBased)
	        {
            	// Calculate the height by the available width and the image's width / height ratio
	        	double intrinsicWidth = drawable.getIntrinsicWidth();
	        	// A drawable without an intrinsic size falls back to default measuring.
	        	if (intrinsicWidth > 0)
	        	{
		        	double intrinsicHeight = drawable.getIntrinsicHeight();
	        		// Width 300 with a 200x100 drawable gives height (int)(0.5 + 150) = 150.
	        		int height = (int)(0.5 + usableWidth * intrinsicHeight / intrinsicWidth);
	    
	                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));
	        	}
	            else
	            {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        }
	        // Only the height specified in the XML?
	        else if (heightBased)
	        {
	        	// Calculate the width by the available height and the image's width / height ratio
	        	double intrinsicHeight = drawable.getIntrinsicHeight();
	        	if (intrinsicHeight > 0)
	        	{
		        	double intrinsicWidth = drawable.getIntrinsicWidth();
	        		int width = (int)(0.5 + usableHeight * intrinsicWidth / intrinsicHeight);
	    
	                super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
	        	}
	            else
	            {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        }
	        else
	        {
		        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	    }
	    else
	    {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}

	private final boolean widthBased;
	private final boolean heightBased;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
}
