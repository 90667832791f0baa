/*
 * Handles FileDownloader's result broadcasts and turns them into updates to AudioCacheService's
 * map and app-facing broadcasts. Every action is ignored unless FROM_URI is non-empty and the map
 * already contains it; download() sets the status and path for a URI before starting the
 * downloader. DOWNLOADING and DOWNLOADED update the entry and are re-broadcast, CANCELLED only
 * records its status, and ERROR records its status and forwards either the message or a generic
 * error. Status changes go through the map, whose CacheChangeListener the service installed.
 */
package com.elritec.hawssi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService_FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService_FileDownloaderReceiver(AudioCacheService svc) {
        service = svc;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This check is a separate if rather than part of the chain below; since the actions are
        // distinct strings, at most one branch runs per broadcast.
        if ("com.elritec.hawssi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.elritec.hawssi.extra.TO_PATH");
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
        }

        if ("com.elritec.hawssi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.elritec.hawssi.extra.TO_PATH");
                    // Availability is set first, so by the time the DOWNLOADED status is recorded
                    // the entry already reads as available.
                    service.cache.setAvailable(fromUri, true);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    // This is the flag download() put on the downloader intent; it reads false if
                    // the broadcast omits it.
                    boolean autoplay = intent.getBooleanExtra("com.elritec.hawssi.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
        } else if ("com.elritec.hawssi.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    // A cancellation is recorded in the map but not re-broadcast from here.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            }
        } else if ("com.elritec.hawssi.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    String msg = intent.getStringExtra("com.elritec.hawssi.extra.ERROR_MESSAGE");
                    // A message is sent out with the URI. An absent or empty message falls back to
                    // the generic error, which carries an empty FILE instead of the URI.
                    if (msg != null && msg.length() > 0) {
                        service.broadcastErrorMessage(fromUri, msg);
                    } else {
                        service.broadcastGenericError();
                    }
                }
            }
        }
    }
}
