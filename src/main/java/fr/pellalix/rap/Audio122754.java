/*
 * Shows a playlist screen that lists tracks and drives playback through a bound AudioService,
 * keeping the play, pause, seek bar, shuffle and repeat controls in step with that service.
 * onStart binds AudioService and AudioCacheService and registers three receivers, and onStop
 * undoes each of those steps and saves an expandable playlist. The receivers call back into the
 * package-private members here to update the screen. The playlist is either built at once from a
 * fixed path or, when expandable, loaded or expanded by Audio122754_PlaylistManager, whose
 * broadcasts install it through syncServicePlaylist and refreshListAdapter. Shuffle and repeat
 * choices live in shared preferences, and track info is fetched while dialog 3 is shown and
 * displayed in dialog 2 from the trackInfo fields, which survive recreation through the saved
 * instance state.
 */
package fr.pellalix.rap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio122754 extends SherlockListActivity
                         implements View.OnClickListener {

    /**
     * Views found lazily by setTrackTitle and setTimeTotal. onStop nulls trackTitleView, and a
     * null title view makes the next updateSeekBar fetch the now-playing text again.
     */
    private TextView trackTitleView, timeTotalView;
    /**
     * Shared with AudioServiceReceiver, which writes to it directly. updateSeekBar looks it up
     * again on each call and onStop clears it, so the receiver skips position updates while it is
     * null.
     */
    SeekBar seekBar;
    /**
     * Found lazily by setTimeCurrent. stopProgressBlink does nothing until this view has been
     * found once.
     */
    TextView timeCurrentView;
    private ImageButton playButton, pauseButton;
    private ImageView albumArtView;

    /**
     * Both connections are created once in the constructor, so the same object passed to
     * bindService in onStart is the one passed to unbindService in onStop.
     */
    private ServiceConnection cacheServiceConnection;
    private ServiceConnection audioServiceConnection;
    /**
     * Every use checks this for null, because this class never assigns it a service itself and
     * onDestroy resets it to null.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When null, downloads and deletions fall back to start intents for AudioCacheService. onStart
     * binds while it is null, and onStop unbinds and clears it.
     */
    AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * -1 means not yet read. onCreate fills it from ActionBarUtils, and only a value of 0 or more
     * enables list navigation in onCreate and the selection in onStart.
     */
    int navigationIndex = -1;
    /**
     * Added to list positions to get playlist indexes in the click and context-menu handlers. No
     * code in this class changes it from 0, so positions and indexes match.
     */
    private int listOffset = 0;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu kept the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a progress request made before the menu existed.
     * needRefreshAction decides whether the refresh item is kept at all. Both are saved with the
     * instance state.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    boolean pendingRestore;

    /**
     * List scroll state carried from onRestoreInstanceState to onResume, applied once there and
     * then cleared.
     */
    private Parcelable listState;

    Playlist playlist;

    /**
     * True when the playlist comes through Audio122754_PlaylistManager. It turns on the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next refreshListAdapter starts track 0 if the service is stopped, or paused
     * on another playlist, and then clears the flag.
     */
    boolean autoPlayPending;
    AudioCache expandTask;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string by AudioServiceReceiver.
     */
    String statusText;

    /**
     * A single Toast reused by showToast, created on first use.
     */
    private Toast toast = null;

    /**
     * This class only reads isBound and sets it back to false in onStop.
     */
    boolean isBound = false;
    /**
     * Stops onStart from starting a second bind while one is already requested. onStop clears it
     * together with isBound after unbinding.
     */
    boolean isBindRequested = false;

    /**
     * Context-menu switches, each checked both when the menu is built and when an item is chosen.
     * None of them is reassigned in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share action stays in the options menu or is removed in
     * onCreateOptionsMenu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Static and shared by all instances, so the up-class lookup in onCreate runs once per process
     * rather than on every recreation.
     */
    private static HomeAsUpState homeAsUpState = new HomeAsUpState();

    static boolean autoPlay = true;

    /**
     * The running metadata task for the track info dialog. onDestroy cancels it, and postTrackInfo
     * clears it when a result is posted.
     */
    TaskCallback trackLoadTask;
    /**
     * Item whose info is being fetched. It is saved in the instance state so that onCreate can
     * tell a fetch was pending, and onPrepareDialog reads it for dialog 3.
     */
    AudioItem trackInfoItem;
    private TaskCallback trackInfoTask;
    /**
     * True while dialog 2 is in use. Only then does onPrepareDialog fill the dialog and
     * onSaveInstanceState record its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * URI for which no metadata fetch is started. Being volatile, a write on one thread is seen by
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Texts shown in dialog 2. A null or empty value hides the matching heading, line and text.
     * All but trackInfoUrl are written to the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription, trackInfoUrl;

    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and read back in
     * onCreate with 0 as default.
     */
    int trackInfoScrollY;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Set true in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    boolean timeCurrentHidden = false;

    /**
     * Handler bound to the looper of the thread that constructs the activity; runnables posted
     * through it run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 stays if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Blink timer for the current time. Its running flag keeps at most one callback pending, as
     * startProgressBlink and stopProgressBlink rely on.
     */
    ProgressTimer progressTimer;

    /**
     * Posted on the seek bar one second later by updateSeekBar while the service is playing.
     */
    Runnable progressRunnable;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;

    /**
     * Builds the connection and callback objects once, each holding this activity, so every
     * lifecycle pass reuses the same instances.
     */
    public Audio122754() {
        audioServiceConnection = new AudioServiceConnection( this );
        cacheServiceConnection = new CacheServiceConnection( this );
        progressTimer = new ProgressTimer( new BlinkRunnable( this ) );

        progressRunnable = new ProgressUpdateRunnable( this );
    }

    // =================== ACTIVITY

    @Override
    protected void onActivityResult( int requestCode,
                                     int resultCode,
                                     Intent intent ) {
        super.onActivityResult( requestCode, resultCode, intent );
    }

    @Override
    public void onBackPressed() {
        AdLauncher.onBackPressed( this );
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Playback commands go to the service as start intents built from
     * its own action names, so nothing is sent while no service is held.
     */
    @Override
    public void onClick( View view ) {
        if ( view != null ) {
            int id = view.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    // The activity's playlist is handed to the service before the play intent, so
                    // the track index sent below refers to this list.
                    audioService.setPlaylist( playlist );
                    audioService.update();
                    Intent intent
                        = new Intent( audioService.getPlayAction(), null,
                                      this, audioService.getClass() );
                    // Without a playlist the index defaults to 0.
                    intent.putExtra( "fr.pellalix.rap.extra.TRACK_INDEX",
                                     playlist != null
                                     ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "fr.pellalix.rap.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    Intent pauseIntent
                        = new Intent( audioService.getPauseAction(),
                                      null,
                                      this, audioService.getClass() );
                    startService( pauseIntent );
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    Intent stopIntent
                        = new Intent( audioService.getStopAction(),
                                      null,
                                      this, audioService.getClass() );
                    startService( stopIntent );
                }
            } else if ( id == R.id.prev ) {
                // While the service holds this playlist, previous and next go to the service.
                // Otherwise only the list's current index moves, the adapter redraws, and nothing
                // plays.
                if ( isPlaylistPlaying() ) {
                    Intent prevIntent
                        = new Intent( audioService.getPreviousAction(), null,
                                      this, audioService.getClass() );
                    startService( prevIntent );
                } else if ( playlist != null ) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.next ) {
                if ( isPlaylistPlaying() ) {
                    Intent nextIntent
                        = new Intent( audioService.getNextAction(),
                                      null,
                                      this, audioService.getClass() );
                    startService( nextIntent );
                } else if ( playlist != null ) {
                    playlist.next( AdvanceMode.MANUAL );
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.indicator_shuffle_box ) {
                // Toggles between the two orders. The new order is stored in preferences, so
                // getPlaylistMode reads it back at once.
                if ( getPlaylistMode() == PlayOrder.SEQUENTIAL ) {
                    setShuffleMode( PlayOrder.SHUFFLE,
                                    getString( R.string.audio_shuffle_is_on ) );
                } else {
                    setShuffleMode( PlayOrder.SEQUENTIAL,
                                    getString( R.string.audio_shuffle_is_off ) );
                }
            } else if ( id == R.id.indicator_repeat_box ) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, storing the new mode
                // and showing its toast.
                RepeatMode repeat = getRepeatMode();
                switch ( repeat ) {
                    case OFF:
                        setRepeatMode( RepeatMode.ONE_TRACK,
                                       getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( RepeatMode.ALL_TRACKS,
                                       getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( RepeatMode.OFF,
                                       getString( R.string.repeat_is_off ) );
                        break;
                }
            }
        }
    }

    /**
     * Carries out context-menu choices. The group id selects the action and the item id gives the
     * row, as set up in onCreateContextMenu, so group numbers must agree between the two methods.
     */
    @Override
    public boolean onContextItemSelected( android.view.MenuItem item ) {
        // The item id is the list position written in onCreateContextMenu. An id of -1 goes
        // straight to the superclass.
        int itemId = item.getItemId();
        boolean itemProcessed = true;
        if ( itemId == -1 ) {
            itemProcessed = super.onContextItemSelected( item );
        } else {
            // listOffset turns the position back into a playlist index; for example position 3
            // with offset 0 acts on index 3.
            final int index = itemId + listOffset;
            switch ( item.getGroupId() ) {
                // Sound choices check their switch again before acting, then setTrackAsSound
                // performs its own storage, item and telephony checks.
                case 1: // ringtone
                    if ( ringtoneMenuEnabled ) {
                        setTrackAsSound( index, RingtoneManager.TYPE_RINGTONE );
                    }
                    break;
                case 2: // notification
                    if ( notificationMenuEnabled ) {
                        setTrackAsSound( index, RingtoneManager.TYPE_NOTIFICATION );
                    }
                    break;
                case 3: // alarm
                    if ( alarmMenuEnabled ) {
                        setTrackAsSound( index, RingtoneManager.TYPE_ALARM );
                    }
                    break;
                case 4: // share
                    if ( shareMenuEnabled ) {
                        Intent shareIntent = null;
                        if ( playlist != null ) {
                            AudioItem audioItem = playlist.getItem( index );
                            if ( audioItem != null ) {
                                String description = getTrackDescription( audioItem );
                                // An empty description falls back to the screen's navigation
                                // title, as buildShareIntent does.
                                if ( description.length() == 0 ) {
                                    description = getString( R.string.listening_to,
                                                     ActionBarUtils.getNavigationTitle( this,
                                                                                        navigationIndex ) );
                                }
                                shareIntent = new Intent( Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT, description );
                            } else {
                                Toast.makeText( this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG ).show();
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist,
                                            Toast.LENGTH_LONG ).show();
                        }
                        if ( shareIntent != null ) {
                            startActivity( shareIntent );
                        }
                    }
                    break;
                case 6: // trackinfo
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index );
                        if ( audioItem != null ) {
                            // The item must be stored before dialog 3 is shown, because
                            // onPrepareDialog for that dialog reads trackInfoItem to choose and
                            // start the fetch.
                            trackInfoItem = audioItem;
                            showDialog( 3 );
                        }
                    }
                    break;

                // Live streams are never downloaded. With the cache service bound the download
                // starts directly. Otherwise a DOWNLOAD intent starts the service with the URI and
                // the autoplay flag, true here and false for group 12.
                case 11: // download and play
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index );
                        if ( audioItem != null && audioItem.isCacheable() ) {
                            if ( !audioItem.getPlaybackMode().isLive() ) {
                                if ( audioCacheService != null ) {
                                    audioCacheService.startDownload( audioItem.getUri(), false, true );
                                } else {
                                    Intent intent
                                        = new Intent( "fr.pellalix.rap.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "fr.pellalix.rap.extra.FROM_URI", audioItem.getUri() );
                                    intent.putExtra( "fr.pellalix.rap.extra.AUTOPLAY", true );
                                    startService( intent );
                                }
                            }
                        }
                    }
                    break;
                case 12: // download
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index );
                        if ( audioItem != null && audioItem.isCacheable() ) {
                            if ( !audioItem.getPlaybackMode().isLive() ) {
                                if ( audioCacheService != null ) {
                                    audioCacheService.startDownload( audioItem.getUri(), false, false );
                                } else {
                                    Intent intent
                                        = new Intent( "fr.pellalix.rap.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "fr.pellalix.rap.extra.FROM_URI", audioItem.getUri() );
                                    intent.putExtra( "fr.pellalix.rap.extra.AUTOPLAY", false );
                                    startService( intent );
                                }
                            }
                        }
                    }
                    break;
                case 13: // remove
                    // Cancelling a download needs the bound cache service; without it this choice
                    // does nothing.
                    if ( playlist != null && audioCacheService != null ) {
                        AudioItem audioItem = playlist.getItem( index );
                        if ( audioItem != null ) {
                            audioCacheService.cancelDownload( audioItem.getUri() );
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row through playTrack.
                case 14:
                    playTrack( index );
                    break;
                case 15:
                    playTrack( index );
                    break;
                // Pause acts only when the chosen row is the current track of the playlist the
                // service holds. Autoplay is turned off before the pause intent is sent.
                case 16:
                    if ( audioService != null
                         && playlist != null
                         && ( playlist.isSamePlaylist( audioService.getPlaylist() )
                              && playlist.isCurrentIndex( index ) ) ) {
                        audioService.update();
                        audioService.setAutoPlay( false );
                        Intent pauseIntent
                            = new Intent( audioService.getPauseAction(), null,
                                          this, audioService.getClass() );
                        startService( pauseIntent );
                    }
                    break;
                case 17:
                    if ( audioService != null
                         && playlist != null
                         && ( playlist.isSamePlaylist( audioService.getPlaylist() )
                              && playlist.isCurrentIndex( index ) ) ) {
                        audioService.update();
                        audioService.setAutoPlay( false );
                        Intent stopIntent
                            = new Intent( audioService.getStopAction(), null,
                                          this, audioService.getClass() );
                        startService( stopIntent );
                    }
                    break;
                // For the current track of the service's playlist, the service seeks to 0 and the
                // stored progress is reset as well. Any other track only has its stored progress
                // reset, which needs the cache service. The list redraws only if something was
                // reset.
                case 18:
                    if ( audioService != null && playlist != null ) {
                        boolean notify = false;
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() )
                             && playlist.isCurrentIndex( index ) ) {
                            audioService.update();
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );
                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress( playlist.getUri( index ), 0 );
                            }
                            notify = true;
                        } else if ( audioCacheService != null ) {
                            audioCacheService.setProgress( playlist.getUri( index ), 0 );
                            notify = true;
                        }
                        if ( notify ) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached audio directly when the cache service is bound, otherwise
                // through a DELETE intent carrying the URI.
                case 19:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index );
                        if ( audioItem != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.deleteAudio( audioItem.getUri() );
                            } else {
                                Intent i
                                    = new Intent( "fr.pellalix.rap.AudioCache.action.DELETE",
                                                  null,
                                                  getApplicationContext(),
                                                  AudioCacheService.class );
                                i.putExtra( "fr.pellalix.rap.extra.FROM_URI",
                                            audioItem.getUri() );
                                startService( i );
                            }
                        }
                    }
                    break;
                // Groups not listed here go to the superclass.
                default:
                    itemProcessed = super.onContextItemSelected( item );
                    break;
            }
        }
        return itemProcessed;
    }

    /**
     * Builds the screen and decides how the playlist arrives. Views and listeners come first, then
     * saved state is restored, then either a load or expansion is requested, or a fixed playlist
     * is built at once.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.audio_list );

        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // With View.NO_ID the inflated controls keep the ids from their own layout, which the
            // findViewById calls below rely on.
            stub.setInflatedId( View.NO_ID );
            // The controls are inflated into the stub's place. If inflation returns nothing, the
            // stub is hidden instead.
            View infl = stub.inflate();
            if ( infl != null ) {
                TextView textView = infl.findViewById( R.id.track_title );
                if ( textView != null ) {
                    // The title colour accepts short forms: a four-character value such as "#abc"
                    // is doubled to "#aabbcc", and a five-character "#xabc" becomes "#xxaabbcc"
                    // before Color.parseColor. A seven-character value such as this one passes
                    // through unchanged, and a parse failure keeps the layout's colour.
                    try {
                        String color = "#bebebe";
                        if ( color.charAt( 0 ) == '#' ) {
                            switch ( color.length() ) {
                                case 4:   // #RGB
                                case 5:   // #XRGB
                                    StringBuilder buf = new StringBuilder( "#" );
                                    for ( int i = 1; i < color.length(); i++ ) {
                                        char r = color.charAt( i );
                                        buf.append( r );
                                        buf.append( r );
                                    }
                                    color = buf.toString();
                                    break;
                            }
                        } else {
                            color = "#bebebe";
                        }
                        int c = Color.parseColor( color );
                        textView.setTextColor( c );
                    } catch ( IllegalArgumentException e ) { }
                }
            } else {
                stub.setVisibility( View.GONE );
            }
        }

        // Buttons are looked up only while still null. updatePlayPauseButtons uses the same lazy
        // lookup, so either may run first.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton btn = (ImageButton) findViewById( R.id.prev );
        if ( btn != null ) {
            btn.setOnClickListener( this );
        }

        btn = (ImageButton) findViewById( R.id.next );
        if ( btn != null ) {
            btn.setOnClickListener( this );
        }

        View indicator = findViewById( R.id.indicator_shuffle_box );
        if ( indicator != null ) {
            indicator.setOnClickListener( this );
        }

        indicator = findViewById( R.id.indicator_repeat_box );
        if ( indicator != null ) {
            indicator.setOnClickListener( this );
        }

        // An index already set is kept; only -1 triggers the lookup.
        if ( navigationIndex == -1 ) {
            navigationIndex = ActionBarUtils.getNavigationIndex( this );
        }
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            if ( !homeAsUpState.determined ) { // not already determined up state
                homeAsUpState.homeAsUp = ActionBarUtils.getUpClass( this ) != null;
                homeAsUpState.determined = true;
            }
            ActionBarUtils.setupActionBar( actionBar, false, homeAsUpState.homeAsUp );

            if ( navigationIndex >= 0 ) {
                // spinner navigation list
                // The spinner adapter uses the action bar's themed context so its dropdown
                // matches the action bar theme.
                Context themedContext = actionBar.getThemedContext();
                ArrayAdapter< CharSequence > adapter = ArrayAdapter.createFromResource( themedContext,
                                                                                        R.array.activity_000_titles, R.layout.sherlock_spinner_dropdown_item );
                adapter.setDropDownViewResource( R.layout.sherlock_spinner_dropdown_item );

                actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_LIST );

                actionBar.setListNavigationCallbacks( adapter, new NavigationListener( themedContext, navigationIndex, this, actionBar ) );
            }
        }

        ListView listView = getListView();
        // Long presses on list rows then reach onCreateContextMenu.
        registerForContextMenu( listView );

        View postView = findViewById( R.id.background_frosting );
        if ( postView != null ) {
            postView.setBackgroundColor( 0x7f333333 );
        }

        boolean trackInfoPending;
        // Restores the values written in onSaveInstanceState under the same keys; a key changed in
        // one place must be changed in the other.
        if ( savedInstanceState != null ) {
            showingTrackInfo
                = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml
                = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem
                = savedInstanceState.
                getParcelable( "GettingTrackInfo" );
            // trackInfoPending is true when a fetch was in progress or the dialog was open, and it
            // removes the one-day age limit from the load below.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum
                = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist
                = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear
                = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast
                = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription
                = savedInstanceState.getString( "TrackInfoDescription" );

            trackInfoScrollY
                = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            // Only a saved non-null status text replaces the layout's title.
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            startProgressWhenReady
                = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction
                = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistIsExpandable
                = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            trackInfoPending = false;
        }

        autoPlayPending = false;

        // While the playlist manager is busy, no new load or expansion is started. The screen
        // waits for its broadcast, restoring the flags only on a fresh start and showing progress
        // during an expansion.
        if ( !Audio122754_PlaylistManager.isLoading( this ) ) {
            playlistIsExpandable = Playlist.isExpandable( this );
            if ( playlistIsExpandable ) {
                // Set before the menu exists, so the refresh item is kept when onCreateOptionsMenu
                // runs.
                needRefreshAction = true;
                // the one-day age limit applies only when no track info is shown or pending
                loadPlaylist( !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L );
            } else {
                // A playlist that is not expandable is built at once from the fixed path with the
                // stored shuffle and repeat modes and shown immediately, with no broadcast
                // involved.
                PlaylistBuilder builder = new PlaylistBuilder( this );
                playlist = builder.setPath( "Audio122754/playlist_580589_266178_122754" )
                    .setContext( this )
                    .setLoadMode( PlaylistLoadMode.AUTOMATIC )
                    .setPlayOrder( getPlaylistMode() )
                    .setRepeatMode( getRepeatMode() )
                    .setOwnerClassName( getClass().getName() )
                    .build();
                refreshListAdapter( listView );
            }
        } else {
            if ( savedInstanceState == null ) {
                playlistIsExpandable = Playlist.isExpandable( this );
                needRefreshAction = playlistIsExpandable;
            }
            if ( Audio122754_PlaylistManager.isExpanding( this ) ) {
                showProgressIndicator();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout parent = (LinearLayout) findViewById( R.id.contentLayout );
        AdLauncher.attachTo( this, parent );

        AdLauncher.onCreate( this );

        WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the per-row menu. Each item's id is the list position and its group is the action
     * that onContextItemSelected decodes.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View view,
                                     ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu( menu, view, menuInfo );
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        // Rows outside the playlist get no header and no items.
        if ( playlist != null && playlist.isValidIndex( index ) ) {
            AudioItem item = playlist.getItem( index );
            if ( item != null ) {
                menu.setHeaderTitle( item.getTitle() );

                menu.add( 6, info.position, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry also needs telephony; hasTelephony treats a missing
            // TelephonyManager as present.
            if ( ringtoneMenuEnabled && hasTelephony() ) {
                menu.add( 1, info.position, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationMenuEnabled ) {
                menu.add( 2, info.position, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmMenuEnabled ) {
                menu.add( 3, info.position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareMenuEnabled ) {
                menu.add( 4, info.position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Creates dialogs by id: 0 is about, 2 shows track info and 3 shows progress while info loads;
     * other ids go to the superclass. The framework creates each dialog once and calls
     * onPrepareDialog on every show, which is where dialogs 2 and 3 get their content.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {

        Dialog dialog = null;

        switch ( id ) {
            case 0: // about
                String title
                    = getString( R.string.about_dialog_title,
                                 getString( R.string.app_name ) );

                // The about dialog and its layout use a themed context, so the AboutDialog style
                // applies to both.
                ContextThemeWrapper themedContext
                    = new ContextThemeWrapper( this, R.style.AboutDialog );

                View layout = View.inflate( themedContext, R.layout.about_dialog, null );

                TextView textView = layout.findViewById( R.id.app_version );
                if ( textView != null ) {
                    textView.setText( Html.fromHtml( getString( R.string.about_dialog_app_version,
                                                                   VersionInfo.getVersionName( this ) ) ) );
                }

                textView = layout.findViewById( R.id.app_developer );
                if ( textView != null ) {
                    textView.setText( Html.fromHtml( getString( R.string.about_dialog_developed_by,
                                                                   "<b>Example Studio</b>" ) ) );
                    textView.setVisibility( View.VISIBLE );
                }

                textView = layout.findViewById( R.id.build_version );
                if ( textView != null ) {
                    textView.setText( getString( R.string.about_dialog_build_version, "4.6.2/336" ) );
                }

                textView = layout.findViewById( R.id.copyright );
                if ( textView != null ) {
                    textView.setText( getString( R.string.about_dialog_copyright,
                                                    "2016" ) );
                }

                View separator = layout.findViewById( R.id.about_separator );
                if ( separator != null ) {
                    separator.setVisibility( View.VISIBLE );
                }
                View ad = layout.findViewById( R.id.about_andromo );
                if ( ad != null ) {
                    ad.setVisibility( View.GONE );
                }
                ad = layout.findViewById( R.id.andromo_logo );
                if ( ad != null ) {
                    ad.setVisibility( View.GONE );
                }
                ad = layout.findViewById( R.id.andromo_banner );
                if ( ad != null ) {
                    ad.setVisibility( View.GONE );
                }
                textView = layout.findViewById( R.id.custom_text );
                if ( textView != null ) {
                    textView.setVisibility( View.GONE );
                }

                AnalyticsHelper.initialize();
                View analyticsNotice = layout.findViewById( R.id.analytics_notice );
                if ( analyticsNotice != null ) {
                    analyticsNotice.setVisibility( View.GONE );
                }

                dialog = new AlertDialog.Builder( themedContext )
                    .setTitle( title )
                    .setView( layout )
                    .setPositiveButton( android.R.string.ok,
                                        null )
                    .setIcon( R.drawable.ic_launcher_icon )
                    .create();

                break;

            case 2: // track info
                // trackInfoView is replaced whenever this dialog is created, and onPrepareDialog
                // fills the most recent view.
                trackInfoView = LayoutInflater.from( this )
                    .inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok,
                                        new DismissFlagClickListener(this) )
                    .setOnCancelListener( new DismissFlagCancelListener(this) )
                    .create();
                break;

            case 3: // loading track info
                // An indeterminate progress dialog; cancelling it goes to TaskCancelListener with
                // this activity.
                dialog = new ProgressDialog( this );
                ( (ProgressDialog) dialog )
                    .setMessage( getString( R.string.getting_track_info ) );
                ( (ProgressDialog) dialog )
                    .setIndeterminate( true );
                ( (ProgressDialog) dialog )
                    .setOnCancelListener( new TaskCancelListener( this ) );
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * Builds the options menu from two resources. The share action and the refresh item are kept
     * or removed according to shareMenuVisible and needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater inflater = getSupportMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is
        // present.
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share provider gets an intent built now from the current track; this method does not
        // build it again later.
        if ( shareMenuVisible ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                if ( shareActionProvider != null ) {
                    shareActionProvider.setShareHistoryFileName( "share_history.xml" );
                    Intent intent = buildShareIntent();
                    shareActionProvider.setShareIntent( intent );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The default menu is inflated into the same menu, so its items follow the audio items.
        inflater.inflate( R.menu.default_options_menu, menu );

        // A progress request made before the menu existed is honoured here through
        // startProgressWhenReady. Without a refresh action the item is removed and refreshMenuItem
        // cleared, so show and hide calls leave the menu alone.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady ) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( menu );
    }

    /**
     * Cancels the running metadata task and drops the album art drawables and view reference, so
     * none of them stays reachable from this activity.
     */
    @Override
    protected void onDestroy() {
        AdLauncher.onDestroy( this );
        super.onDestroy();

        if ( trackLoadTask != null ) {
            trackLoadTask.cancel( true );
            trackLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if ( albumArtView != null ) {
            albumArtView.setImageDrawable( null );
            albumArtView.setBackgroundDrawable( null );
            albumArtView = null;
        }
        
    }

    /**
     * Plays the tapped row, mapped to a playlist index through listOffset, then lets the
     * superclass handle the click.
     */
    @Override
    protected void onListItemClick( ListView l, View v,
                                    int position, long id ) {
        final int index = position + listOffset;
        if ( index >= 0 ) {
            playTrack( index );
        }
        super.onListItemClick( l, v, position, id );
    }
    

    
    /**
     * Works in two passes: the first switch handles the app's own items, and anything left
     * unhandled tries up navigation, then the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = true;
        switch ( item.getItemId() ) {
            case R.id.about:
                showDialog( 0 );
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent stopIntent
                        = new Intent( audioService.getStopAction(),
                                      null,
                                      this, audioService.getClass() );
                    startService( stopIntent );
                }
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the list, so
                // refreshListAdapter can scroll back to it.
                savePosition();
                expandPlaylist();
                break;
            case R.id.share:
                Intent intent = buildShareIntent();
                startActivity( intent );
                break;
            // start playlist menu items
            case R.id.shuffle_mode_on:
                // Shuffle items leave handled false after switching order, so they still pass
                // through the second switch to the superclass.
                setShuffleMode( PlayOrder.SHUFFLE, null );
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( PlayOrder.SEQUENTIAL, null );
                handled = false;
                break;
            // Repeat items act only with a playlist; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( RepeatMode.OFF, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                } else {
                    handled = false;
                }
                break;
            // This item only ever shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track,
                                Toast.LENGTH_LONG ).show();
                break;
            default:
                handled = false;
                break;
        }
        if ( !handled ) {
            switch ( item.getItemId() ) {
                // Up navigation starts from the declared parent. Without one the item is left to
                // the superclass.
                case android.R.id.home:
                    handled = true;
                    Intent upIntent = NavUtils.getParentActivityIntent( this );
                    if ( upIntent == null ) {
                        handled = false;
                    } else if ( ActionBarUtils
                                .needsUpClass( upIntent.getComponent()
                                                       .getClassName() ) ) {
                        // When the declared parent needs replacing, the up class from
                        // ActionBarUtils is launched with ACTION_MAIN instead; if none is found,
                        // the item is left unhandled.
                        Class< ? > upClass = ActionBarUtils.getUpClass( this );
                        if ( upClass == null ) {
                            Log.w( "ActionBarUtils", "No valid parent -- getUpClass() returned null." );
                            handled = false;
                        } else {
                            upIntent = new Intent( Intent.ACTION_MAIN )
                                .setClassName( this,
                                               upClass.getName() );
                        }
                    }
                    if ( handled ) {
                        upIntent.putExtra( "HomeAsUp", true );
                        // When the parent must start a new task, a fresh back stack is built from
                        // the up intent. Otherwise the parent is brought forward with NEW_TASK and
                        // CLEAR_TOP.
                        if ( NavUtils.shouldUpRecreateTask( this, upIntent ) ) {
                            TaskStackBuilder.from( this )
                                .addNextIntent( upIntent )
                                .startActivities();
                        } else {
                            // The dashboard is launched only if ActionBarUtils allows it; any
                            // other parent is always launched.
                            if ( !"fr.pellalix.rap.Dashboard_000"
                                .equals( upIntent.getComponent().getClassName() )
                                 || ActionBarUtils.canLaunchDashboard() ) {
                                upIntent
                                    .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                                               | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                                IntentLauncher.launchIntent( this, upIntent );
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            if ( !handled ) {
                handled = super.onOptionsItemSelected( item );
            }
        }
        return handled;
    }

    /**
     * The list position is saved on every pause, so refreshListAdapter can scroll back to it after
     * the playlist is reloaded.
     */
    @Override
    protected void onPause() {
        AdLauncher.onPause( this );
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they are shown: dialog 2 gets the current trackInfo texts and
     * dialog 3 starts a fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if ( id == 2 ) { // track info
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView textView = trackInfoView.findViewById( R.id.title_text );
                if ( textView != null ) {
                    if ( trackInfoTitle != null
                         && trackInfoTitle.length() > 0 ) {
                        textView.setText( trackInfoTitle );
                    } else {
                        textView.setText( getString( R.string.track_has_no_title ) );
                    }
                }

                // Each optional field shows its heading, line and text only when the value is
                // non-empty. Otherwise all three are set to GONE, so a field hidden now stays
                // hidden even if an earlier show displayed it.
                View v1 = trackInfoView.findViewById( R.id.artist_heading );
                View v2 = trackInfoView.findViewById( R.id.artist_line );
                textView = trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( v1 != null ) {
                        v1.setVisibility( View.VISIBLE );
                    }
                    if ( v2 != null ) {
                        v2.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( v1 != null ) {
                        v1.setVisibility( View.GONE );
                    }
                    if ( v2 != null ) {
                        v2.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                v1 = trackInfoView.findViewById( R.id.album_heading );
                v2 = trackInfoView.findViewById( R.id.album_line );
                textView = trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( v1 != null ) {
                        v1.setVisibility( View.VISIBLE );
                    }
                    if ( v2 != null ) {
                        v2.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( v1 != null ) {
                        v1.setVisibility( View.GONE );
                    }
                    if ( v2 != null ) {
                        v2.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                v1 = trackInfoView.findViewById( R.id.year_heading );
                v2 = trackInfoView.findViewById( R.id.year_line );
                textView = trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( v1 != null ) {
                        v1.setVisibility( View.VISIBLE );
                    }
                    if ( v2 != null ) {
                        v2.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( v1 != null ) {
                        v1.setVisibility( View.GONE );
                    }
                    if ( v2 != null ) {
                        v2.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                v1 = trackInfoView.findViewById( R.id.shoutcast_heading );
                v2 = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null
                     && trackInfoShoutcast.length() > 0 ) {
                    if ( v1 != null ) {
                        v1.setVisibility( View.VISIBLE );
                    }
                    if ( v2 != null ) {
                        v2.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( v1 != null ) {
                        v1.setVisibility( View.GONE );
                    }
                    if ( v2 != null ) {
                        v2.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                v1 = trackInfoView.findViewById( R.id.description_heading );
                v2 = trackInfoView.findViewById( R.id.description_line );
                textView = trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null
                     && trackInfoDescription.length() > 0 ) {
                    if ( v1 != null ) {
                        v1.setVisibility( View.VISIBLE );
                    }
                    if ( v2 != null ) {
                        v2.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        // The scroll restore is posted to the scroll view rather than applied
                        // here, so it runs after this method returns and the dialog has taken its
                        // new text.
                        ScrollView sv
                            = trackInfoView.findViewById( R.id.scrollview );
                        if ( sv != null ) {
                            sv.post( new ScrollRestoreRunnable( this, sv ) );
                        }
                    }
                } else {
                    if ( v1 != null ) {
                        v1.setVisibility( View.GONE );
                    }
                    if ( v2 != null ) {
                        v2.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        } else if ( id == 3 ) { // loading info for dialog
            // A local copy of trackInfoItem is used, because postTrackInfo and the error path
            // clear the field.
            AudioItem item = trackInfoItem;
            if ( item != null ) {
                // Live streams are fetched only when their URI differs from lastBadHtml. Otherwise
                // empty metadata is posted at once without starting any task.
                if ( item.getPlaybackMode().isLive() ) {
                    boolean differentFromLastBad
                        = isDifferentFromLastBad( item.getUri() );
                    if ( differentFromLastBad ) {
                        trackInfoItem = item;
                        TrackLoadListener listener
                            = new TrackLoadListener( this, item );
                        MetadataFetchTask fetchTask = new MetadataFetchTask( listener );
                        trackLoadTask = fetchTask;
                        fetchTask.execute( item.getUri() );
                    } else {
                        postTrackInfo( item, StreamMetadata.empty() );
                    }
                } else {
                    // Other items report to TrackInfoCallback. Assets are read through
                    // MetadataLoader from an asset file descriptor, and anything else through
                    // StreamMetadataTask with the URI.
                    trackInfoItem = item;
                    TrackInfoCallback callback
                        = new TrackInfoCallback( this, item );
                    if ( item.isAsset() ) {
                        MetadataLoader mdLoader
                            = new MetadataLoader( callback );
                        trackLoadTask = mdLoader;
                        try {
                            String url = item.getUri();
                            // The asset path is the playlist folder joined with the URI by a
                            // slash, or the URI alone when the folder is null or empty. Folder "a"
                            // with URI "b.mp3" opens "a/b.mp3".
                            String path = playlist.getFolder();
                            if ( path == null || "".equals( path ) ) {
                                path = url;
                            } else {
                                path = path + "/" + url;
                            }
                            mdLoader.execute( getAssets().openFd( path ) );
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            trackLoadTask = null;
                            trackInfoItem = null;
                            if ( handler != null ) {
                                handler.post(new TrackInfoDefaultsRunnable(this, item) );
                            }
                        }
                    } else {
                        StreamMetadataTask metadataTask
                            = new StreamMetadataTask( callback );
                        trackLoadTask = metadataTask;
                        metadataTask.execute( item.getUri() );
                    }
                }
            } else {
                // With no item to fetch, an error runnable is posted instead.
                if ( handler != null ) {
                    handler.post( new TrackInfoErrorRunnable( this ) );
                }
            }
        }
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; the repeat id starts at the off entry in case no case matches.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
        if ( shuffleMenu != null ) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if ( subMenu != null ) {
                int itemId = getPlaylistMode() == PlayOrder.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem( itemId );
                if ( checkedItem != null ) {
                    checkedItem.setChecked( true );
                }
            }
        }
        MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
        if ( repeatMenu != null ) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if ( subMenu != null ) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem( itemId );
                if ( checkedItem != null ) {
                    checkedItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart. An EXPANDED status re-expands. SAVED
        // reloads the file under the one-day limit.
        if ( playlistIsExpandable ) {
            AdLauncher.onRestart();
            // Any status other than EXPANDED or SAVED leaves the current list as it is.
            PlaylistStatus status = Audio122754_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        // The list state is held until onResume and applied there, not here.
        listState = savedInstanceState.getParcelable( "listState" );
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ( listState != null ) {
            getListView().onRestoreInstanceState( listState );
            listState = null;
        }

        AdLauncher.onResume( this );
    }


    /**
     * Only records that an instance is being retained; the superclass result is returned
     * unchanged.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }


    /**
     * Writes everything onCreate reads back, plus the list state that onRestoreInstanceState picks
     * up. The keys here must match the ones read there.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        super.onSaveInstanceState( savedInstanceState );

        // The list state is also kept in the field, but onResume clears it after use.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable( "listState", listState );

        // trackInfoItem is written only when a fetch is pending, so onCreate reads null when none
        // was.
        if ( trackInfoItem != null ) {
            savedInstanceState.putParcelable( "GettingTrackInfo",
                                              trackInfoItem );
        }
        savedInstanceState.putString( "LastBad7Html", lastBadHtml );
        savedInstanceState
            .putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The dialog's scroll offset is captured only while it is in use and its view exists;
        // otherwise the stored field value is not written.
        if ( showingTrackInfo && trackInfoView != null ) {
            ScrollView sv = trackInfoView.findViewById( R.id.scrollview );
            if ( sv != null ) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY",
                                           trackInfoScrollY );
            }
        }
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState
            .putBoolean( "StartProgressWhenActionReady",
                         startProgressWhenReady );
        savedInstanceState.putBoolean( "NeedRefreshAction",
                                       needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable",
                                       playlistIsExpandable );
        savedInstanceState.putString( "StatusText", statusText );
    }

    /**
     * Binds both services, registers the three receivers and brings the controls up to date. Each
     * step is guarded so that repeated starts do not bind or register twice, and onStop reverses
     * them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AdLauncher.onStart( this );

        ActionBar actionBar = getSupportActionBar();
        // Reselects this screen in the navigation list when list navigation is in use.
        if ( actionBar != null && navigationIndex >= 0 ) {
            actionBar.setSelectedNavigationItem( navigationIndex );
        }

        playerType = PodcastPreferences.getPlaybackMode( this );
        // The bind is requested only once until onStop clears the flags.
        if ( !isBound && !isBindRequested ) {
            isBindRequested = true;
            // The bind intent carries the START action and player type 0, the same player type
            // extra onClick sends with play.
            Intent serviceIntent
                = new Intent( "fr.pellalix.rap.audio.action.START", null,
                              this, AudioService.class )
                .putExtra( "fr.pellalix.rap.extra.PLAYER_TYPE", 0 );
            bindService( serviceIntent, audioServiceConnection,
                         Context.BIND_AUTO_CREATE );
        }
        // The cache service is bound on each start while no cache service is held.
        if ( audioCacheService == null ) {
            bindService( new Intent( this, AudioCacheService.class ),
                         cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // clears the field, so registrations stay paired across start and stop.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter
                = new IntentFilter( "fr.pellalix.rap.broadcast.STATE_CHANGED" );
            filter
                .addAction( "fr.pellalix.rap.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter
                .addAction( "fr.pellalix.rap.broadcast.POSITION_CHANGED" );
            filter
                .addAction( "fr.pellalix.rap.broadcast.TRACK_CHANGED" );
            filter.addAction( "fr.pellalix.rap.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver( this );
            if ( audioServiceReceiver != null ) {
                registerReceiver( audioServiceReceiver, filter);
            }
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter filter
                = new IntentFilter( "fr.pellalix.rap.SetRingtoneService.RINGTONE_SET" );
            filter
                .addAction( "fr.pellalix.rap.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver( this );
            if ( setRingtoneReceiver != null ) {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter
                = new IntentFilter( "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter
                .addAction( "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter
                .addAction( "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter
                .addAction( "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter
                .addAction( "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver( this );
            if ( playlistManagerReceiver != null ) {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Syncs the seek bar, times and buttons with a service already held; with none, the bar is
        // only disabled.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the info task, unbinds both services
     * and unregisters all three receivers. View references are cleared so they are looked up again
     * on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving, so the manager's
        // file holds the latest list.
        if ( playlistIsExpandable
             && !Audio122754_PlaylistManager.isSaving( this ) ) {
            savePlaylist();
        }

        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // The audio service is unbound only if isBound was set, and both bind flags are then reset
        // so the next onStart binds again.
        if ( isBound ) {
            unbindService( audioServiceConnection );
            isBound = false;
            isBindRequested = false;
        }
        if ( audioCacheService != null ) {
            unbindService( cacheServiceConnection );
            audioCacheService = null;
        }

        if ( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Clearing these views makes the next lookups find them again. A null seekBar also makes
        // AudioServiceReceiver skip position updates until updateSeekBar runs.
        trackTitleView = null;
        seekBar = null;

        // Also resets the deferred progress flag, so a request from before the stop is not
        // replayed.
        hideProgressIndicator();

        AdLauncher.onStop( this );
    }

    // ================== ACTIVITY

    boolean isDifferentFromLastBad( String s ) {
        // A null URI counts as not different, so it never starts a fetch.
        return s != null && !s.equals( lastBadHtml );
    }

    /**
     * Builds "Title (album, artist, year)" from the parts that are present: title "T", artist "B"
     * and year "Y" give "T (B, Y)". The URI is appended after a space when the item shows it. With
     * no title, the bare URI or nothing is used. A non-empty result is wrapped in the listening_to
     * string; an empty one stays empty, so that callers fall back to the screen's title.
     */
    private String getTrackDescription( AudioItem item ) {
        String trackDescription = "";
        if ( item != null ) {
            trackDescription = item.getTitle();
            if ( trackDescription != null
                 && trackDescription.length() > 0 ) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasAlbum || hasArtist || hasYear ) {
                    String s = trackDescription + " (";
                    if ( hasAlbum ) {
                        s = s + album;
                        if ( hasArtist ) {
                            s = s + ", " + artist;
                        }
                        if ( hasYear ) {
                            s = s + ", " + year;
                        }
                    } else {
                        if ( hasArtist ) {
                            s = s + artist;
                            if ( hasYear ) {
                                s = s + ", " + year;
                            }
                        } else if ( hasYear ) {
                            s = s + year;
                        }
                    }
                    s = s + ")";
                    trackDescription = s;
                }
                if ( item.isUriShown() ) {
                    String s = trackDescription;
                    if ( s.length() > 0 ) {
                        s = s + " ";
                    }
                    s = s + item.getUri();
                    trackDescription = s;
                }
            } else {
                // Without a title the URI stands alone and is not appended a second time, even
                // when isUriShown is true.
                String url = item.getUri();
                if ( url != null && url.length() > 0 ) {
                    trackDescription = item.getUri();
                } else {
                    trackDescription = "";
                }
            }
        }
        return trackDescription.length() > 0
               ? getString( R.string.listening_to, trackDescription ) : "";
    }

    /**
     * Asks Audio122754_PlaylistManager to load the saved JSON playlist, passing expirationTime as
     * the maximum age in milliseconds. The result comes back as a broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist( long expirationTime ) {
        Intent intent
            = new Intent( "fr.pellalix.rap.Audio122754.PlaylistManager.action.LOAD", null,
                          this, Audio122754_PlaylistManager.class );
        intent.putExtra( "fr.pellalix.rap.PlaylistManager.extra.FILENAME",
                         "Audio122754_playlist.json" );
        intent.putExtra( "fr.pellalix.rap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                         expirationTime );
        startService( intent );
    }

    // fills the track info fields from the item and the stream's metadata
    void setTrackInfo( AudioItem item, StreamMetadata metadata ) {
        // Metadata counts only when present and not the shared empty instance. The song title then
        // follows the item title after a blank line, for example "Radio" and "Song" give "Radio",
        // an empty line, then "Song".
        if ( metadata != null && metadata != StreamMetadata.empty() ) {
            String newline = System.getProperty( "line.separator" );
            if ( metadata.getSongTitle().length() > 0 ) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // The status text begins with online or offline, where a status of 0 means offline,
            // followed by the current and unique listeners, peak, maximum and bitrate, each on its
            // own line.
            trackInfoShoutcast = new StringBuilder()
                .append( metadata.getStatus() != 0
                         ? getString( R.string.metadata_status_online )
                         : getString( R.string.metadata_status_offline ) )
                .append( newline )
                .append( getString( R.string.metadata_current_listeners,
                                    metadata.getCurrentListeners(),
                                    metadata.getUniqueListeners() ) )
                .append( newline )
                .append( getString( R.string.metadata_peak_listeners,
                                    metadata.getPeakListeners() ) )
                .append( newline )
                .append( getString( R.string.metadata_max_listeners,
                                    metadata.getMaxListeners() ) )
                .append( newline )
                .append( getString( R.string.metadata_bitrate,
                                    metadata.getBitrate() ) )
                .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so their rows are hidden in dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the local path
     * the service gives for that URI.
     */
    boolean isCached( String uri ) {
        return audioCacheService != null && uri != null && uri.length() > 0
               && new File( audioCacheService.getLocalPath( uri ) ).exists();
    }

    /**
     * Clears the pending task and item first, so a later onSaveInstanceState records no fetch in
     * progress, then posts the display step through the handler.
     */
    void postTrackInfo( AudioItem item, StreamMetadata md ) {
        trackLoadTask = null;
        trackInfoItem = null;
        if ( handler != null ) {
            handler.post( new TrackLoadRunnable( this, item, md ) );
        }
    }

    // hands the new playlist to the service, keeping the service's current track and state
    void syncServicePlaylist( Playlist newPlaylist ) {
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                // When the service still holds the activity's previous list object, the new list
                // keeps its own index. Otherwise the service must hold the same playlist, or
                // nothing is handed over and the service keeps its list.
                if ( !servicePlaylist.isSameInstance( playlist ) ) {
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
                        return;
                    }
                    // The index is repaired when the service's list has no current track or its
                    // entry differs from the item actually playing. The playing item is searched
                    // in the new list by identity, then by URI; for example, item X playing at
                    // index 4 and found at 6 in the new list gives index 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1
                         || !AudioItem.isSame( servicePlaylist.getItem( index ),
                                               audioService.getCurrentItem() ) ) {
                        AudioItem current = audioService.getCurrentItem();
                        if ( current != null ) {
                            index = newPlaylist.indexOf( current );
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri( current.getUri() );
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The new list takes over the service's playback state, so the list shows the same
                // play or pause state.
                newPlaylist.setPlaybackState( audioService.getState() );
            }
            // A service with no playlist is reached here directly and simply receives the new
            // list.
            audioService.setPlaylist( newPlaylist );
            audioService.update();
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the saved scroll position, which is row 0 at offset 0 when nothing was saved.
     */
    void refreshListAdapter( ListView listView ) {
        if ( listView != null ) {
            if ( getListAdapter() == null ) {
                setListAdapter( new PlaylistAdapter( this, playlist ) );
            } else {
                PlaylistAdapter adapter
                    = (PlaylistAdapter) getListAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist( playlist );
                }
            }

            // The keys match those written by savePosition.
            SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
            if ( settings != null ) {
                int lastIndex
                    = settings.getInt( "listIndex", 0 );
                int lastTop
                    = settings.getInt( "listTop", 0 );

                getListView()
                    .setSelectionFromTop( lastIndex, lastTop );
            }

            // The pending autoplay is consumed whether or not a track starts, so it fires at most
            // once.
            if ( autoPlayPending && playlist != null && audioService != null ) {
                boolean playListPlaying
                    = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped()
                     || ( audioService.isPaused() && !playListPlaying ) ) {
                    playTrack( 0 );
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Applies the mode to the service and the activity list, updates the indicator and stores the
     * mode name under REPEAT_MODE, which getRepeatMode reads back. A null or empty toast text
     * shows nothing.
     */
    private void setRepeatMode( RepeatMode mode,
                                String toastText ) {
        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null ) {
            playlist.setRepeatMode( mode );
        }
        updateRepeatIndicator( mode );

        SharedPreferences settings
            = getSharedPreferences( "fr.pellalix.rap.AudioActivity",
                                    Context.MODE_PRIVATE );
        if ( settings != null ) {
            SharedPreferences.Editor prefs = settings.edit();
            if ( prefs != null ) {
                prefs.putString( "REPEAT_MODE",
                                 mode.name() );
                // commit writes to storage before returning.
                prefs.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 ) {
            showToast( toastText );
        }
    }

    /**
     * Applies the order to the activity list, shuffling it for SHUFFLE, then to the service's
     * list, updates the indicator and stores the order name under PLAYLIST_MODE.
     */
    private void setShuffleMode( PlayOrder mode,
                                 String toastText ) {
        if ( playlist != null ) {
            playlist.setPlayOrder( mode );
            if ( mode == PlayOrder.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        // The service's list is shuffled only when hasSameOrder reports it differs from the
        // activity list after the first shuffle. With no activity list it is always shuffled.
        Playlist servicePlaylist
            = ( audioService != null
                ? audioService.getPlaylist() : null );
        if ( servicePlaylist != null ) {
            servicePlaylist.setPlayOrder( mode );
            if ( mode == PlayOrder.SHUFFLE ) {
                boolean shuffle;
                if ( playlist != null ) {
                    shuffle = !servicePlaylist.hasSameOrder( playlist );
                } else {
                    shuffle = true;
                }
                if ( shuffle ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator( mode );

        SharedPreferences settings
            = getSharedPreferences( "fr.pellalix.rap.AudioActivity",
                                    Context.MODE_PRIVATE );
        if ( settings != null ) {
            SharedPreferences.Editor prefs = settings.edit();
            if ( prefs != null ) {
                prefs.putString( "PLAYLIST_MODE", mode.name() );
                prefs.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 ) {
            showToast( toastText );
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and
     * telephony for ringtones, showing a toast for the first check that fails. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
     * through SetRingtoneReceiver.
     */
    private void setTrackAsSound( int index, int type ) {
        if ( Environment.MEDIA_MOUNTED.equals(
                                              Environment.getExternalStorageState() ) ) {
            if ( playlist != null ) {
                AudioItem item = null;
                if ( playlist.isValidIndex( index ) ) {
                    item = playlist.getItem( index );
                }
                if ( item != null ) {
                    if ( item.getPlaybackMode().isLive() ) {
                        Toast.makeText( this,
                                        getString( R.string.unable_to_set_live_stream,
                                                   getSoundTypeName( type ) ),
                                        Toast.LENGTH_LONG ).show();
                    } else if ( !hasTelephony()
                                && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG ).show();
                    } else {
                        Intent intent
                            = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "fr.pellalix.rap.SetRingtoneService.AUDIO_ITEM",
                                         item );
                        intent.putExtra( "fr.pellalix.rap.SetRingtoneService.AUDIO_FOLDER",
                                         playlist.getFolder() );
                        intent.putExtra( "fr.pellalix.rap.SetRingtoneService.RINGTONE_TYPE",
                                         type );
                        startService( intent );
                    }
                } else {
                    Toast.makeText( this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this,
                            getString( R.string.unable_to_set_no_external_storage,
                                       getSoundTypeName( type ) ),
                            Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Builds a fresh playlist from the fixed path and hands it to the manager as its current
     * playlist, then asks the manager to expand it from the track resource arrays and save the
     * result to the JSON file. The progress indicator stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it. If building fails, a toast is shown and the list is
     * refreshed with the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent
            = new Intent( "fr.pellalix.rap.Audio122754.PlaylistManager.action.EXPAND",
                          null, getApplicationContext(),
                          Audio122754_PlaylistManager.class );
        PlaylistBuilder builder = new PlaylistBuilder( this );
        Playlist pl = builder.setPath( "Audio122754/playlist_580589_266178_122754" )
            .setLoadMode( PlaylistLoadMode.AUTOMATIC )
            .setPlayOrder( getPlaylistMode() )
            .setRepeatMode( getRepeatMode() )
            .setOwnerClassName( getClass().getName() )
            .build();
        if ( pl != null ) {
            Audio122754_PlaylistManager.setCurrentPlaylist( pl );
            intent.putExtra( "fr.pellalix.rap.PlaylistManager.extra.FILES_RES_ID",
                             R.array.Audio122754_track_files );
            intent.putExtra( "fr.pellalix.rap.PlaylistManager.extra.TITLES_RES_ID",
                             R.array.Audio122754_track_titles );
            intent
                .putExtra( "fr.pellalix.rap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                           R.array.Audio122754_track_descriptions );
            intent
                .putExtra( "fr.pellalix.rap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                           R.array.Audio122754_track_types );
            intent.putExtra( "fr.pellalix.rap.PlaylistManager.extra.FILENAME",
                             "Audio122754_playlist.json" );
            intent.putExtra( "fr.pellalix.rap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                             true );
            startService( intent );
            showProgressIndicator();
        } else {
            Toast.makeText( this, R.string.unable_to_expand_playlist,
                            Toast.LENGTH_LONG ).show();
            refreshListAdapter( getListView() );
        }
    }

    /**
     * Pause is shown only when playing and the service holds this playlist; otherwise play is
     * shown. Once both buttons are found, exactly one of them is visible.
     */
    void updatePlayPauseButtons( boolean playing ) {
        boolean showPause = playing && isPlaylistPlaying();
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    // stops the blinking of the current time and leaves it shown
    void stopProgressBlink() {
        if ( progressTimer != null && timeCurrentView != null ) {
            // The callback is removed before the flag is cleared, so a later startProgressBlink
            // posts a fresh callback instead of finding one still queued.
            progressTimer.handler.removeCallbacks( progressTimer.task );
            progressTimer.running = false;
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    // starts blinking the current time, unless it already blinks
    void startProgressBlink() {
        if ( progressTimer != null ) {
            // The running flag keeps a single pending callback. The first toggle comes after
            // progressTimer.interval.
            if ( !progressTimer.running ) {
                progressTimer.handler.postDelayed( progressTimer.task, progressTimer.interval );
                progressTimer.running = true;
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int type ) {
        String soundTypeName = null;
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString( R.string.ringtone );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName
                    = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString( R.string.alarm_sound );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: "
                                                    + type );
        }
        return soundTypeName;
    }

    /**
     * Orders without a case show the off icon.
     */
    void updateShuffleIndicator( PlayOrder playOrder ) {
        ImageView shuffleImage
            = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffleImage != null ) {
            switch ( playOrder ) {
                case SEQUENTIAL:
                    shuffleImage
                        .setImageDrawable( getResources()
                                           .getDrawable( R.drawable.ic_indicator_shuffle_off ) );
                    break;
                case SHUFFLE:
                    shuffleImage
                        .setImageDrawable( getResources()
                                           .getDrawable( R.drawable.ic_indicator_shuffle_on ) );
                    break;
                default:
                    shuffleImage
                        .setImageDrawable( getResources()
                                           .getDrawable( R.drawable.ic_indicator_shuffle_off ) );
                    break;
            }
        }
    }

    /**
     * Modes without a case show the off icon.
     */
    void updateRepeatIndicator( RepeatMode repeatMode ) {
        ImageView repeatImage
            = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatImage != null ) {
            switch ( repeatMode ) {
                case OFF:
                    repeatImage
                        .setImageDrawable( getResources()
                                           .getDrawable( R.drawable.ic_indicator_repeat_off ) );
                    break;
                case ONE_TRACK:
                    repeatImage
                        .setImageDrawable( getResources()
                                           .getDrawable( R.drawable.ic_indicator_repeat_one ) );
                    break;
                case ALL_TRACKS:
                    repeatImage
                        .setImageDrawable( getResources()
                                           .getDrawable( R.drawable.ic_indicator_repeat_all ) );
                    break;
                default:
                    repeatImage
                        .setImageDrawable( getResources()
                                           .getDrawable( R.drawable.ic_indicator_repeat_off ) );
                    break;
            }
        }
    }

    /**
     * Reads the stored mode name, with OFF as the default when nothing was saved. A stored name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs
            = getSharedPreferences( "fr.pellalix.rap.AudioActivity",
                                    Context.MODE_PRIVATE );
        if ( prefs != null ) {
            repeatMode
                = RepeatMode.valueOf( prefs.getString( "REPEAT_MODE",
                                                       RepeatMode.OFF
                                                       .name() ) );
        }
        // The playlist, service and OFF fallbacks apply only when no preferences object is
        // returned.
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.getRepeatMode();
            } else {
                if ( audioService != null ) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored name under PLAYLIST_MODE with SEQUENTIAL as the
     * default, and the playlist, service and SEQUENTIAL fallbacks only without a preferences
     * object.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playlistMode = null;
        SharedPreferences prefs
            = getSharedPreferences( "fr.pellalix.rap.AudioActivity",
                                    Context.MODE_PRIVATE );
        if ( prefs != null ) {
            playlistMode
                = PlayOrder.valueOf( prefs.getString( "PLAYLIST_MODE",
                                                       PlayOrder.SEQUENTIAL
                                                       .name() ) );
        }
        if ( playlistMode == null ) {
            if ( playlist != null ) {
                playlistMode = playlist.getPlayOrder();
            } else {
                if ( audioService != null ) {
                    playlistMode = audioService.getPlayOrder();
                } else {
                    playlistMode = PlayOrder.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager manager
            = (TelephonyManager) getSystemService( Context
                                                   .TELEPHONY_SERVICE );
        if ( manager != null ) {
            int phoneType = manager.getPhoneType();
            if ( phoneType != TelephonyManager.PHONE_TYPE_NONE ) {
                hasTelephony = true;
            }
        }
        if ( manager == null ) {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Builds a plain-text share intent. With a prepared service the now-playing text is used,
     * otherwise the current playlist item's description, and the navigation title is the fallback
     * when both are empty.
     */
    private Intent buildShareIntent() {
        String description = "";
        if ( audioService != null
             && audioService.isPrepared() ) {
            String nowPlaying = audioService.getNowPlayingText();
            // An empty text or the no_track placeholder counts as nothing playing, so the
            // placeholder is never shared.
            if ( nowPlaying == null
                 || nowPlaying.length() == 0
                 || nowPlaying.equals( getString( R.string.no_track ) ) ) {
                description = "";
            } else {
                description
                    = getString( R.string.listening_to, nowPlaying );
            }
            // The URI is appended only for items that show it, after a space when text already
            // exists.
            AudioItem item = audioService.getCurrentItem();
            if ( item != null
                 && item.isUriShown() ) {
                String s = description;
                if ( s.length() > 0 ) {
                    s = s + " ";
                }
                s = s + item.getUri();
                description = s;
            }
        } else if ( playlist != null
                    && playlist.getCurrentIndex() != -1 ) {
            description
                = getTrackDescription( playlist.getCurrentItem() );
        }
        if ( description.length() == 0 ) {
            description = getString( R.string.listening_to,
                                     ActionBarUtils.getNavigationTitle( this,
                                                                        navigationIndex ) );
        }
        Intent shareIntent = new Intent( Intent.ACTION_SEND );
        shareIntent.setType( "text/plain" );
        shareIntent.putExtra( Intent.EXTRA_TEXT, description );
        return shareIntent;
    }

    /**
     * Without a refresh item yet, the request is remembered in startProgressWhenReady and replayed
     * by onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if ( refreshMenuItem != null ) {
            refreshMenuItem
                .setActionView( R.layout.actionbar_indeterminate_progress );
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when no refresh item exists.
     */
    final void hideProgressIndicator()  {
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    final void setTrackTitle( String title ) {
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }

    /**
     * Enables the bar only while the service holds this playlist. With a prepared track it sets
     * the maximum to the duration and shows the position and total, where a -1 from the service
     * shows 0:00. It also installs the seek listener and syncs the buttons.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            if ( audioService != null && isPlaylistPlaying() ) {
                seekBar.setEnabled( true );
                if ( audioService.isPrepared() ) {
                    int dur = audioService.getDuration();
                    seekBar.setMax( dur );
                    // A null title view marks a title that still needs fetching, as after
                    // playTrack or onStop.
                    if ( trackTitleView == null ) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    int t = audioService.getCurrentPosition();
                    if ( t != -1 ) {
                        seekBar.setProgress( t );
                        setTimeCurrent( TimeFormatter.format( t ) );
                    } else {
                        seekBar.setProgress( 0 );
                        setTimeCurrent( "0:00" );
                    }
                    t = audioService.getDuration();
                    if ( t != -1 ) {
                        setTimeTotal( TimeFormatter.format( t ) );
                    } else {
                        setTimeTotal( "0:00" );
                    }
                    // While playing, progressRunnable is posted one second later to keep the
                    // position moving.
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }
                seekBar
                    .setOnSeekBarChangeListener( new SeekBarListener( this ) );
                updatePlayPauseButtons( audioService.isPlaying() );
            } else {
                seekBar.setEnabled( false );
            }
        }
    }

    private void savePosition() {
        // Saves the first visible row and its top offset: row 12 scrolled 30 px up gives 12 and
        // -30. The preferences are private to this activity.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt( 0 );
        int top = ( view == null ) ? 0 : view.getTop();

        SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putInt( "listIndex", index );
                editor.putInt( "listTop", top );
                // Player state and current track are stored only when a playlist exists.
                if ( playlist != null ) {
                    editor.putString( "playerState",
                                      playlist.getPlayerState().name() );
                    editor.putInt( "currentTrack",
                                   playlist.getCurrentIndex() );
                }
                editor.commit();
            }
        }
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist, not through the intent; only
     * the file name travels as an extra.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent( "fr.pellalix.rap.Audio122754.PlaylistManager.action.SAVE", null,
                                    this, Audio122754_PlaylistManager.class);
        intent.putExtra( "fr.pellalix.rap.PlaylistManager.extra.FILENAME",
                         "Audio122754_playlist.json" );
        Audio122754_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Reuses one Toast, so a new message replaces the shown text instead of creating another
     * toast.
     */
    private void showToast( String msg ) {
        if ( msg != null && msg.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "",
                                        Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( msg );
                toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use; nothing is shown while the layout has no such view.
     */
    final void setTimeCurrent( String timeStamp ) {
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById( R.id.time_current );
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText( timeStamp );
        }
    }

    private void setTimeTotal( String timeStamp ) {
        if ( timeTotalView == null ) {
            timeTotalView = (TextView) findViewById( R.id.time_total );
        }
        if ( timeTotalView != null ) {
            timeTotalView.setText( timeStamp );
        }
    }

    /**
     * True when both exist and isSamePlaylist matches, which means the service holds this list
     * whatever its play state.
     */
    final boolean isPlaylistPlaying() {
        if ( audioService != null
             && playlist != null ) {
            Playlist pl = audioService.getPlaylist();
            return playlist.isSamePlaylist( pl );
        }
        return false;
    }

    /**
     * Marks the index current in the activity list, then reads the row from the adapter. With a
     * service, it hands over the list, turns autoplay off and sends a play intent for the index.
     */
    void playTrack( int index ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex( index );
        }
        AudioItem item
            = (AudioItem) getListAdapter().getItem( index );
        if ( item != null ) {
            if ( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.update();
                audioService.setAutoPlay( false );
                Intent intent
                    = new Intent( audioService.getPlayAction(), null,
                                  this, audioService.getClass() );
                intent.putExtra( "fr.pellalix.rap.extra.TRACK_INDEX",
                                 index );
                startService( intent );
                // Nulling the title view makes the next updateSeekBar fetch the new now-playing
                // text.
                trackTitleView = null;
                // bind to the audio service
                if ( !isBound ) {
                    isBindRequested = true;
                    // The play intent is also used to bind.
                    bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                } else {
                    updateSeekBar();
                }
            }
        }
    }

}
