package com.elritec.hawssi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command: launches the app's launcher activity in Robolectric, does the system's part
 * (see Host), runs the optional steps of -Dsteps and prints what the screen shows after each.
 * Steps, comma separated: serve (start the podcast host on 127.0.0.1), offline, unmounted,
 * run=MS, open=ROW (tap a list row), click=VIEW_ID, menu=ITEM_ID (options menu),
 * context=ROW:TITLE (long-press list row ROW, or the view play when ROW is "play", and choose
 * the item with that title).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.launch(Podcast13960.class, null);
		host.run(1000);
		System.out.println(host.screen());
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			}
			String[] kv = step.split("=", 2);
			Activity a = host.current();
			switch (kv[0]) {
			case "serve":
				Host.serve();
				break;
			case "offline":
				host.setNetwork(false);
				break;
			case "unmounted":
				org.robolectric.shadows.ShadowEnvironment.setExternalStorageState("unmounted");
				break;
			case "run":
				for (long t = 0; t < Long.parseLong(kv[1]); t += 50) {
					host.run(50);
					Thread.sleep(50);
				}
				break;
			case "open":
				ListView list = ((Podcast13960) a).getListView();
				int row = Integer.parseInt(kv[1]);
				list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
				break;
			case "click":
				a.findViewById(id(a, kv[1])).performClick();
				break;
			case "menu":
				shadowOf(a).clickMenuItem(id(a, kv[1]));
				break;
			case "context":
				String[] rt = kv[1].split(":", 2);
				if (rt[0].equals("play")) {
					a.findViewById(R.id.play).performLongClick();
				} else {
					ListView lv = ((Podcast13960) a).getListView();
					int r = Integer.parseInt(rt[0]);
					lv.showContextMenuForChild(lv.getChildAt(r - lv.getFirstVisiblePosition()));
				}
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				ListAdapter items = dialog.getListView().getAdapter();
				int i = 0;
				while (!((MenuItem) items.getItem(i)).getTitle().toString().equals(rt[1])) {
					System.out.println("(context item " + ((MenuItem) items.getItem(i++)).getTitle() + ")");
				}
				shadowOf(dialog).clickOnItem(i);
				break;
			default:
				throw new IllegalArgumentException("unknown step " + step);
			}
			host.run(500);
			System.out.println("after " + step + ":\n" + host.screen());
		}
	}

	private static int id(Activity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}
}
