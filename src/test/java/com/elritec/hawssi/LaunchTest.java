/*
 * Launches the podcast list screen with no intent and checks that its content layout, list view
 * and support action bar exist, then that the options menu built through Host offers preferences,
 * refresh and go-to-current-track but no share item.
 */
package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherStartsWithLayoutActionBarAndMenu() {
		Host host = new Host();
		Podcast13960 activity = host.launch(Podcast13960.class, null);
		assertNotNull(activity.findViewById(R.id.contentLayout));
		assertNotNull(activity.getListView());
		assertNotNull(activity.getSupportActionBar());
		Menu menu = host.optionsMenu();
		assertNotNull(menu.findItem(R.id.preferences));
		assertNotNull(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.goto_current_track));
		assertEquals(null, menu.findItem(R.id.share));
	}
}
