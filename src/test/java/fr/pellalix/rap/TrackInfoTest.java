/*
 * Drives the Audio122754 activity under Robolectric through its track info context menu item, and
 * checks what the info dialog shows for an asset, a missing asset, a remote file and a live
 * stream. A local HttpServer serves the stream's status page, and the shadow metadata retriever
 * supplies the tags. Each test calls start(), picks a track with trackInfo(), waits with settle()
 * for the background load, then reads dialog 2 through dialog2() and assertShown(). The last test
 * calls MetadataFetchTask and TrackLoadListener directly through fetch() to pin down the status
 * page fields and the error codes.
 */
package fr.pellalix.rap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Asset folder for the playlist built by start(); tagAsset() opens Morning_Tune.wav from it.
     */
    private static final String FOLDER = "Audio122754/playlist_580589_266178_122754";
    /**
     * No server answers here; this track's tags come only from metadata registered under this
     * exact string.
     */
    private static final String REMOTE = "http://127.0.0.1:9/remote.mp3";
    /**
     * Positions of the four tracks in the playlist built by start(); they also serve as the
     * context menu item ids.
     */
    private static final int ASSET = 0, MISSING = 1, FILE = 2, LIVE = 3;

    private final Host host = new Host();
    /**
     * Counts requests to the status page, so a test can prove that a second fetch never happened.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private Audio122754 activity;
    /**
     * Stream URL of the live track; serve() and fetch() replace it with a real local port.
     */
    private String live = "http://127.0.0.1:9";

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(final String page, final CountDownLatch gate) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            hits.incrementAndGet();
            try {
                // Holds the response until the test counts the gate down, so the fetch stays in
                // flight; a gate of zero answers at once.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        live = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void start() {
        activity = host.start();
        // The live URL is read here, so serve() must run before start() if the live track is to
        // reach the server.
        activity.playlist = new PlaylistBuilder(FOLDER, "Tunes").addTracks(
                new String[] {"Morning_Tune.wav", "Missing.wav", REMOTE, live},
                new String[] {"Morning", "Missing", "Remote", "Radio"},
                new String[] {"", "", "", "On air"},
                new String[] {"STREAM", "STREAM", "STREAM", "LIVE"}).build();
    }

    private void trackInfo(final int index) {
        // The item id is the track index, and group 6 routes it to the track info action; the
        // activity must report the item as handled.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    /**
     * Waits until every task queued earlier on AsyncTask's serial executor has run, then drains
     * the main looper so their results reach the UI.
     */
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this no-op runs only after the pending load.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog2() {
        AlertDialog d = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(d.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        return d;
    }

    private static String shown(final Dialog d, final int id) {
        TextView v = d.findViewById(id);
        // A hidden section reads as null, so assertShown can tell a hidden section from an empty
        // one.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /**
     * Sections are checked in this fixed order; any section past the given texts must be hidden,
     * and a null text in the list also means hidden.
     */
    private static void assertShown(final Dialog d, final String... texts) {
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(i < texts.length ? texts[i] : null, shown(d, ids[i]));
        }
    }

    private static void tagAsset(final Audio122754 a) throws Exception {
        // The shadow retriever keys descriptor sources through this transform, so the key is built
        // from the asset's start offset in the same way.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String key = "asset@" + a.getAssets().openFd(FOLDER + "/Morning_Tune.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        start();
        tagAsset(activity);
        trackInfo(ASSET);
        // Dialog 3 exists right after the selection because the tags are still loading in the
        // background.
        assertNotNull(shadowOf(activity).getDialogById(3));
        settle();
        assertShown(dialog2(), "Morning", "Band", "Days", "2016");
        // A finished load clears both the task and the remembered menu item.
        assertNull(activity.trackLoadTask);
        assertNull(activity.trackInfoItem);
    }

    @Test
    public void assetWithoutDescriptorShowsItsTitle() throws Exception {
        start();
        trackInfo(MISSING);
        // Without a descriptor there is no background task, so draining the main looper is enough.
        idle();
        assertShown(dialog2(), "Missing");
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        start();
        trackInfo(FILE);
        settle();
        // No album tag was registered, so that section is hidden while the year after it still
        // shows.
        assertShown(dialog2(), "Remote", "Singer", null, "1999");
    }

    @Test
    public void unreadableRemoteFileShowsEmptySections() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        start();
        trackInfo(FILE);
        settle();
        assertShown(dialog2(), "Remote");
    }

    @Test
    public void liveStreamShowsItsStatusAndTheNextTracksNotItsDescription() throws Exception {
        // Fields in order: 12 current listeners, status 1, peak 40, max 100, unique 30, bitrate
        // 128, then the song title, whose entity is decoded to "Rock & Roll" below.
        serve("<html><head></head><BODY>12,1,40,100,30,128,Rock &amp; Roll</BODY></html>", new CountDownLatch(0));
        start();
        trackInfo(LIVE);
        settle();
        String nl = System.lineSeparator();
        Dialog d = dialog2();
        assertShown(d, "Radio" + nl + nl + "Rock & Roll", null, null, null,
                "Online" + nl + "Listeners: 12 (30 unique)" + nl + "Peak listeners: 40" + nl
                        + "Max listeners: 100" + nl + "Bitrate: 128 kbps", "On air");
        d.cancel();
        idle();
        assertFalse(activity.showingTrackInfo);
        // Android prepares a managed dialog at each show; Robolectric only when it builds one.
        activity.removeDialog(2);
        // The following selections check that sections filled for the live stream do not carry
        // over to tracks that lack them.
        trackInfo(MISSING);
        idle();
        assertShown(dialog2(), "Missing");
        activity.removeDialog(2);
        trackInfo(LIVE);
        settle();
        activity.removeDialog(2);
        trackInfo(FILE);
        settle();
        assertShown(dialog2(), "Remote");
    }

    @Test
    public void badStatusPageIsNotFetchedAgain() throws Exception {
        // The page has no body, so parsing fails and the stream info section stays hidden.
        serve("<html>Not found</html>", new CountDownLatch(0));
        start();
        trackInfo(LIVE);
        settle();
        assertShown(dialog2(), "Radio", null, null, null, null, "On air");
        assertEquals(live, activity.lastBadHtml);
        dialog2().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.showingTrackInfo);
        // A remembered bad URL is skipped: the dialog appears after idle alone, and the server
        // still counts one hit.
        trackInfo(LIVE);
        idle();
        dialog2();
        assertTrue(activity.showingTrackInfo);
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingDialog3CancelsTheFetch() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        serve("<body>1,1,1,1,1,64,Song</body>", gate);
        start();
        trackInfo(LIVE);
        TaskCallback task = activity.trackLoadTask;
        shadowOf(activity).getDialogById(3).cancel();
        idle();
        // Released only after the cancel, so the task finishes late and its result must be
        // ignored.
        gate.countDown();
        settle();
        assertTrue(((AsyncTask<?, ?, ?>) task).isCancelled());
        assertNull(activity.trackLoadTask);
        assertNull(activity.trackInfoItem);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void recreatingKeepsTheShownInfo() throws Exception {
        start();
        tagAsset(activity);
        trackInfo(ASSET);
        settle();
        // Set by hand to check that a remembered bad URL also survives recreation.
        activity.lastBadHtml = live;
        host.controller.recreate();
        Audio122754 again = host.controller.get();
        assertNotSame(activity, again);
        activity = again;
        assertTrue(activity.showingTrackInfo);
        assertEquals(live, activity.lastBadHtml);
        activity.showDialog(2); // as Android restores a managed dialog
        AlertDialog d = dialog2();
        assertShown(d, "Morning", "Band", "Days", "2016");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.showingTrackInfo);
    }

    /**
     * Records both callbacks in arrival order; an error is stored as its message and code joined
     * by a space.
     */
    private static final class Calls implements TrackLoadCallback {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onTrackLoaded(final StreamMetadata trackMetadata) {
            calls.add(trackMetadata);
        }

        @Override
        public void onLoadError(final String errorMessage, final int errorCode) {
            calls.add(errorMessage + " " + errorCode);
        }
    }

    private List<Object> fetch(final String page) throws Exception {
        if (page != null) {
            serve(page, new CountDownLatch(0));
        } else {
            // Binding and then closing a socket yields a local port with nothing listening, so the
            // fetch fails to connect.
            try (ServerSocket closed = new ServerSocket(0)) {
                live = "http://127.0.0.1:" + closed.getLocalPort();
            }
        }
        Calls calls = new Calls();
        new MetadataFetchTask(calls).execute(live);
        settle();
        // Stopped here because the test calls fetch several times, and each serve() creates a new
        // server.
        if (server != null) {
            server.stop(0);
            server = null;
        }
        return calls.calls;
    }

    @Test
    public void statusPageFieldsAndErrorCodes() throws Exception {
        // Fields are trimmed, status 0 is read as is, and everything after the sixth comma, commas
        // included, becomes the song title.
        StreamMetadata md = (StreamMetadata) fetch("<body> 3 ,0,5,50,4,96,a, b</body>").get(0);
        assertEquals(3, md.getCurrentListeners());
        assertEquals(0, md.getStatus());
        assertEquals(5, md.getPeakListeners());
        assertEquals(50, md.getMaxListeners());
        assertEquals(4, md.getUniqueListeners());
        assertEquals(96, md.getBitrate());
        assertEquals("a, b", md.getSongTitle());
        // No body gives -1, too few fields or a non-number gives -3, and no connection gives -2;
        // each error reports the URL and code, then an empty StreamMetadata.
        for (String[] c : new String[][] {{"no body", "-1"}, {"<body>1,1,1,1,1,1</body>", "-3"},
                {"<body>1,x,1,1,1,1,s</body>", "-3"}, {null, "-2"}}) {
            List<Object> calls = fetch(c[0]);
            assertEquals(List.of(live + " " + c[1], StreamMetadata.empty()), calls);
        }
        start();
        TrackLoadListener listener = new TrackLoadListener(activity, activity.playlist.getItem(LIVE));
        // Code -3 records the message as the bad URL, while the later -2 leaves it in place.
        listener.onLoadError("a", -3);
        listener.onLoadError("b", -2);
        assertEquals("a", activity.lastBadHtml);
    }
}
