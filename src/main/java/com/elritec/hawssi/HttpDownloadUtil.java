package com.elritec.hawssi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers of FileDownloader.
 */
public class HttpDownloadUtil {

	/**
	 * Redirects followed after the first request. The sixth redirect answer fails with "Too many
	 * redirects", after six requests in all.
	 */
	private static final int MAX_REDIRECTS = 5;

	/** Shortest time between two progress reports, so broadcasts don't flood the receivers. */
	private static final long PROGRESS_INTERVAL_MS = 250;

	private HttpDownloadUtil() {
	}

	/**
	 * Opens a GET connection and follows redirects, also between http and https, which
	 * HttpURLConnection does not do by itself.
	 * 
	 * @param uri the address
	 * @param acceptHeader the Accept header, or null
	 * @param userAgent the User-Agent header, or null for the default
	 * @param connectTimeoutMs connect timeout
	 * @param readTimeoutMs read timeout
	 * @return the connection with the final answer, whose status is 2xx
	 * @throws IOException on a failed connection, too many redirects, or an answer that is not 2xx
	 *             (its message is the server's status line)
	 */
	static HttpURLConnection connectToUri(String uri, String acceptHeader, String userAgent, int connectTimeoutMs,
			int readTimeoutMs) throws IOException {
		URL url = new URL(uri);
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The loop below follows redirects itself, so a switch between http and https is
			// followed and counted too.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(connectTimeoutMs);
			connection.setReadTimeout(readTimeoutMs);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			int code = connection.getResponseCode();
			// 304 is left out because it has no Location. It falls to the non-2xx branch and fails
			// with its status line.
			if (code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
				String location = connection.getHeaderField("Location");
				// Each hop's connection is released before the next request or the exception.
				connection.disconnect();
				if (location == null) {
					throw new IOException(code + " redirect without Location");
				}
				if (redirects >= MAX_REDIRECTS) {
					throw new IOException("Too many redirects");
				}
				// Resolved against the current URL, so a relative Location such as "/a/b" works.
				url = new URL(url, location);
			} else if (code < 200 || code >= 300) {
				String message = connection.getResponseMessage();
				connection.disconnect();
				throw new IOException(message != null ? code + " " + message : "HTTP " + code);
			} else {
				return connection;
			}
		}
	}

	/**
	 * @return TRUE if the answer's media type (parameters left out) is one of the given types
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection unacceptableTypes) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		type = type.trim().toLowerCase(Locale.US);
		for (Object o : unacceptableTypes) {
			if (o != null && type.equals(o.toString().trim().toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the answer into a ".part" file beside the target, reporting progress to the
	 * listener, and renames it to the target when complete. A cancelled or failed download removes
	 * the part file, so no incomplete file is left at the target.
	 * 
	 * @throws IOException on a read or write failure, or an answer shorter than announced
	 */
	static void download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
		// getContentLength gives -1 when the length is unknown or over Integer.MAX_VALUE. Here 0
		// then means unknown, both for the listener and for the short-answer check.
		long total = connection.getContentLength();
		if (total < 0) {
			total = 0;
		}
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			connection.disconnect();
			throw new IOException("Cannot create " + dir);
		}
		// Kept beside the target, so the target itself only ever appears complete.
		File part = new File(file.getPath() + ".part");
		boolean done = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = connection.getInputStream();
			out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			long received = 0;
			// Starting at 0 makes the first chunk always report.
			long lastReport = 0;
			if (listener != null) {
				listener.onProgress(0, total);
			}
			int n;
			while ((n = in.read(buffer)) != -1) {
				// Returning here leaves done false, so finally closes both streams and deletes the
				// part file.
				if (listener != null && listener.cancelled) {
					return;
				}
				out.write(buffer, 0, n);
				received += n;
				long now = System.currentTimeMillis();
				if (listener != null && now - lastReport >= PROGRESS_INTERVAL_MS) {
					lastReport = now;
					listener.onProgress(received, total);
				}
			}
			if (listener != null && listener.cancelled) {
				return;
			}
			// Checked only when a length was announced. With an unknown length, whatever arrived
			// is accepted.
			if (total > 0 && received < total) {
				throw new IOException("Connection closed after " + received + " of " + total + " bytes");
			}
			// Closed before the rename so every byte is written out. Nulled so finally does not
			// close it again.
			out.close();
			out = null;
			if (listener != null) {
				listener.onProgress(received, total);
			}
			// An existing target is deleted first, then the part file takes its name. Either step
			// failing throws, and the part file is removed.
			if (file.exists() && !file.delete() || !part.renameTo(file)) {
				throw new IOException("Cannot write " + file);
			}
			done = true;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// the download failed already
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to read
				}
			}
			// Runs on every exit, including cancel and failure.
			connection.disconnect();
			if (!done) {
				part.delete();
			}
		}
	}
}
