/*
 * Checks the date parsing, time formatting and byte-count formatting helpers under Robolectric, so
 * Android resources and the platform Formatter are available. Dates are compared by epoch
 * milliseconds against one fixed instant, so every accepted spelling must resolve to the same
 * moment whatever its offset or zone.
 */
package com.elritec.hawssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The DateParser and TimeFormatter rules the share text, episode dates, times and download status rest on. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
	static final long APR_1_2013_0800_UTC = 1364803200000L;

	@Test
	public void dateParserReadsRfc822AndIsoDatesAndAYear() {
		assertEquals(APR_1_2013_0800_UTC, DateParser.parse("Mon, 01 Apr 2013 08:00:00 +0000").getTime());
		assertEquals(APR_1_2013_0800_UTC, DateParser.parse("1 Apr 2013 08:00:00 GMT").getTime());
		// A wrong day name is common in feeds and does not matter.
		assertEquals(APR_1_2013_0800_UTC, DateParser.parse(" Fri, 01 Apr 2013 10:00:00 +0200 ").getTime());
		// EDT is four hours behind UTC, so 04:00 EDT is the same 08:00 UTC instant.
		assertEquals(APR_1_2013_0800_UTC, DateParser.parse("Mon, 01 Apr 2013 04:00 EDT").getTime());
		// The trailing Z marks UTC, so no offset is applied.
		assertEquals(APR_1_2013_0800_UTC, DateParser.parse("2013-04-01T08:00:00Z").getTime());
		// Fractions of a second are dropped.
		assertEquals(APR_1_2013_0800_UTC, DateParser.parse("2013-04-01T09:00:00.250+01:00").getTime());
		// The year-only result is read through a default-zone Calendar, so only the year and month
		// are asserted, and a bare year lands in January.
		Calendar c = Calendar.getInstance();
		c.setTime(DateParser.parse("2013"));
		assertEquals(2013, c.get(Calendar.YEAR));
		assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
	}

	@Test
	public void dateParserGivesNullForWhatItCannotRead() {
		assertNull(DateParser.parse(null));
		assertNull(DateParser.parse(""));
		assertNull(DateParser.parse("yesterday"));
		// Month 13 is out of range and yields null rather than rolling over into the next year.
		assertNull(DateParser.parse("2013-13-01"));
		// Extra text after an otherwise valid date makes the whole input unreadable.
		assertNull(DateParser.parse("Mon, 01 Apr 2013 08:00:00 +0000 trailing"));
	}

	@Test
	public void timesAreMinutesSecondsOrHoursMinutesSeconds() {
		// 999 ms is truncated to 0 whole seconds, not rounded up.
		assertEquals("0:00", TimeFormatter.formatMillis(999));
		assertEquals("1:05", TimeFormatter.formatMillis(65000));
		assertEquals("59:59", TimeFormatter.formatSeconds(3599));
		assertEquals("1:00:00", TimeFormatter.formatSeconds(3600));
		// 36123000 ms is 36123 s, which is 10 h, 2 min and 3 s; hours are not zero-padded, while
		// minutes and seconds are.
		assertEquals("10:02:03", TimeFormatter.formatMillis(36123000));
		// Negative input is clamped to zero.
		assertEquals("0:00", TimeFormatter.formatSeconds(-5));
	}

	@Test
	public void byteCountsFillTheDownloadingStringsAndFitAProgressBar() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The expected sizes come from the platform Formatter, so the assertions hold whatever
		// units or locale it uses.
		String half = Formatter.formatFileSize(ctx, 512000);
		String all = Formatter.formatFileSize(ctx, 1024000);
		assertEquals("Downloading " + half + " of " + all, TimeFormatter.formatByteProgress(ctx, 512000, 1024000,
				ctx.getString(R.string.downloading_x_of_y_bytesize)));
		assertEquals("Downloading " + half, TimeFormatter.formatByteCount(ctx, 512000,
				ctx.getString(R.string.downloading_x_bytesize)));
		// Values that fit in an int pass through unchanged, larger ones clamp to
		// Integer.MAX_VALUE, and negatives clamp to 0.
		assertEquals(1024000, TimeFormatter.toProgressValue(1024000L));
		assertEquals(Integer.MAX_VALUE, TimeFormatter.toProgressValue(5000000000L));
		assertEquals(0, TimeFormatter.toProgressValue(-1L));
	}
}
