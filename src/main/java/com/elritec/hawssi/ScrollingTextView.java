/*
 * Acts as a TextView that always reports itself as focused. It passes focus and window-focus
 * changes to the superclass only when focus is gained, so a loss of focus never reaches TextView's
 * own handling.
 */
package com.elritec.hawssi;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returning true at all times keeps TextView behaving as focused even when another view has
	 * focus.
	 */
	@Override
	public boolean isFocused()
	{
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		if (focused)
		{
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		if (focused)
		{
			super.onWindowFocusChanged(focused);
		}
	}
}
