package com.elritec.hawssi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file download
 * requests.
 */
public class FileDownloader extends IntentService {

    // Broadcast Intents for communicating with the application.
    private static final String ACTION_COMPLETED  = "com.elritec.hawssi.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED  = "com.elritec.hawssi.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR      = "com.elritec.hawssi.FileDownloader.broadcast.ERROR";
    private static final String ACTION_PROGRESS   = "com.elritec.hawssi.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADING= "com.elritec.hawssi.FileDownloader.broadcast.DOWNLOADING";

    // Explicit intents for communicating with the application.
    private static final String ACTION_CANCEL     = "com.elritec.hawssi.FileDownloader.action.CANCEL";

    // Intent extra fields for communicating with the application.
    private static final String EXTRA_SOURCE_URI        = "com.elritec.hawssi.extra.FROM_URI";
    private static final String EXTRA_DESTINATION_PATH  = "com.elritec.hawssi.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE     = "com.elritec.hawssi.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS          = "com.elritec.hawssi.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL             = "com.elritec.hawssi.extra.TOTAL_BYTES";
    private static final String EXTRA_AUTOPLAY          = "com.elritec.hawssi.extra.AUTOPLAY";
    private static final String EXTRA_ACCEPT_HEADER     = "com.elritec.hawssi.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elritec.hawssi.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE         = "com.elritec.hawssi.extra.OVERWRITE";

    /**
     * These fields are shared by the main thread, which runs onStartCommand and onDestroy, and the
     * worker thread that runs onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String sourceUri;
    volatile DownloadListener listener;

    /**
     * Download the file from the given uri to the given path.
     * @param   spec    The uri from which the file is to be downloaded.
     * @param   path    The path to which the file is to be saved.
     * @param   acceptHeader
     *                  The Accept header to be sent to the server.
     * @param   unacceptableMimeTypes
     *                  A list of MIME types which cause this download to
     *                  fail if reported by the server.
     * @return          The File that was created if the download was successful
     *                  null otherwise.
     * @throws  IllegalArgumentException
     *                  if a valid file name cannot be guessed and saved to the
     *                  parameter <code>path</code>.
     */
    private File downloadFile(  String spec,
                                String path,
                                String acceptHeader,
                                Collection unacceptableMimeTypes,
                                boolean overwrite) {

        // Parameter checks
        if(spec == null || path == null) { return null; }

        File file = new File(path);
        if(file.isDirectory()) {
            // The name is guessed from the URL alone, since no Content-Disposition or MIME type is
            // passed.
            String fileName = URLUtil.guessFileName(spec, null, null);
            if(fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, fileName);
            }
        }

        // If this file was already downloaded and we have no reason
        // to re-download it, indicate that it's done!
        if(!overwrite && file.exists()) { return file; }

        // Keep the wifi connection alive
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if(wifiLock != null) {
                // With reference counting off, a single release frees the lock no matter how many
                // acquires came before.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String destinationPath = file.getAbsolutePath();
            broadcastDownloading(spec, destinationPath);
            listener = new DownloadListener(this, spec);
            // The download uses this local reference, so it keeps this request's listener even if
            // the field is later replaced.
            DownloadListener currentListener = listener;
            try {
                if(spec == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                // Connect timeout 30s, read timeout 60s
                HttpURLConnection connection = HttpDownloadUtil.connectToUri(spec, acceptHeader, null, 30000, 60000);
                if(connection != null) {
                    // The content type is checked before any bytes are written, so a rejected type
                    // leaves no partial file from this call.
                    if(unacceptableMimeTypes != null && HttpDownloadUtil.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloadUtil.download(connection, file, currentListener);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The error is broadcast here, and returning null stops the caller from also
                // sending COMPLETED.
                broadcastError(spec, e.getMessage());
                return null;
            }
        } finally {
            // The lock is released in finally so it is freed even on an early return or an
            // exception; isHeld covers an acquire that threw.
            if(wifiLock != null && wifiLock.isHeld()) { wifiLock.release(); }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.putExtra(EXTRA_SOURCE_URI, fromUri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_SOURCE_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
        sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_SOURCE_URI, fromUri);
        broadcast.putExtra(EXTRA_DESTINATION_PATH, toPath);
        sendBroadcast(broadcast);
    }

    /**
     * Package-private and final so the download listener can report byte counts through the
     * service.
     */
    final void broadcastProgress(String fromUri, long progress, long total) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_SOURCE_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS, progress);
        broadcast.putExtra(EXTRA_TOTAL, total);
        sendBroadcast(broadcast);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Flag both the service and the active listener so a transfer still running on the worker
        // thread can stop when the service is torn down.
        cancelled = true;
        if(listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; the superclass queues it here as well.
        if(ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Kept in a field so a later CANCEL request can be matched against the download in
        // progress.
        sourceUri = intent.getStringExtra(EXTRA_SOURCE_URI);
        String destPath = intent.getStringExtra(EXTRA_DESTINATION_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a file is downloaded again unless the caller opts out.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Both extras are required; a missing one is reported as an error without any network
        // access.
        if(sourceUri == null || destPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
        } else {

            File file = downloadFile(sourceUri,
                    destPath,
                    acceptHeader,
                    unacceptableMimeTypes,
                    overwrite);

            // Cancellation is checked before the result, so a download cancelled midway reports
            // CANCELLED even if downloadFile returned a File.
            if(cancelled) {

                broadcastCancelled(sourceUri);

            } else  if(file != null) {

                // Autoplay is only relayed to the receiver of the completion broadcast; this
                // service does not act on it.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                String fromUri = sourceUri;
                String toPath = file.getAbsolutePath();

                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_COMPLETED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_SOURCE_URI, fromUri);
                broadcast.putExtra(EXTRA_DESTINATION_PATH, toPath);
                broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(broadcast);

            }
        }
    }

    /**
     * Process incoming commands to the service.
     * @param intent    The intent containing the command message.
     * @param flags     Passed on to the superclass.
     * @param startId   Passed on to the superclass.
     * @return          The value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_SOURCE_URI);
                // If the intent does not specify a uri, or if it matches the
                // current uri, cancel the current download. The service doesn't
                // know anything about the uri beyond what was passed in the
                // original intent.
                if(fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri)) {
                    cancelled = true;
                    if(listener != null)
                        listener.cancelled = true;
                    // The cancellation is announced immediately, without waiting for the worker
                    // thread to notice the flag.
                    broadcastCancelled(sourceUri);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);

    }
}
