/*
 * Opens an HTTP connection to a stream URL that asks for ICY metadata, fails on any status outside
 * 2xx, and builds an info bundle from the response headers alone. The base task runs this off the
 * UI thread and passes the bundle, or the failure, to its callback.
 */
package com.elritec.hawssi;

import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's ICY (SHOUTcast/Icecast) response headers: the station's name, genre,
 * bit rate and site, and its description. The audio itself is not read.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String>
{
	public StreamTrackInfoTask(StreamTrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	Bundle readInfo(String url) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			// Both timeouts are 15 s, so a silent server ends in an exception, which the base task
			// turns into the callback's error.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Icy-MetaData", "1");
			int code = connection.getResponseCode();
			// For example, a 404 throws "HTTP 404 for <url>" and takes the error path.
			if (code < 200 || code >= 300)
			{
				throw new IOException("HTTP " + code + " for " + url);
			}
			StringBuilder station = new StringBuilder();
			append(station, connection.getHeaderField("icy-name"));
			append(station, connection.getHeaderField("icy-genre"));
			// A value such as "128" is shown as "128 kbps". A missing or blank header is skipped.
			String bitRate = connection.getHeaderField("icy-br");
			if (bitRate != null && bitRate.trim().length() > 0)
			{
				append(station, bitRate.trim() + " kbps");
			}
			append(station, connection.getHeaderField("icy-url"));
			Bundle info = new Bundle();
			// The lines are name, genre, bit rate and site, in that order. No title is set here.
			info.putString(SHOUTCAST, station.toString());
			info.putString(DESCRIPTION, connection.getHeaderField("icy-description"));
			return info;
		}
		finally
		{
			// This runs in finally, so the connection is also closed when a header read or status
			// check throws.
			connection.disconnect();
		}
	}

	/**
	 * Puts a newline only between values and drops blank ones. For example, name "Jazz", no genre
	 * and bit rate "128" give "Jazz\n128 kbps".
	 */
	private static void append(StringBuilder lines, String value)
	{
		if (value != null && value.trim().length() > 0)
		{
			if (lines.length() > 0)
			{
				lines.append('\n');
			}
			lines.append(value.trim());
		}
	}
}
