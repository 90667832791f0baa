/*
 * Inflates real layouts and builds views directly to check that SlidingPanel reads its animation
 * duration, that ScrollingTextView keeps focus and marquee scrolling, and that SavedState
 * round-trips through a Parcel.
 */
package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 6's views job: SlidingPanel, ScrollingTextView and SavedState as the layouts and parcels use them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * A throwaway parent supplies layout params while attachToRoot false keeps the view detached.
	 */
	private static View inflate(int layout) {
		return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout,
				new FrameLayout(RuntimeEnvironment.getApplication()), false);
	}

	/**
	 * The duration is private, so it is read by reflection; renaming the field breaks these tests.
	 */
	private static int duration(SlidingPanel panel) throws Exception {
		Field f = SlidingPanel.class.getDeclaredField("animationDuration");
		f.setAccessible(true);
		return f.getInt(panel);
	}

	@Test
	public void slidingPanelInflatesWithItsDurationOrTheDefault() throws Exception {
		SlidingPanel panel = (SlidingPanel) inflate(R.layout.podcast_episode_podcast13960).findViewById(R.id.buttons);
		// The inflated layout sets 250, while an attribute set with no duration falls back to 300.
		assertEquals(250, duration(panel));
		assertTrue(((ViewGroup) panel).getChildCount() > 0);
		assertEquals(300, duration(new SlidingPanel(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().build())));
	}

	@Test
	public void scrollingTextViewStaysFocusedAndKeepsItsMarquee() {
		ScrollingTextView line = (ScrollingTextView) inflate(R.layout.audio_list).findViewById(R.id.track_title);
		// The focus-loss callbacks and clearFocus are called in turn, yet the view must still
		// report itself focused.
		line.onFocusChanged(false, View.FOCUS_DOWN, null);
		line.onWindowFocusChanged(false);
		line.clearFocus();
		assertTrue(line.isFocused());
		assertEquals(TextUtils.TruncateAt.MARQUEE, line.getEllipsize());
	}

	@Test
	public void savedStateWrittenToAParcelReadsBackItsState() {
		Parcel in = Parcel.obtain();
		// The parent state is written first and the int after it, the same order in which
		// SavedState reads from the Parcel.
		new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(in, 0);
		in.writeInt(42);
		// The Parcel is rewound before reading, or createFromParcel would start past the written
		// data.
		in.setDataPosition(0);
		SavedState state = (SavedState) SavedState.CREATOR.createFromParcel(in);
		assertEquals(42, state.state);

		state.state = 7;
		Parcel out = Parcel.obtain();
		state.writeToParcel(out, 0);
		out.setDataPosition(0);
		assertEquals(7, ((SavedState) SavedState.CREATOR.createFromParcel(out)).state);
		// newArray must return an array of exactly the requested length.
		assertEquals(3, ((Object[]) SavedState.CREATOR.newArray(3)).length);
		in.recycle();
		out.recycle();
	}
}
