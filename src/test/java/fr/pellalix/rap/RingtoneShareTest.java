/*
 * Covers the context-menu actions that set a track as the ringtone, notification or alarm sound or
 * share it, as well as the options-menu share. setUp mounts external storage and writes a freshly
 * timestamped saved playlist of seven tracks with varied tags, a live stream and remote URIs, all
 * before the activity starts. runServices plays Android for the intents the app started:
 * AudioService intents go to the shared instance, while SetRingtoneService and the playlist
 * manager are built and have their service loopers drained. Results are read from toasts,
 * broadcasts, started activities and the media store.
 */
package fr.pellalix.rap;

import static android.media.RingtoneManager.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Asset folder the file names below are resolved against; Morning_Tune.wav is read from it
     * directly in one test.
     */
    private static final String FOLDER = "Audio122754/playlist_580589_266178_122754";
    private static final String REMOTE = "http://audio.example.org/r.mp3";
    private final Host host = new Host();
    private Audio122754 activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JSONArray tracks = new JSONArray()
                .put(track("Morning Tune", "Morning_Tune.wav").put("album", "Dawn").put("artist", "Ann").put("year", "1999"))
                .put(track("Evening Tune", "Evening_Tune.wav").put("album", "Dusk").put("year", "2001"))
                .put(track("Gone", "Gone.wav").put("artist", "Bob").put("year", "2002"))
                .put(track("Live", "http://radio.example.org:8000").put("year", "2003").put("playbackMode", "LIVE"))
                .put(track("Remote", REMOTE).put("album", "Net"))
                .put(track("", "http://audio.example.org/s.mp3"))
                .put(track("", ""));
        try (OutputStream out = host.app.openFileOutput("Audio122754_playlist.json", 0)) {
            out.write(new JSONObject().put("folder", FOLDER).put("tracks", tracks)
                    .put("timestamp", System.currentTimeMillis()).toString().getBytes("UTF-8"));
        }
        activity = host.start();
    }

    private static JSONObject track(String title, String uri) throws Exception {
        return new JSONObject().put("title", title).put("uri", uri);
    }

    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                host.audio.onStartCommand(intent, 0, 1);
            } else if (cls == SetRingtoneService.class || cls == Audio122754_PlaylistManager.class) {
                Service service = Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, 1).get();
                shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MenuItem contextItem(int group, int position) {
        // Builds the real context menu for a row and returns its first item in the group, or null
        // when the activity left that group out.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.getListView(),
                new AdapterView.AdapterContextMenuInfo(null, position, position));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int group, int position) throws Exception {
        assertTrue(activity.onContextItemSelected(contextItem(group, position)));
        runServices();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    private String shared(int position) throws Exception {
        // Group 4 is the share item; the returned text comes from the ACTION_SEND intent the
        // activity started.
        select(4, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void contextItemsSetRingtoneNotificationAndAlarm() throws Exception {
        runServices();
        byte[] audio;
        try (InputStream in = activity.getAssets().open(FOLDER + "/Morning_Tune.wav")) {
            audio = in.readAllBytes();
        }
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        for (int i = 0; i < 3; i++) {
            // Groups 1, 2 and 3 on row 0 set the ringtone, the notification and the alarm; each
            // must copy the asset bytes into the matching public directory and flag the media
            // store row.
            select(i + 1, 0);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, lastBroadcast());
            Uri sound = getActualDefaultRingtoneUri(activity, types[i]);
            try (Cursor row = activity.getContentResolver().query(sound,
                    new String[] {DATA, flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertTrue(row.getString(0).matches(".*/" + dirs[i] + "/Morning_Tune.*\\.wav"));
                assertArrayEquals(audio, Files.readAllBytes(new File(row.getString(0)).toPath()));
                assertEquals(1, row.getInt(1));
            }
        }
        // Asking for the notification sound on row 2 ends in BROADCAST_ERROR instead.
        select(2, 2);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, lastBroadcast());
    }

    @Test
    public void soundChecksRefuseWithTheirToast() throws Exception {
        runServices();
        MenuItem ringtone = contextItem(1, 0);
        assertNotNull(ringtone);
        // Asking for the alarm sound on the live row is refused with a toast.
        activity.onContextItemSelected(contextItem(3, 3));
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // With no phone the ringtone item is left out of the menu, and the item built earlier is
        // refused with a toast.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(1, 0));
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // Without mounted storage the notification item only shows a toast; once storage is
        // mounted it starts exactly one SetRingtoneService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(contextItem(2, 0));
        assertEquals("No external storage to keep the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.onContextItemSelected(contextItem(2, 0));
        assertEquals(SetRingtoneService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void contextShareSendsTheTrackDescription() throws Exception {
        runServices();
        assertEquals("Listening to Morning Tune (Dawn, Ann, 1999)", shared(0));
    }

    @Test
    public void descriptionJoinsPresentTagsAndShownUri() throws Exception {
        runServices();
        // Tags that are present are joined in album, artist, year order, and the URI follows for
        // titled http tracks. An untitled track shows its URI instead, and with neither the text
        // falls back to Playlist.
        assertEquals("Listening to Evening Tune (Dusk, 2001)", shared(1));
        assertEquals("Listening to Gone (Bob, 2002)", shared(2));
        assertEquals("Listening to Live (2003) http://radio.example.org:8000", shared(3));
        assertEquals("Listening to Remote (Net) " + REMOTE, shared(4));
        assertEquals("Listening to http://audio.example.org/s.mp3", shared(5));
        assertEquals("Listening to Playlist", shared(6));
    }

    private String optionsShare() throws Exception {
        MenuBuilder menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // Reads the intent held by the share provider's chooser model for share_history.xml, so
        // the test can require that the share item sends the same text.
        Object model = ReflectionHelpers.callStaticMethod(
                Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, "share_history.xml"));
        Intent provided = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals(provided.getStringExtra(Intent.EXTRA_TEXT), started.getStringExtra(Intent.EXTRA_TEXT));
        return started.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void optionsShareCarriesThePlayingOrCurrentTrack() throws Exception {
        // Before the services run, nothing is loaded and the text falls back to Playlist; after
        // loading, track 0 is described.
        assertEquals("Listening to Playlist", optionsShare());
        runServices();
        assertEquals("Listening to Morning Tune (Dawn, Ann, 1999)", optionsShare());
        // The remote track gets a 1000 ms duration with no preparation delay, so it is prepared
        // once runServices ends.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.onListItemClick(activity.getListView(), null, 4, 4);
        runServices();
        assertTrue(host.audio.isPrepared());
        // While row 4 is playing, its description is expected to be just its title and URI,
        // without the album that the context share shows.
        assertEquals("Listening to Remote " + REMOTE, optionsShare());
    }
}
