/*
 * Handles the saver service's result broadcasts and completes the save-then-load sequence that
 * queueLoad starts. A broadcast counts only when its filename equals service.savingFile. SAVED,
 * CANCELLED and ERROR then each report the outcome, clear the saving state and, if pendingFile
 * holds a name, start loading it. The pending load therefore runs whatever the save's outcome, so
 * a save that fails or is cancelled does not block switching to the next cache file.
 */
package com.elritec.hawssi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService_AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService_AudioCacheSaverReceiver(AudioCacheService svc) {
        service = svc;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.elritec.hawssi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.elritec.hawssi.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                // savingFile is cleared before startLoad runs, since the service's save and load
                // state is reset in the same order in each branch below.
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.startLoad(service.pendingFile);
                    // Cleared even when startLoad skipped the name because that file was already
                    // loading, so the switch is not retried.
                    service.pendingFile = "";
                }
            }
        } else if ("com.elritec.hawssi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.elritec.hawssi.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.elritec.hawssi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.elritec.hawssi.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastGenericError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
