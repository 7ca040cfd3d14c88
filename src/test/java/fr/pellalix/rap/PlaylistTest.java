/*
 * Checks how the playlist is loaded, expanded, saved and shown, together with the Playlist rules
 * for moving, shuffling and storing. The activity starts Audio122754_PlaylistManager jobs by
 * intent. run() stands in for Android: it builds the manager on that intent, delivers any further
 * intents, drains the manager's looper and then the main looper, destroys the manager, and returns
 * the broadcasts sent meanwhile as short names. rows() renders each list row as its two texts,
 * with a star when the row is activated. Options items come from a MenuBuilder that the activity
 * filled on start.
 */
package fr.pellalix.rap;

import static fr.pellalix.rap.Audio122754_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist in the app's files directory, which the manager reads and writes.
     */
    private static final String FILE = "Audio122754_playlist.json";
    /**
     * Not final, so a test can replace the host and launch the app a second time over the same
     * files.
     */
    private Host host = new Host();
    private Audio122754 activity;
    private MenuBuilder menu;

    private void start() {
        activity = host.start();
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
    }

    /**
     * Takes queued started-service intents until one has the given action, and returns null if
     * none does. Skipped intents are lost, so callers must ask for jobs in the order the activity
     * started them.
     */
    private Intent started(final String action) {
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the manager on the intent the activity started, as Android does; gives its broadcasts. */
    private List<String> run(final String action) {
        return run(started(action));
    }

    private List<String> run(final Intent intent, final Intent... more) {
        // Cleared first so that only this run's broadcasts are returned.
        shadowOf(host.app).clearBroadcastIntents();
        ServiceController<Audio122754_PlaylistManager> manager =
                Robolectric.buildService(Audio122754_PlaylistManager.class, intent).create().startCommand(0, 1);
        for (Intent next : more) {
            // Further intents arrive with start id 2 before the looper is drained, so they are
            // queued behind the first job.
            manager.get().onStartCommand(next, 0, 2);
        }
        // The manager's own service looper, read from its mServiceLooper field, is drained so the
        // queued jobs run before the main looper delivers their broadcasts.
        Looper looper = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        manager.destroy();
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
            String status = broadcast.getStringExtra(EXTRA_STATUS);
            // The greedy pattern keeps only the text after the last dot. For example, an action
            // ending in .PLAYLIST_NOT_LOADED with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED
            // NOT_FOUND".
            sent.add(broadcast.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
        return sent;
    }

    private List<String> rows() {
        ListView list = activity.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time.
            View row = list.getAdapter().getView(i, null, list);
            rows.add((row.isActivated() ? "*" : "") + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + "|" + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    private View spinner() {
        // The refresh item's action view; the tests expect it while an expand job is running and
        // null once the job ends.
        return menu.findItem(R.id.refresh).getActionView();
    }

    @Test
    public void firstStartExpandsTheAssetPlaylistAndSavesIt() {
        start();
        // With no saved file yet, the load reports NOT_FOUND, an expand job is started, and the
        // refresh spinner shows.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(ACTION_LOAD));
        assertNotNull(spinner());
        // Expanding builds the four rows from the assets and saves them to FILE, after which the
        // spinner goes away.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(ACTION_EXPAND));
        assertNull(spinner());
        assertEquals(asList("*Evening Tune|", "Morning Tune|", "Remote track|An audio file played from the network",
                "Live radio|A live stream"), rows());
        assertTrue(new File(host.app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void nextStartLoadsTheSavedPlaylist() {
        start();
        run(ACTION_LOAD);
        run(ACTION_EXPAND);
        // Repeat is changed and row 2 is made current; stopping the activity then queues a save,
        // which this test runs.
        activity.findViewById(R.id.indicator_repeat_box).performClick();
        activity.getListView().performItemClick(null, 2, 2);
        host.controller.pause().stop();
        assertEquals(asList("PLAYLIST_SAVED"), run(ACTION_SAVE));
        host.controller.destroy();
        List<String> saved = rows();
        // A fresh Host relaunches the app over the same files directory; the saved list loads with
        // its rows, its repeat mode and its current row.
        host = new Host();
        start();
        assertEquals(asList("PLAYLIST_LOADED"), run(ACTION_LOAD));
        assertEquals(saved, rows());
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
        assertEquals("*Remote track|An audio file played from the network", rows().get(2));
    }

    @Test
    public void loadTakesOnlyAFreshValidFile() throws Exception {
        start();
        run(ACTION_LOAD);
        run(ACTION_EXPAND);
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        // Each case gives a timestamp or raw text and the broadcast it should produce. A timestamp
        // 23 hours old loads, one 25 hours old or one hour ahead is stale, and text that is not
        // JSON fails while loading.
        Object[][] cases = {{now - 25 * hour, "PLAYLIST_NOT_LOADED STALE"}, {now + hour, "PLAYLIST_NOT_LOADED STALE"},
                {now - 23 * hour, "PLAYLIST_LOADED"}, {"{not json", "PLAYLIST_NOT_LOADED LOADING"}};
        for (Object[] c : cases) {
            // A number becomes the saved JSON's timestamp; a string replaces the whole file.
            String text = c[0] instanceof String ? (String) c[0] : json.put("timestamp", c[0]).toString();
            Files.write(file.toPath(), text.getBytes("UTF-8"));
            assertEquals(asList(c[1]), run(new Intent(ACTION_LOAD, null, host.app, Audio122754_PlaylistManager.class)
                    .putExtra(EXTRA_FILENAME, FILE)));
            // The activity starts an expand job only when the file is rejected.
            assertEquals(c[1].equals("PLAYLIST_LOADED"), started(ACTION_EXPAND) == null);
            // The shown list keeps four rows whichever way the load goes.
            assertEquals(4, rows().size());
        }
    }

    @Test
    public void aPlainPlaylistIsBuiltAtOnceAndRefreshExpandsAgain() {
        host.controller = Robolectric.buildActivity(Audio122754.class);
        Resources base = host.app.getResources();
        // The activity's resources are replaced before setup so that the track-files array comes
        // back empty. The test then expects no refresh item, two rows at once, and no load job.
        ReflectionHelpers.setField(host.controller.get(), "mResources",
                new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(final int id) {
                        return id == R.array.Audio122754_track_files ? new String[0] : super.getStringArray(id);
                    }
                });
        activity = host.controller.setup().get();
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        assertEquals(asList("*Evening Tune|", "Morning Tune|"), rows());
        assertNull(started(ACTION_LOAD));
        host.controller.pause().stop().destroy();

        // A normal start afterwards shows that refresh starts another expand, which saves again.
        start();
        run(ACTION_LOAD);
        run(ACTION_EXPAND);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        assertNotNull(spinner());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(ACTION_EXPAND));
        assertNull(spinner());
        assertEquals(4, rows().size());
    }

    private int image(final int id) {
        // Gives the resource id the indicator's current drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void indicatorsAndMenuSetShuffleAndRepeat() {
        start();
        List<String> seen = new ArrayList<>();
        // Three taps on shuffle and four on repeat; after each tap the toast, the shuffle icon,
        // the repeat mode and the repeat icon are recorded.
        for (int box : new int[] {R.id.indicator_shuffle_box, R.id.indicator_shuffle_box, R.id.indicator_shuffle_box,
                R.id.indicator_repeat_box, R.id.indicator_repeat_box, R.id.indicator_repeat_box, R.id.indicator_repeat_box}) {
            activity.findViewById(box).performClick();
            seen.add(ShadowToast.getTextOfLatestToast() + " " + (image(R.id.indicator_shuffle) == R.drawable.ic_indicator_shuffle_on)
                    + " " + activity.getRepeatMode() + " " + (image(R.id.indicator_repeat) == R.drawable.ic_indicator_repeat_one
                    ? "one" : image(R.id.indicator_repeat) == R.drawable.ic_indicator_repeat_all ? "all" : "off"));
        }
        // Shuffle toggles, while repeat cycles from off to one, all, off and one again.
        assertEquals(asList("Shuffle is on true OFF off", "Shuffle is off false OFF off", "Shuffle is on true OFF off",
                "Repeating the current song true ONE_TRACK one", "Repeating all songs true ALL_TRACKS all",
                "Repeat is off true OFF off", "Repeating the current song true ONE_TRACK one"), seen);
        run(ACTION_LOAD);
        run(ACTION_EXPAND);
        // Modes chosen before the list loaded are applied to it once it loads.
        assertEquals(PlayOrder.SHUFFLE, activity.playlist.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        assertEquals(PlayOrder.SEQUENTIAL, activity.playlist.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
        // After the menu items set the modes, onPrepareOptionsMenu checks the matching items.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void previousAndNextMoveTheTrackWhenNoServiceHoldsThePlaylist() {
        start();
        activity.findViewById(R.id.next).performClick();
        // Before any list loads, next only shows a toast.
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // The service holds a different list, so the activity moves its own current row.
        host.audio.setPlaylist(new PlaylistBuilder("other", "Other").build());
        run(ACTION_LOAD);
        run(ACTION_EXPAND);
        activity.findViewById(R.id.next).performClick();
        assertEquals("*Morning Tune|", rows().get(1));
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        assertEquals("*Evening Tune|", rows().get(0));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        // Under repeat all, previous from row 0 wraps to the last row, 3.
        activity.findViewById(R.id.prev).performClick();
        assertEquals("*Live radio|A live stream", rows().get(3));
        // None of these presses started ACTION_PREVIOUS for the service.
        assertNull(started(AudioService.ACTION_PREVIOUS));
    }

    @Test
    public void stopSavesUnlessSavingAndFailedJobsEndInErrors() {
        start();
        run(ACTION_LOAD);
        Intent expand = started(ACTION_EXPAND);
        // A cancel delivered right behind the expand intent, before the looper runs, ends the job
        // with CANCELLED_EXPANDING.
        assertEquals(asList("ERROR CANCELLED_EXPANDING"),
                run(expand, new Intent(ACTION_CANCEL, null, host.app, Audio122754_PlaylistManager.class)));
        // With the manager's current playlist cleared, the same expand fails, and load and save
        // intents without a filename extra also end in ERROR broadcasts.
        setCurrentPlaylist(null);
        assertEquals(asList("ERROR ERROR_EXPANDING"), run(expand));
        assertNull(spinner());
        assertEquals(asList("ERROR ERROR_LOADING"), run(new Intent(ACTION_LOAD, null, host.app, Audio122754_PlaylistManager.class)));
        assertEquals(asList("ERROR ERROR_SAVING"), run(new Intent(ACTION_SAVE, null, host.app, Audio122754_PlaylistManager.class)));
        // Stopping the activity starts a save, unless the status stored in preferences already
        // reads SAVING.
        host.controller.pause().stop();
        assertNotNull(started(ACTION_SAVE));
        host.app.getSharedPreferences(PREFS_LABEL, 0).edit().putString(PREFS_KEY_STATUS, "SAVING").commit();
        host.controller.restart().resume().pause().stop();
        assertNull(started(ACTION_SAVE));
    }

    private static Playlist playlist(final int size) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            tracks.add(new AudioItem("t" + i, "http://h/" + i, "d" + i, "a", "b", "c", PlaybackMode.values()[i % 2]));
        }
        return new Playlist("id", "name", "folder", tracks);
    }

    @Test
    public void nextAndPreviousStopOrWrapAtTheEndsByRepeatMode() {
        List<String> seen = new ArrayList<>();
        // For three tracks, automatic next from the last one fails under OFF, succeeds in place
        // under ONE_TRACK, and wraps to 0 under ALL_TRACKS. Manual next and previous from 0 wrap
        // only under ALL_TRACKS.
        for (RepeatMode mode : RepeatMode.values()) {
            Playlist p = playlist(3);
            p.setRepeatMode(mode);
            p.setCurrentIndex(2);
            seen.add(mode + " " + p.next(AdvanceMode.AUTOMATIC) + p.getCurrentIndex());
            p.setCurrentIndex(2);
            seen.add(p.next(AdvanceMode.MANUAL) + "" + p.getCurrentIndex());
            p.setCurrentIndex(0);
            seen.add(p.previous() + "" + p.getCurrentIndex());
        }
        assertEquals(asList("OFF false2", "false2", "false0", "ONE_TRACK true2", "false2", "false0",
                "ALL_TRACKS true0", "true0", "true2"), seen);
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndKeepsTheList() {
        boolean moved = false;
        for (int round = 0; round < 20; round++) {
            Playlist p = playlist(5);
            p.setCurrentIndex(3);
            p.setPlayOrder(PlayOrder.SHUFFLE);
            List<Integer> played = new ArrayList<>(asList(3));
            // Starting from track 3, manual next follows the shuffled order until it returns
            // false; previous must then retrace the same order backwards.
            while (p.next(AdvanceMode.MANUAL)) {
                played.add(p.getCurrentIndex());
            }
            List<Integer> back = new ArrayList<>(asList(p.getCurrentIndex()));
            while (p.previous()) {
                back.add(0, p.getCurrentIndex());
            }
            assertEquals(played, back);
            // All five tracks play exactly once, and track 4 is still t4, so shuffling leaves the
            // list itself in order.
            assertEquals(new HashSet<>(asList(0, 1, 2, 3, 4)), new HashSet<>(played));
            assertEquals(5, played.size());
            assertEquals("t4", p.getItem(4).getTitle());
            // Over twenty rounds, at least one order must differ from both 3,4,0,1,2 and
            // 3,0,1,2,4, so a fixed order fails the test.
            moved |= !played.equals(asList(3, 4, 0, 1, 2)) && !played.equals(asList(3, 0, 1, 2, 4));
        }
        assertTrue(moved);
    }

    @Test
    public void storeWritesAndReadsBackThePlaylist() throws Exception {
        Playlist p = playlist(4);
        p.setCurrentIndex(1);
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        p.setPlayOrder(PlayOrder.SHUFFLE);
        p.setBookmarks(asList("m"));
        p.setComment("c");
        // The playlist is written into the files directory and read back by name; the rebuilt JSON
        // must match the original, including index, modes, bookmarks and comment.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("p.json", 0))) {
            new PlaylistStore(p).write(out);
        }
        PlaylistStore store = new PlaylistStore();
        store.load(host.app, "p.json");
        assertEquals(JobState.DONE, store.state);
        assertEquals(p.toJson().toString(), new Playlist(store, host.app).toJson().toString());
    }
}
