/*
 * Builds a LinearLayout that reads an animation duration from its SlidingPanel attributes and
 * loads the fade animation when constructed. The only constructor takes an AttributeSet, so it is
 * built from layout XML.
 */
package com.elritec.hawssi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int animationDuration = 300;
	private boolean isOpen = false;
	private Animation animation = null;
	
	/**
	 * The listener is given this panel when the panel is constructed.
	 */
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);
	
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// 300 ms is used when the duration attribute is absent.
		this.animationDuration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
		// The duration has already been copied out, so the TypedArray can be returned to the pool.
		attributes.recycle();
		
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
		
	}
}
