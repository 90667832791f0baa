package com.elritec.hawssi;

import android.content.res.Resources;
import android.widget.ImageView;

public class ImageLoader
{
	private ImageLoader()
	{
	}

	/**
	 * Puts the drawable with the given id into the view.
	 */
	@SuppressWarnings("deprecation")
	public static void loadImage(ImageView view, Resources resources, int drawableId)
	{
		// A null view or null resources leaves the view unchanged.
		if (view != null && resources != null)
		{
			view.setImageDrawable(resources.getDrawable(drawableId));
		}
	}
}
