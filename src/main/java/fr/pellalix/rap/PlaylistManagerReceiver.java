/*
 * Installs playlists that Audio122754_PlaylistManager finishes loading or expanding into
 * Audio122754, and asks for an expansion when no saved playlist was loaded. For LOADED and
 * EXPANDED it takes the manager's current playlist, applies the stored repeat and shuffle modes,
 * syncs the service, refreshes the list and indicators, and may hand the new list to the service.
 * SAVED is ignored, and ERROR only hides the progress indicator after an expansion error.
 */
package fr.pellalix.rap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver
    extends BroadcastReceiver {
    final Audio122754 activity;

    public PlaylistManagerReceiver( Audio122754 activity ) {
        this.activity = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        boolean serviceTakesPlaylist;
        Playlist newPlaylist;
        PlayOrder playlistMode;
        RepeatMode repeatMode;
        String statusName;
        String action = intent.getAction();
        if ( "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
            // Computed before the playlist is replaced. The service takes the new list when it has
            // none or holds the activity's current one, so a service exists when this is true.
            if ( activity.audioService == null
                 || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist()
                    .isSamePlaylist( activity.playlist ) ) {
                serviceTakesPlaylist = false;
            } else {
                serviceTakesPlaylist = true;
            }
            // The modes are read from preferences before the swap, so the new list takes the
            // stored settings.
            repeatMode = activity.getRepeatMode();
            playlistMode = activity.getPlaylistMode();
            newPlaylist = Audio122754_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the screen as it is.
            if ( newPlaylist != null ) {
                activity.playlist = newPlaylist;
                newPlaylist.setRepeatMode( repeatMode );
                newPlaylist.setPlayOrder( playlistMode );
                activity.syncServicePlaylist( activity.playlist );
                activity.refreshListAdapter( activity.getListView() );
                activity
                    .updateShuffleIndicator( activity.getPlaylistMode() );
                activity
                    .updateRepeatIndicator( activity.getRepeatMode() );
                // The loaded list is written back through savePlaylist; the expanded branch leaves
                // this step out.
                activity.savePlaylist();

                // After syncServicePlaylist, a service that had no list or held the old one is
                // given the new list directly.
                if ( serviceTakesPlaylist ) {
                    activity.audioService.setPlaylist( activity.playlist );
                    activity.audioService.update();
                }

                activity.updateSeekBar();
                // If the service is paused on this list, the time display starts blinking, as it
                // does for the Paused state broadcast.
                if ( activity.audioService != null
                     && activity.isPlaylistPlaying()
                     && activity.audioService.getState() == PlaybackState.Paused ) {
                    activity.startProgressBlink();
                }
            }
        } else {
            if ( "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                 .equals( action ) ) {
                // No saved list could be loaded, so the list is rebuilt by expansion, which also
                // shows the progress indicator.
                activity.expandPlaylist();
            } else if ( "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals( action ) ) {
                if ( activity.audioService == null
                     || activity.audioService.getPlaylist() != null
                        && !activity.audioService.getPlaylist()
                        .isSamePlaylist( activity.playlist ) ) {
                    serviceTakesPlaylist = false;
                } else {
                    serviceTakesPlaylist = true;
                }
                repeatMode = activity.getRepeatMode();
                playlistMode = activity.getPlaylistMode();
                newPlaylist = Audio122754_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    activity.playlist = newPlaylist;
                    newPlaylist.setRepeatMode( repeatMode );
                    newPlaylist.setPlayOrder( playlistMode );

                    activity.syncServicePlaylist( activity.playlist );

                    activity.refreshListAdapter( activity.getListView() );
                    activity
                        .updateShuffleIndicator( activity.getPlaylistMode() );
                    activity
                        .updateRepeatIndicator( activity.getRepeatMode() );

                    if ( serviceTakesPlaylist ) {
                        activity.audioService.setPlaylist( activity.playlist );
                        activity.audioService.update();
                    }
                }
                // Progress is hidden even when no playlist was returned.
                activity.hideProgressIndicator();
            } else if ( !"fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals( action ) ) {
                if ( "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.ERROR"
                     .equals( action ) ) {
                    statusName = intent.getStringExtra( "fr.pellalix.rap.PlaylistManager.extra.STATUS" );
                    if ( statusName != null ) {
                        // Any status other than ERROR_EXPANDING is ignored, and a name that
                        // matches no constant makes valueOf throw.
                        PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                        switch ( status ) {
                            case ERROR_EXPANDING:
                                activity.hideProgressIndicator();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
}
