/*
 * Receives SetRingtoneService's success and error broadcasts and tells the two actions apart.
 */
package com.elritec.hawssi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast13960_SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast13960 activity;
	public Podcast13960_SetRingtoneReceiver(Podcast13960 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	    // Both the success and the error action are recognised here, and the activity's state
	    // stays unchanged for either.
	    if ("com.elritec.hawssi.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.elritec.hawssi.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
