/*
 * Updates Audio122754's title, play and pause buttons, seek bar and time display from the audio
 * service's broadcasts, which the activity registers this receiver for in onStart. Every broadcast
 * is ignored unless the service holds the activity's playlist, and state changes also redraw the
 * list.
 */
package fr.pellalix.rap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver
{
    final Audio122754 activity;

    public AudioServiceReceiver( Audio122754 activity )
    {
        this.activity = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();

        // This check comes first, so broadcasts about another screen's playlist leave this screen
        // unchanged.
        if ( activity.isPlaylistPlaying() )
        {
            if ( "fr.pellalix.rap.broadcast.STATE_CHANGED".equals( action ) )
            {
                String state = intent.getStringExtra( "fr.pellalix.rap.extra.STATE" );
                // valueOf needs the exact constant name. States without a case here only trigger
                // the list redraw below.
                switch ( PlaybackState.valueOf( state ) )
                {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing:
                        if ( activity.audioService != null )
                        {
                            activity.setTrackTitle( activity.audioService.getNowPlayingText() );
                        }
                        activity.updatePlayPauseButtons( true );
                        activity.stopProgressBlink();
                        if ( activity.seekBar != null )
                        {
                            activity.seekBar.setProgress( 0 );
                        }
                        activity.setTimeCurrent( "0:00" );
                        break;
                    case Stopped:
                        // Stopped looks the seek bar up again, since onStop may have cleared it,
                        // then resets the time and blanks the title unless it already shows
                        // no_track.
                        if ( activity.seekBar == null )
                        {
                            activity.seekBar = (SeekBar) activity.findViewById( R.id.seekbar );
                        }
                        if ( activity.seekBar != null )
                        {
                            activity.seekBar.setProgress( 0 );
                        }
                        activity.setTimeCurrent( "0:00" );
                        activity.updatePlayPauseButtons( false );
                        activity.stopProgressBlink();
                        if ( activity.statusText != null
                             && !activity.statusText.equals( activity
                                                             .getString( R.string.no_track ) ) )
                        {
                            activity.setTrackTitle( "" );
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking current time;
                        // Playing and Preparing stop it.
                        activity.updatePlayPauseButtons( false );
                        activity.startProgressBlink();
                        break;
                    case Playing:
                        // Playing reruns updateSeekBar to set the duration and restart the
                        // one-second progress updates.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons( true );
                        activity.stopProgressBlink();
                        break;
                }
                BaseAdapter adapter
                    = (BaseAdapter) activity.getListAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "fr.pellalix.rap.broadcast.POSITION_CHANGED"
                      .equals( action ) )
            {
                if ( activity.seekBar != null )
                {
                    // The position defaults to 0 when the extra is missing and is shown both on
                    // the bar and as formatted time.
                    int value
                        = intent.getIntExtra( "fr.pellalix.rap.extra.SEEK_POSITION", 0 );
                    activity.seekBar.setProgress( value );
                    activity.setTimeCurrent( TimeFormatter.format( value ) );
                }
            }
            else if ( "fr.pellalix.rap.broadcast.NOW_PLAYING_TEXT_CHANGED"
                      .equals( action ) )
            {
                String value
                    = intent.getStringExtra( "fr.pellalix.rap.extra.NOW_PLAYING_TEXT" );
                // An empty text becomes no_track. A real text arriving while the service is
                // stopped is blanked unless no_track is already shown, matching the Stopped case.
                if ( value == null || value.length() == 0 )
                {
                    value = activity.getString( R.string.no_track );
                }
                else if ( activity.audioService != null
                          && activity.audioService.getState()
                          == PlaybackState.Stopped
                          && activity.statusText != null
                          && !activity.statusText
                          .equals( activity.getString( R.string.no_track ) ) )
                {
                    value = "";
                }
                activity.setTrackTitle( value );
            }
            else if ( !"fr.pellalix.rap.broadcast.TRACK_CHANGED".equals( action ) )
            {
                // TRACK_CHANGED is accepted by the filter but changes nothing. ERROR shows its
                // message as the title when one is given.
                if ( "fr.pellalix.rap.broadcast.ERROR".equals( action ) )
                {
                    String text
                        = intent.getStringExtra( "fr.pellalix.rap.extra.ERROR_MESSAGE" );
                    if ( text != null )
                    {
                        activity.setTrackTitle( text );
                    }
                }
            }
        }
    }

}
