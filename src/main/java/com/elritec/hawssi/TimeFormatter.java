package com.elritec.hawssi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * A position or duration in milliseconds as m:ss, or h:mm:ss from an hour on.
	 */
	public static String formatMillis(int ms)
	{
		// Integer division drops the rest: 59999 ms shows as 0:59.
		return formatSeconds(ms / 1000);
	}

	/**
	 * Seconds as m:ss, or h:mm:ss from an hour on. A negative count shows as 0:00.
	 */
	public static String formatSeconds(int s)
	{
		// Example: 3725 s gives 1:02:05, and 125 s gives 2:05.
		int seconds = Math.max(s, 0);
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0)
		{
			// Locale.US keeps the digits ASCII whatever the device locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * Fills the format's two placeholders with the byte counts as file sizes (e.g. "1.2 MB").
	 */
	public static String formatByteProgress(Context context, long progress, long total, String format)
	{
		// The format must take two string arguments, progress first and then total.
		return String.format(format, Formatter.formatFileSize(context, progress),
				Formatter.formatFileSize(context, total));
	}

	/**
	 * Fills the format's placeholder with the byte count as a file size.
	 */
	public static String formatByteCount(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * A byte count as a ProgressBar value: negative counts become 0 and counts beyond an int
	 * become Integer.MAX_VALUE.
	 */
	public static int toProgressValue(long bytes)
	{
		if (bytes < 0)
		{
			return 0;
		}
		// Example: 3000000000 bytes gives 2147483647.
		return (int) Math.min(bytes, Integer.MAX_VALUE);
	}
}
