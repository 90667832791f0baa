package com.elritec.hawssi;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the panel visible when its animation starts, so the panel is seen while it slides in.
 */
public class PanelAnimationListener implements Animation.AnimationListener
{
	private final SlidingPanel panel;

	public PanelAnimationListener(SlidingPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		panel.setVisibility(View.VISIBLE);
	}

	/**
	 * Nothing is done at the end, so the panel stays visible once its animation has started.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
