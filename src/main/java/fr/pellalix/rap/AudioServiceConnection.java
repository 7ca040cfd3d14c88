/*
 * Wires an Audio122754 screen to the playback service once the binding connects. It stores the
 * service, marks the screen bound, refreshes the seek bar, and starts the progress blink when
 * playback is paused. It then reconciles playlists: a non-empty service playlist that matches the
 * screen's replaces the screen's list, while an empty or missing one is replaced by the screen's
 * list. Disconnection only clears the bound flag.
 */
package fr.pellalix.rap;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio122754 audio;

    AudioServiceConnection(final Audio122754 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(
            final ComponentName name,
            final IBinder service
    ) {
        // The binder has to be a ServiceBinder; any other type throws ClassCastException here.
        final ServiceBinder audioBinder = (ServiceBinder) service;
        audio.audioService = (AudioService) audioBinder.getService();
        audio.isBound = true;
        audio.updateSeekBar();

        if (audio.audioService.getState() == PlaybackState.Paused) {
            audio.startProgressBlink();
        }

        if (audio.playlist != null && audio.audioService != null) {
            final Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // A non-empty service playlist that differs from the screen's is left as it is,
                // and neither side changes.
                if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                    audio.playlist = servicePlaylist;

                    audio.audioService.update();
                    audio.audioService.setAutoPlay(
                            Audio122754.autoPlay);

                    final PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // the service has nothing queued, so hand it the saved list
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.update();
                audio.audioService.setAutoPlay(
                        Audio122754.autoPlay);
            }

            // Runs after either playlist branch, refreshing the list view only when autoplay is
            // pending.
            if (audio.autoPlayPending) {
                audio.refreshListAdapter(audio.getListView());
            }
        }

        audio.isBindRequested = false;
    }

    @Override
    public void onServiceDisconnected(
            final ComponentName name
    ) {
        audio.isBound = false;
    }
}
