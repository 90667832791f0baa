/*
 * Handles the loader service's result broadcasts for AudioCacheService and applies them to the
 * service's shared fields. A broadcast is acted on only when its filename equals
 * service.loadingFile, so results for any other file are dropped, and each handled outcome clears
 * the loading state. On LOADED, the parcelled map replaces the service's cache and is given a new
 * CacheChangeListener, because it is not the instance the listener was attached to in onCreate.
 */
package com.elritec.hawssi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService_AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService_AudioCacheLoaderReceiver(AudioCacheService svc) {
        service = svc;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.elritec.hawssi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.elritec.hawssi.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.loadedFile = filename;
                // The previous map is discarded here without being saved; queueLoad saves it
                // before requesting the load.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.elritec.hawssi.extra.AUDIO_CACHE");
                if (filename.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }
                service.cache.setListener(new CacheChangeListener(service));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.elritec.hawssi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.elritec.hawssi.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.elritec.hawssi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.elritec.hawssi.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                // A load failure is reported only as the generic error, without the filename.
                service.broadcastGenericError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
