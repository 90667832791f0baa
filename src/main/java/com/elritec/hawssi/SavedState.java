/*
 * Adds one int to a view's saved state, written after the superclass data and read back in the
 * same order; CREATOR rebuilds instances from a Parcel.
 */
package com.elritec.hawssi;

import android.os.Parcel;
import android.view.View;

class SavedState extends View.BaseSavedState
{
	int state;
	
	SavedState(Parcel in)
	{
		super(in);
		this.state = in.readInt();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeInt(this.state);
	}
	
	
	@SuppressWarnings("rawtypes")
	public static final Creator CREATOR = new SavedStateCreator();

}
