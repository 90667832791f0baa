/*
 * Rebuilds SavedState objects from a parcel through SavedState's parcel constructor, and makes
 * empty typed arrays for the platform's parcel code.
 */
package com.elritec.hawssi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads SavedState back from a parcel.
 */
@SuppressWarnings("rawtypes")
public class SavedStateCreator implements Parcelable.Creator
{
	@Override
	public SavedState createFromParcel(Parcel in)
	{
		return new SavedState(in);
	}

	@Override
	public SavedState[] newArray(int size)
	{
		return new SavedState[size];
	}
}
