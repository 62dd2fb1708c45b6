package com.fenvevio.sholawatnissasabyan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/*
This AspectRatioImageView inherits from android.widget.ImageView.
It provides a means to select which dimension to scale based on the image size, and a means to limit the size relative to an ancestor view.

If the adjustAxis attributes are set then the Drawable's intrinsic width and height are used to work out the size of the adjusted axis.
*/
public class AspectRatioImageView extends ImageView
{
	/////////////////////////////////////////////////////////////////////////////////////////////	
	/* Which axes to adjust, read as bit flags: 1 for width, 2 for height. */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	
	/* Id of parent (ancestor) whose size we are basing the scaling on */
	private final int parentId;

	/* Scalers applied to the ancestor's size */
	private final double widthRatio;
	private final double heightRatio;
	
	
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	  
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
    	super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
    	// A missing attribute gives 0, so neither axis is adjusted and onMeasure defers to
    	// ImageView; a value of 3 sets both flags.
    	this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustAxis, 0) & 1) == 1;
    	this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustAxis, 0) & 2) == 2;

    	// NO_ID when the attribute is absent; onMeasure reads it as "no ancestor limit".
    	this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    	
    	// Both ratios default to 1.0.
    	this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    	this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    	
    	// The TypedArray goes back to the pool only after every value has been copied into the
    	// final fields.
    	a.recycle();    		
	}
	  
	  
	/////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onMeasure(int measureRequestedWidth, int measureRequestedHeight)
    {
	
	
		/* Default width and height is the bounding box */
		double measuredWidth = MeasureSpec.getSize(measureRequestedWidth);
		double measuredHeight = MeasureSpec.getSize(measureRequestedHeight);
		
		/* Calculate padding */
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		
		
		/* Adjust bounding box for padding */
		measuredWidth -= paddingWidth;
		measuredHeight -= paddingHeight;
		
		
		// The ancestor search runs only when an id is set and at least one ratio differs from 1.0,
		// so an id with both ratios at 1.0 has no effect.
		if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
		{
			/* Walk up family tree until we find ancestor by id */
			View parent = (View)this.getParent();
			
			while(parent != null)
			{
				// The first matching ancestor wins; if none matches, the loop ends at the root and
				// no limit is applied.
				if (parent.getId() == this.parentId)
				{
					/* Now we have the parent we want to relate our size to */
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					
					if (params != null)
					{
						/* This is the limit sizes required by the ratios */
						double limitWidth = 0, limitHeight = 0;
						

						// A positive layout size is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the parent's last measured size is used instead.
						// Example: width 400, ratio 0.5, padding 20 gives a limit of 180.
						if (params.width > 0)
							limitWidth = params.width * this.widthRatio - paddingWidth;
						else
							limitWidth = parent.getMeasuredWidth() * this.widthRatio - paddingWidth;
						
						if (params.height > 0)
							limitHeight = params.height * this.heightRatio - paddingHeight;
						else
							limitHeight = parent.getMeasuredHeight() * this.heightRatio - paddingHeight;

						// Limits only shrink the box; a zero or negative limit, as from a parent
						// not yet measured, is ignored.
						if (limitWidth > 0 && measuredWidth > limitWidth)
							measuredWidth = limitWidth;
						
						if (limitHeight > 0 && measuredHeight > limitHeight)
							measuredHeight = limitHeight;						
					}

					break;
				}
				
				
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}			
		}		
		
		
		
		/* Get the Drawable (the thing we display) */
		Drawable d = this.getDrawable();			
		

		if (d != null)
		{
			/* If adjusting both axes the image is scaled to fit */
			if (this.adjustWidth && this.adjustHeight)
			{
				/* Get the Drawable's intrinsic (base) dimensions */
				double intrinsicWidth = d.getIntrinsicWidth();
				// getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no
				// intrinsic size, which then take ImageView's own measuring below.
				double intrinsicHeight = d.getIntrinsicHeight();
				
				
				/* Avoid div by zero */
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{											
					/* Calculate the ratio required to fill the space */
					double widthRatio = measuredWidth / intrinsicWidth;
					// Example: a 300x300 box and a 600x400 image give ratios 0.5 and 0.75; the
					// minimum, 0.5, yields 300x200 before padding is added back.
					double heightRatio = measuredHeight / intrinsicHeight;
					
					// abs keeps the ratio non-negative when padding exceeded the spec size and the
					// box went negative.
					widthRatio = Math.abs(widthRatio);
					heightRatio = Math.abs(heightRatio);
					
					/* And we use the minimum ratio (min ensures it fits both dimensions) */
					double ratio = Math.min(widthRatio, heightRatio);
					
					
					/* The result size is given by multpling by the shared ratio (+0.5 for rounding) */
					measuredWidth = (int)((ratio * intrinsicWidth) + 0.5);
					measuredHeight = (int)((ratio * intrinsicHeight) + 0.5);
					
					
					/* Finally adjust to account for the padding */
					measuredWidth += paddingWidth;
					// Padding removed earlier is restored so the EXACTLY specs cover the whole
					// view.
					measuredHeight += paddingHeight;
					
					
					/* Now we scale it */
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)measuredHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(measureRequestedWidth, measureRequestedHeight);					
			}
			
			
			/* If adjusting width then scale height to maintain ratio */
			else if (this.adjustWidth)
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				
				
				/* Avoid div by zero */
				if (intrinsicWidth > 0)
				{
					double intrinsicHeight = d.getIntrinsicHeight();
					
					// Example: 300 content width and a 200x100 image give a height of 150 plus
					// padding. Only the height spec is replaced; the width spec passes through
					// unchanged.
					measuredHeight = (int)(0.5 + measuredWidth * intrinsicHeight / intrinsicWidth);
					
					/* Finally adjust to account for the padding */						
					measuredHeight += paddingHeight;
					
					/* Now we scale it */
					super.onMeasure(measureRequestedWidth, MeasureSpec.makeMeasureSpec((int)measuredHeight, MeasureSpec.EXACTLY));
				}					
				else
					super.onMeasure(measureRequestedWidth, measureRequestedHeight);
			}
			/* Adjusting height: scale width to maintain ratio */
			else if (this.adjustHeight)
			{
				double intrinsicHeight = d.getIntrinsicHeight();
				
				
				/* Avoid div by zero */
				if (intrinsicHeight > 0)
				{
					double intrinsicWidth = d.getIntrinsicWidth();
					
					// Mirror of the width case: 150 content height and a 200x100 image give a
					// width of 300 plus padding.
					measuredWidth = (int)(0.5 + measuredHeight * intrinsicWidth / intrinsicHeight);
					
					/* Finally adjust to account for the padding */						
					measuredWidth += paddingWidth;
					
					/* Now we scale it */
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)measuredWidth, MeasureSpec.EXACTLY), measureRequestedHeight);
				}					
				else
					super.onMeasure(measureRequestedWidth, measureRequestedHeight);
			}				
			else	
				super.onMeasure(measureRequestedWidth, measureRequestedHeight);				
		}
		else	
			super.onMeasure(measureRequestedWidth, measureRequestedHeight);
	}
}
