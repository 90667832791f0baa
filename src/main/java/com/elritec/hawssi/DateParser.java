package com.elritec.hawssi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds and tags carry: RFC-822 (RSS pubDate), ISO 8601 (Atom, W3C) and a bare
 * year.
 */
public class DateParser
{
	/** Tried in order; the whole string must match one of them. */
	private static final String[] PATTERNS = {
		// RFC-822, day name already removed.
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss z",
		"d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm z",
		// ISO 8601, fraction of a second already removed.
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ssXX",
		"yyyy-MM-dd'T'HH:mmXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy",
	};

	private DateParser()
	{
	}

	/**
	 * @return the date, or null when the string is empty or in none of the known forms
	 */
	public static Date parse(String text)
	{
		if (text == null)
		{
			return null;
		}
		String s = text.trim();
		// The day name adds nothing, and feeds often get it wrong.
		s = s.replaceFirst("^[A-Za-z]{3},\\s*", "");
		// Drop the fraction of a second, e.g. "T03:04:05.123Z" becomes "T03:04:05Z", a form the
		// patterns can read.
		s = s.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)[.,]\\d+", "$1");
		if (s.length() == 0)
		{
			return null;
		}
		for (String pattern : PATTERNS)
		{
			// A new, strict format for each try, since SimpleDateFormat is not thread-safe;
			// Locale.US keeps month names English.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			// Without the index check a prefix would match, e.g. "yyyy-MM-dd" accepting the start
			// of a date-time.
			if (date != null && position.getIndex() == s.length())
			{
				return date;
			}
		}
		return null;
	}
}
