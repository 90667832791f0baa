package com.elritec.hawssi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command: launches the app's launcher activity in Robolectric, does the system's part
 * (see Host), runs the optional steps of -Dsteps and prints what the screen shows after each.
 * Steps, comma separated: serve (start the podcast host on 127.0.0.1), offline, unmounted,
 * run=MS, open=ROW (tap row ROW of the screen's list), click=VIEW_ID, menu=ITEM_ID (options menu),
 * context=ROW:TITLE (long-press list row ROW, or the view play when ROW is "play", and choose
 * the item with that title), choose=TITLE (pick that item in the showing dialog), back,
 * seek=MS (drag the episode screen's seek bar to MS).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Podcast13960 list = host.launch(Podcast13960.class, null);
		// The wait ends on either rows or a toast, so a start that only shows a toast also ends
		// it.
		host.until(() -> list.getListAdapter() != null && !list.getListAdapter().isEmpty()
				|| !host.shadowApp.getShownToasts().isEmpty());
		System.out.println(host.screen());
		// With no steps given, this yields one empty step, which is skipped.
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty()) {
				continue;
			}
			// The limit of 2 keeps any '=' in a value.
			String[] kv = step.split("=", 2);
			// The screen is read again before every step, because earlier steps may have opened
			// another one.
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
				// Time advances in 50 ms slices with real sleeps between them, so threads outside
				// the looper also get wall-clock time.
				for (long t = 0; t < Long.parseLong(kv[1]); t += 50) {
					host.run(50);
					Thread.sleep(50);
				}
				break;
			case "open":
				ListView lv = ((ListActivity) a).getListView();
				int row = Integer.parseInt(kv[1]);
				lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getAdapter().getItemId(row));
				break;
			case "click":
				a.findViewById(id(a, kv[1])).performClick();
				break;
			case "menu":
				shadowOf(a).clickMenuItem(id(a, kv[1]));
				break;
			case "context":
				// The limit of 2 keeps titles that contain ':' whole.
				String[] rt = kv[1].split(":", 2);
				if (rt[0].equals("play")) {
					a.findViewById(R.id.play).performLongClick();
				} else {
					ListView rows = ((ListActivity) a).getListView();
					int r = Integer.parseInt(rt[0]);
					// getChildAt counts only visible children, so the adapter position is offset
					// by the first visible row. A row scrolled out of view gives null.
					rows.showContextMenuForChild(rows.getChildAt(r - rows.getFirstVisiblePosition()));
				}
				choose(rt[1]);
				break;
			case "choose":
				choose(kv[1]);
				break;
			case "back":
				host.back();
				break;
			case "seek":
				SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
				SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
				drag.onStartTrackingTouch(bar);
				bar.setProgress(Integer.parseInt(kv[1]));
				drag.onStopTrackingTouch(bar);
				break;
			default:
				throw new IllegalArgumentException("unknown step " + step);
			}
			// Gives each step's work 500 ms before the screen is printed.
			host.run(500);
			System.out.println("after " + step + ":\n" + host.screen());
		}
	}

	/** Picks the item with this title in the dialog that is showing, as a tap on it does. */
	private static void choose(String title) {
		// Only the most recently shown dialog is searched.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (String.valueOf(items.getItem(i)).equals(title)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new IllegalArgumentException("no item " + title + " in the dialog");
	}

	private static int id(Activity a, String name) {
		// An unknown name gives 0, and no view has that id.
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}
}
