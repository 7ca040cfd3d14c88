/*
 * Drives playback end to end through the playlist activity and the shared AudioService under
 * Robolectric. Clicks, list taps, context items and options items go to the activity, and run()
 * then delivers every service intent the app started, so the test can check state, title, times
 * and buttons after each step. Media players are simulated: setUp gives each of the first four
 * playlist tracks a 5000 ms duration and a 100 ms preparation delay, and keeps the shadow of the
 * newest player. Virtual time moves only through idle(ms), which is how preparation, time ticks
 * and track ends happen.
 */
package fr.pellalix.rap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Field initialisers run once per test instance, so every test gets its own services. The
     * audio service is then read and driven directly.
     */
    private final Host host = new Host();
    private final AudioService audio = host.audio;
    private Audio122754 a;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        a = host.start();
        run();
        // Players given an asset file descriptor are keyed as "asset@" plus its start offset, so
        // the media info registered below matches them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < 2; i++) {
            // The first two tracks are assets under the playlist folder, so they are keyed by
            // where their data starts in the asset file.
            AssetFileDescriptor fd = host.app.getAssets().openFd(a.playlist.getFolder() + "/" + a.playlist.getUri(i));
            media("asset@" + fd.getStartOffset());
            fd.close();
        }
        // Tracks 2 and 3 are keyed by their URI strings as given.
        media(a.playlist.getUri(2));
        media(a.playlist.getUri(3));
        // Each new player overwrites this field, so player is always the most recently created
        // one.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = shadow);
    }

    private static void media(final String source) {
        // MediaInfo(5000, 100) means a 5000 ms track that becomes prepared 100 ms after
        // prepareAsync.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(5000, 100));
    }

    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        Intent i;
        while ((i = shadowOf(host.app).getNextStartedService()) != null) {
            String cls = i.getComponent().getClassName();
            if (cls.equals(AudioService.class.getName())) {
                if (!AudioService.ACTION_START.equals(i.getAction())) {
                    audio.onStartCommand(i, 0, 1);
                }
            } else if (!cls.equals(AudioCacheService.class.getName())) {
                Robolectric.buildService((Class<Service>) Class.forName(cls), i).create().startCommand(0, 1);
                // Services may finish their work on their own loopers; draining every non-main
                // looper makes the results visible before the next assertion.
                for (Looper l : ShadowLooper.getAllLoopers()) {
                    if (l != Looper.getMainLooper()) {
                        shadowOf(l).idle();
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This idle still runs posted work when no intent was queued at all.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(final long ms) {
        // Advances the virtual clock by ms and runs the tasks that fall due; idle(100), for
        // example, completes a 100 ms preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(final int id) throws Exception {
        a.findViewById(id).performClick();
        run();
    }

    private void context(final int group, final int row) throws Exception {
        // The item id is the row and the group selects the action; the tests show, for example,
        // that group 18 on row 0 rewinds to 0.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        run();
    }

    private void tap(final int row) throws Exception {
        // The row is passed as both position and id.
        a.getListView().performItemClick(null, row, row);
        run();
    }

    private String text(final int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int visibility(final int id) {
        return a.findViewById(id).getVisibility();
    }

    private void send(final String action, final int index) {
        // Reaches only the audio service and idles the main looper; unlike run(), it starts no
        // other queued services.
        audio.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playButtonRowsAndPlayItemsPlay() throws Exception {
        // Play starts preparing track 0 straight away. After the 100 ms preparation it plays,
        // swaps the play button for pause, and sets the seek bar maximum to the 5000 ms duration,
        // which is shown as 0:05.
        click(R.id.play);
        assertEquals(PlaybackState.Preparing, audio.getState());
        assertEquals("Evening Tune", text(R.id.track_title));
        idle(100);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(5000, bar.getMax());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        // Another 1000 ms of playing moves the shown position to 0:01.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        tap(1);
        idle(100);
        assertEquals("Morning Tune", text(R.id.track_title));
        assertEquals(PlaybackState.Playing, audio.getState());
        // Context group 14 on row 0 brings back the first track, and group 15 on row 1 moves the
        // service's current index to 1.
        context(14, 0);
        assertEquals("Evening Tune", text(R.id.track_title));
        context(15, 1);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pauseBlinksAndPlayResumes() throws Exception {
        click(R.id.play);
        // 1100 ms is the 100 ms preparation plus one second of playing.
        idle(1100);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the current time blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());
        // Resuming keeps at least the second already played.
        assertTrue(audio.getCurrentPosition() >= 1000);
        // Context group 16 with row 1 leaves playback running; with row 0 it pauses.
        context(16, 1);
        assertEquals(PlaybackState.Playing, audio.getState());
        context(16, 0);
        assertEquals(PlaybackState.Paused, audio.getState());
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrackUntilPlay() throws Exception {
        click(R.id.play);
        // This pause lands during the 100 ms preparation; once the track is ready the service
        // stays paused, and play then starts it.
        click(R.id.pause);
        idle(100);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());
    }

    @Test
    public void stopClearsTitleAndTime() throws Exception {
        click(R.id.play);
        idle(1100);
        // The stop action arrives as an options item, built the way the action bar would build it.
        a.onOptionsItemSelected(new MenuBuilder(a).add(0, R.id.stop, 0, ""));
        run();
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        // After play, context group 17 with row 1 leaves the track preparing, and with row 0 it
        // stops playback.
        context(17, 1);
        assertEquals(PlaybackState.Preparing, audio.getState());
        context(17, 0);
        assertEquals(PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void nextPreviousAndTrackEndGoThroughTheService() throws Exception {
        click(R.id.play);
        click(R.id.next);
        assertEquals("Morning Tune", text(R.id.track_title));
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Evening Tune", text(R.id.track_title));
        // 5200 ms covers the 100 ms preparation plus the 5000 ms duration, so the track ends and
        // the service moves on to track 1.
        idle(5200);
        assertEquals("Morning Tune", text(R.id.track_title));
        assertEquals(PlaybackState.Playing, audio.getState());
        // The service is given a different playlist object holding the same tracks. Next from the
        // activity is then expected to move the activity's list, which is at 1, to 2 and to leave
        // the other list at 0.
        Playlist other = new Playlist("other", "", "", a.playlist.getTracks());
        audio.setPlaylist(other);
        click(R.id.next);
        assertEquals(2, a.playlist.getCurrentIndex());
        assertEquals(0, other.getCurrentIndex());
    }

    @Test
    public void seekBarAndRewindSeekTheService() throws Exception {
        click(R.id.play);
        idle(100);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // A user drag is simulated by calling the listener with fromUser true; the service seeks
        // to 3000 and the bar and the time text follow.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        run();
        assertEquals(3000, audio.getCurrentPosition());
        assertEquals(3000, bar.getProgress());
        assertEquals("0:03", text(R.id.time_current));
        context(18, 0);
        assertEquals(0, audio.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void failedTrackShowsErrorAndStreamsPlayByUri() throws Exception {
        // The row 2 player is made to fail with what 1 and extra -1004; the service stops and the
        // title shows both codes after the track name.
        tap(2);
        player.invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertEquals("Remote track: playback error 1 (-1004)", text(R.id.track_title));
        // Row 3 is played from its URI string, so the captured player's data source equals that
        // URI.
        tap(3);
        idle(100);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals(DataSource.toDataSource(a.playlist.getUri(3)), player.getDataSource());
    }

    private void restartWith(final Playlist held) {
        // The activity is stopped while the service is given held, which may be null, and is then
        // brought back; the reconnect decides which list each side keeps.
        host.controller.pause().stop();
        audio.setPlaylist(held);
        host.controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reconnectAdoptsTheSameListOrHandsOverItsOwn() {
        Playlist own = a.playlist;
        // With a different id in the service, the activity keeps its own list and the service
        // keeps the other.
        restartWith(new Playlist("other", "", "", own.getTracks()));
        assertSame(own, a.playlist);
        assertEquals("other", audio.getPlaylist().getId());
        // With no list in the service, the activity hands over its own.
        restartWith(null);
        assertSame(own, a.playlist);
        assertSame(own, audio.getPlaylist());
        // With the same id but only two tracks, the activity adopts the service's object and shows
        // two rows.
        Playlist same = new Playlist(own.getId(), own.getName(), own.getFolder(), own.getTracks().subList(0, 2));
        restartWith(same);
        assertSame(same, a.playlist);
        assertEquals(2, a.getListAdapter().getCount());
    }

    @Test
    public void statesAreBroadcastAndUnpreparedTimesAreMinusOne() throws Exception {
        // Duration is -1 until a track is prepared.
        assertEquals(-1, audio.getDuration());
        send(AudioService.ACTION_PLAY, 0);
        // During preparation this seek has no visible effect, and the position still reads -1.
        audio.seekTo(1000);
        assertEquals(-1, audio.getCurrentPosition());
        idle(100);
        assertEquals(5000, audio.getDuration());
        send(AudioService.ACTION_PAUSE, 0);
        send(AudioService.ACTION_PLAY, 0);
        send(AudioService.ACTION_STOP, 0);
        // After stop, the position reads -1 again.
        assertEquals(-1, audio.getCurrentPosition());
        List<String> states = new ArrayList<>();
        // Every broadcast sent so far is checked. Position broadcasts are not expected, and each
        // state broadcast must carry the default category; the state names are collected in the
        // order they were sent.
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            assertFalse(AudioService.BROADCAST_POSITION_CHANGED.equals(i.getAction()));
            if (AudioService.BROADCAST_STATE_CHANGED.equals(i.getAction())) {
                assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
                states.add(i.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void skipsPastTheEndsWrapOnlyUnderRepeatAll() {
        Playlist p = audio.getPlaylist();
        // Next from the last track, 3, with repeat off keeps playing track 3.
        send(AudioService.ACTION_PLAY, 3);
        idle(100);
        send(AudioService.ACTION_NEXT, 0);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals(3, p.getCurrentIndex());
        send(AudioService.ACTION_PLAY, 0);
        idle(100);
        // Previous from track 0 likewise keeps playing where it is.
        send(AudioService.ACTION_PREVIOUS, 0);
        assertEquals(PlaybackState.Playing, audio.getState());
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, previous from 0 wraps to track 3, which starts preparing.
        send(AudioService.ACTION_PREVIOUS, 0);
        assertEquals(PlaybackState.Preparing, audio.getState());
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void trackEndAdvancesByRepeatModeWhileAutoPlayIsOn() {
        Playlist p = audio.getPlaylist();
        send(AudioService.ACTION_PLAY, 2);
        // Track 2 ends 5100 ms in, so by 5200 ms the service has moved on to track 3.
        idle(5200);
        assertEquals(3, p.getCurrentIndex());
        // Track 3 is the last one, so with repeat off the service stops when it ends.
        idle(5100);
        assertEquals(PlaybackState.Stopped, audio.getState());
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PLAY, 3);
        // ALL_TRACKS wraps from track 3 back to 0 at the track's end.
        idle(5200);
        assertEquals(0, p.getCurrentIndex());
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, track 0 plays again instead of advancing.
        idle(5100);
        assertEquals(0, p.getCurrentIndex());
        assertEquals(PlaybackState.Playing, audio.getState());
        audio.setAutoPlay(false);
        // With auto-play off, the end of the track stops playback and leaves the index where it
        // was.
        idle(5100);
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertEquals(0, p.getCurrentIndex());
    }
}
