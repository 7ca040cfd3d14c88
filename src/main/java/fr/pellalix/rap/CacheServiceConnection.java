/*
 * Keeps Audio122754's cache service reference in step with the binding. On connect it stores the
 * service, sets pendingRestore and queues the file Audio122754_cache.dat; on disconnect it clears
 * both the flag and the reference.
 */
package fr.pellalix.rap;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio122754 audio;

    CacheServiceConnection(final Audio122754 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(
            final ComponentName name,
            final IBinder service
    ) {
        final ServiceBinder binder = (ServiceBinder) service;
        audio.audioCacheService = (AudioCacheService) binder.getService();
        audio.pendingRestore = true;
        audio.audioCacheService.queueAudio("Audio122754_cache.dat");
    }

    @Override
    public void onServiceDisconnected(
            final ComponentName name
    ) {
        audio.pendingRestore = false;
        audio.audioCacheService = null;
    }
}
