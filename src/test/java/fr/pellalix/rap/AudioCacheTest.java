/*
 * Robolectric tests of the cache service, its loader, saver and downloader services, and the cache
 * map, driven through the activity's context menu and a local HTTP server. Started services do not
 * run by themselves: next takes the next matching intent the app started, and run executes it, on
 * the host's own cache instance for AudioCacheService and on a freshly built service otherwise.
 * Background work is awaited with until, which idles the main looper between polls, and results
 * are read back from the recorded broadcasts. The server's reply depends on how the request path
 * ends, so each test chooses a behaviour through the file name it requests.
 */
package fr.pellalix.rap;

import static fr.pellalix.rap.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The body served for audio paths; "slow" paths send it twice, with a pause in between.
     */
    private static final byte[] DATA = "ID3 audio".getBytes();
    /**
     * The cache file name the loader settles on when no other name is given, as the first test
     * asserts.
     */
    private static final String A = "Audio122754_cache.dat";
    /**
     * Holds "slow" responses after their first chunk until it is counted down, either by a test or
     * in stop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private Audio122754 a;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a blocked "slow" response from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            final String p = ex.getRequestURI().getPath();
            final boolean gone = p.endsWith("gone");
            final boolean moved = p.endsWith("moved");
            // Paths ending in "page" are served as text/html and all others as audio/mpeg.
            // Location is sent on every reply.
            ex.getResponseHeaders().set("Content-Type", p.endsWith("page") ? "text/html" : "audio/mpeg");
            ex.getResponseHeaders().set("Location", "https://127.0.0.1:1/a.mp3");
            // "gone" gives 404 and "moved" gives 301, both with length -1 and so no body.
            // Everything else gives 200 with length 0, which HttpServer sends as a chunked body of
            // any length.
            ex.sendResponseHeaders(gone ? 404 : moved ? 301 : 200, gone || moved ? -1 : 0);
            if (!gone && !moved) {
                final OutputStream out = ex.getResponseBody();
                out.write(DATA);
                if (p.endsWith("slow")) {
                    // Flushing lets the client receive the first chunk, so the download can reach
                    // DOWNLOADING while the handler waits.
                    out.flush();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    out.write(DATA);
                }
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Releasing first lets a handler still waiting finish, since stop(0) does not wait for
        // exchanges.
        release.countDown();
        server.stop(0);
    }

    private String url(final String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Each call builds a new Host, so a second call within a test gets a new activity and new
     * service objects. The playlist holds the given uris with empty tag arrays.
     */
    private void start(final String... uris) {
        host = new Host();
        a = host.start();
        a.playlist = new PlaylistBuilder("p", "p").addTracks(uris, new String[0], new String[0], new String[0]).build();
    }

    private void menu(final int group, final int index) {
        // The index is passed as the item id of a RoboMenu item in the given group.
        a.onContextItemSelected(new RoboMenu(a).add(group, index, 0, ""));
    }

    private Intent next(final Class<?> cls) {
        Intent i;
        while ((i = shadowOf(host.app).getNextStartedService()) != null) {
            // Intents are consumed while scanning, so skipped ones are gone. AudioCacheService
            // intents with a null action are passed over.
            if (i.getComponent().getClassName().equals(cls.getName()) && (cls != AudioCacheService.class || i.getAction() != null)) {
                return i;
            }
        }
        throw new AssertionError("not started: " + cls);
    }

    /**
     * AudioCacheService intents go to the host's cache so that its state is shared with the
     * activity; other services are built fresh with start id 1.
     */
    private Service run(final Class<? extends Service> cls) {
        final Intent i = next(cls);
        if (cls == AudioCacheService.class) {
            host.cache.onStartCommand(i, 0, 1);
            return host.cache;
        }
        return Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
    }

    private static void until(final BooleanSupplier done) throws InterruptedException {
        // Polls at most 2000 times with a 5 ms sleep each, so roughly ten seconds plus idling time
        // before failing.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }

    /**
     * Returns the latest broadcast with the action by scanning from the end, or null if none was
     * sent.
     */
    private Intent sent(final String action) {
        final List<Intent> all = shadowOf(host.app).getBroadcastIntents();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (action.equals(all.get(i).getAction())) {
                return all.get(i);
            }
        }
        return null;
    }

    /**
     * Collects the status extras sent for this file, in the order they were broadcast.
     */
    private List<String> statuses(final String uri) {
        final List<String> seen = new ArrayList<String>();
        for (final Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (BROADCAST_STATUS_CHANGE.equals(i.getAction()) && uri.equals(i.getStringExtra(EXTRA_FILE))) {
                seen.add(i.getStringExtra(EXTRA_STATUS));
            }
        }
        return seen;
    }

    /**
     * Fakes a finished download: an empty file at the path the cache would choose, recorded as the
     * item's path and marked complete.
     */
    private File cached(final String uri) throws IOException {
        final File f = new File(host.cache.createPath(uri));
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
        host.cache.setFilePath(uri, f.getPath());
        host.cache.setCompleted(uri, true);
        return f;
    }

    /**
     * Reads item "u" progress from a saved cache file; -1 when the file is missing or unreadable,
     * so until keeps polling.
     */
    private int stored(final String name) {
        try (DataInputStream in = new DataInputStream(host.app.openFileInput(name))) {
            return AudioCacheMap.read(in).getItem("u").progress;
        } catch (IOException e) {
            return -1;
        }
    }

    @Test
    public void bindsOnStartAndLoadsAnAbsentCacheFileAsEmpty() throws Exception {
        start();
        assertSame(host.cache, a.audioCacheService);
        run(AudioCacheLoader.class);
        // Loading with no cache file on disk still succeeds: LOADED carries the default name and
        // no ERROR is sent.
        until(() -> A.equals(host.cache.cacheFileName));
        assertEquals(A, sent(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertNull(sent(BROADCAST_ERROR));
        host.controller.stop();
        assertNull(a.audioCacheService);
        // Stopping the activity must unbind through a CacheServiceConnection and clear its
        // reference.
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().stream().anyMatch(c -> c instanceof CacheServiceConnection));
        host.controller.start();
        until(() -> a.audioCacheService == host.cache);
        // A single byte is not readable cache data, so loading it must send ERROR.
        try (OutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write(1);
        }
        host.cache.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "bad.dat"), 0, 1);
        run(AudioCacheLoader.class);
        until(() -> sent(BROADCAST_ERROR) != null);
        // The failed load leaves the previously loaded file name in place.
        assertEquals(A, host.cache.cacheFileName);
    }

    @Test
    public void downloadAndPlayFetchesTheTrackIntoTheCacheThatOutlivesTheService() throws Exception {
        final String u = url("a.mp3");
        start(u);
        run(AudioCacheLoader.class);
        until(() -> A.equals(host.cache.cacheFileName));
        // Through the bound service, this item must queue the track at once and ask for autoplay
        // when it is downloaded.
        menu(11, 0);
        assertEquals(CacheStatus.QUEUED, host.cache.getStatus(u));
        run(FileDownloader.class);
        until(() -> sent(BROADCAST_DOWNLOADED) != null);
        // The download reports QUEUED, then DOWNLOADING, then DOWNLOADED, in that order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(u));
        assertTrue(sent(BROADCAST_DOWNLOADED).getBooleanExtra(EXTRA_AUTOPLAY, false));
        final String path = host.cache.getLocalPath(u);
        assertEquals(host.cache.createPath(u), path);
        assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.cache.isCached(u));
        host.controller.stop();
        // Destroying the cache service starts a saver; the saved broadcast shows the map was
        // written before a new Host loads it back.
        host.cache.onDestroy();
        run(AudioCacheSaver.class);
        until(() -> sent(AudioCacheSaver.BROADCAST_SAVED) != null);
        start(u);
        run(AudioCacheLoader.class);
        until(() -> host.cache.isCached(u));
        assertEquals(path, host.cache.getLocalPath(u));
    }

    @Test
    public void downloadIntentCachedTracksAndTracksGoneFromDisk() throws Exception {
        final String u = url("b.mp3");
        start(u);
        // With no bound service, the activity must start AudioCacheService by intent, which run
        // then feeds to the host's cache.
        a.audioCacheService = null;
        menu(12, 0);
        run(AudioCacheService.class);
        run(FileDownloader.class);
        until(() -> sent(BROADCAST_DOWNLOADED) != null);
        // This item downloads without autoplay.
        assertFalse(sent(BROADCAST_DOWNLOADED).getBooleanExtra(EXTRA_AUTOPLAY, true));
        final File f = new File(host.cache.getLocalPath(u));
        assertTrue(f.exists());
        a.audioCacheService = host.cache;
        menu(11, 0);
        // For a track already on disk, the autoplay item sends ALREADY_IN_CACHE and sets READY
        // instead of downloading again.
        assertTrue(sent(BROADCAST_ALREADY_IN_CACHE).getBooleanExtra(EXTRA_AUTOPLAY, false));
        assertEquals(CacheStatus.READY, host.cache.getStatus(u));
        // Once the file is deleted, the cache no longer counts it as present and queues a new
        // download.
        assertTrue(f.delete());
        menu(12, 0);
        assertEquals(CacheStatus.QUEUED, host.cache.getStatus(u));
        run(FileDownloader.class);
        until(() -> host.cache.getStatus(u) == CacheStatus.DOWNLOADED);
        assertTrue(f.exists());
    }

    @Test
    public void refusedTypesAndHttpErrorsFail() throws Exception {
        final String page = url("page");
        final String gone = url("gone");
        start(page);
        menu(12, 0);
        run(FileDownloader.class);
        until(() -> host.cache.getStatus(page) == CacheStatus.ERROR);
        // A text/html reply is refused, and the error names the type; no file is left at the local
        // path.
        assertTrue(sent(BROADCAST_ERROR).getStringExtra(EXTRA_FILE).contains("text/html"));
        assertFalse(new File(host.cache.getLocalPath(page)).exists());
        // startDownload returns true when a download was queued, which here needs network.
        assertTrue(host.cache.startDownload(gone, false, false));
        run(FileDownloader.class);
        until(() -> host.cache.getStatus(gone) == CacheStatus.ERROR);
        assertTrue(sent(BROADCAST_ERROR).getStringExtra(EXTRA_FILE).contains("404"));
        final String moved = url("moved");
        assertTrue(host.cache.startDownload(moved, false, false));
        run(FileDownloader.class);
        until(() -> host.cache.getStatus(moved) == CacheStatus.ERROR);
        // A 301 is not followed, even though a Location header is sent; the error names the code.
        assertTrue(sent(BROADCAST_ERROR).getStringExtra(EXTRA_FILE).contains("301"));
        assertFalse(new File(host.cache.getLocalPath(moved)).exists());
    }

    /**
     * Replaces NetworkUtils.isAvailable so it always reports no network.
     */
    @Implements(NetworkUtils.class)
    public static class Offline {
        @Implementation
        protected static boolean isAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = Offline.class)
    public void noNetworkStartsNoDownload() {
        // A Host that is never started is enough here: with no network, startDownload returns
        // false and the status stays NONE.
        final AudioCacheService cache = new Host().cache;
        assertFalse(cache.startDownload(url("c.mp3"), false, false));
        assertEquals(CacheStatus.NONE, cache.getStatus(url("c.mp3")));
    }

    @Test
    public void removeCancelsARunningDownload() throws Exception {
        final String u = url("slow");
        start(u);
        menu(12, 0);
        final Service downloader = run(FileDownloader.class);
        // The "slow" reply holds after its first chunk, so the download stays in DOWNLOADING until
        // the latch is released.
        until(() -> host.cache.getStatus(u) == CacheStatus.DOWNLOADING);
        menu(13, 0);
        // Removing the track starts a FileDownloader intent, which is delivered to the same
        // running downloader with start id 2.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        // Releasing the server lets the stream move on, so the worker sees the cancellation and
        // cleans up.
        release.countDown();
        until(() -> host.cache.getStatus(u) == CacheStatus.CANCELLED);
        // Neither the final file nor the ".part" file is left behind, and the item is not cached.
        assertFalse(new File(host.cache.getLocalPath(u)).exists());
        assertFalse(new File(host.cache.getLocalPath(u) + ".part").exists());
        assertFalse(host.cache.isCached(u));
        // A second cancel for a uri that is no longer downloading must be tolerated before a new
        // download of it runs to completion.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA_FROM_URI, u), 0, 3);
        assertTrue(host.cache.startDownload(u, false, false));
        downloader.onStartCommand(next(FileDownloader.class), 0, 4);
        until(() -> host.cache.getStatus(u) == CacheStatus.DOWNLOADED);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String u = url("d.mp3");
        final String v = url("e.mp3");
        start(u, v);
        final File f = cached(u);
        final File g = cached(v);
        // Deleting item 0 while the service is bound removes the file and reports the uri in
        // BROADCAST_DELETED.
        menu(19, 0);
        until(() -> sent(BROADCAST_DELETED) != null);
        assertEquals(u, sent(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(f.exists());
        assertFalse(host.cache.isCached(u));
        a.audioCacheService = null;
        // Deleting item 1 without a bound service goes through an AudioCacheService intent
        // instead.
        menu(19, 1);
        run(AudioCacheService.class);
        until(() -> v.equals(sent(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI)));
        assertFalse(g.exists());
        assertFalse(host.cache.isCached(v));
    }

    @Test
    public void savesLoadsAndSwitchesCacheFiles() throws Exception {
        start();
        run(AudioCacheLoader.class);
        until(() -> !host.cache.loading);
        for (final String name : new String[] {A, "b.dat"}) {
            // Each file is saved with a progress equal to its name's length: "b.dat" gives 5 and A
            // gives 21.
            host.cache.setProgress("u", name.length());
            host.cache.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, name), 0, 1);
            run(AudioCacheSaver.class);
            until(() -> !host.cache.saving);
        }
        host.cache.setProgress("u", 1);
        host.cache.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "b.dat"), 0, 1);
        run(AudioCacheLoader.class);
        until(() -> !host.cache.loading);
        // Loading "b.dat" replaces the in-memory progress of 1 with the saved 5.
        assertEquals(5, host.cache.getItem("u").progress);
        host.cache.setProgress("u", 2);
        // queueAudio first saves the current map to "b.dat", which gives progress 2 there, and
        // only then starts loading A.
        host.cache.queueAudio(A);
        run(AudioCacheSaver.class);
        until(() -> host.cache.loading);
        assertEquals(2, stored("b.dat"));
        run(AudioCacheLoader.class);
        until(() -> !host.cache.loading);
        // After loading A, the progress is back to the 21 that was saved under A.
        assertEquals(A.length(), host.cache.getItem("u").progress);
        host.cache.setProgress("u", 3);
        // Destroying the service saves to the current file A, so its stored progress becomes 3.
        host.cache.onDestroy();
        run(AudioCacheSaver.class);
        until(() -> stored(A) == 3);
    }

    @Test
    public void resetPositionClearsTheStoredPosition() throws Exception {
        final String u = url("r.mp3");
        start(u);
        // Reset must work both when the audio service has no playlist and when it has the test's
        // playlist.
        for (final Playlist served : new Playlist[] {null, a.playlist}) {
            host.audio.setPlaylist(served);
            host.cache.setProgress(u, 5000);
            menu(18, 0);
            assertEquals(0, host.cache.getItem(u).progress);
        }
    }

    @Test
    public void mapReportsChangesBuildsPathsAndParcels() {
        final AudioCacheMap m = new AudioCacheMap();
        final List<String> seen = new ArrayList<String>();
        // The listener fires only on a status change: the repeated QUEUED and the progress update
        // without a status are not reported.
        m.setListener((uri, status) -> seen.add(uri + " " + status));
        m.setStatus("u", CacheStatus.QUEUED);
        m.setStatus("u", CacheStatus.QUEUED);
        m.setProgress("u", 7, CacheStatus.DOWNLOADED);
        m.setProgress("u", 9);
        assertEquals(Arrays.asList("u QUEUED", "u DOWNLOADED"), seen);
        // Paths sit in the cache directory and end in "_" plus the last segment with spaces turned
        // into underscores; another prefix with the same segment gives another path.
        final String path = m.createPath("http://h/x/a b.mp3");
        assertEquals(m.getAudioCacheDir(), new File(path).getParent());
        assertTrue(path.endsWith("_a_b.mp3"));
        assertNotEquals(path, m.createPath("http://k/a b.mp3"));
        // getFileName is the hex form of the string's hashCode.
        assertEquals(Integer.toHexString("http://h".hashCode()), m.getFileName("http://h"));
        m.setFilePath("u", "/p");
        m.setCompleted("u", true);
        final Parcel p = Parcel.obtain();
        m.writeToParcel(p, 0);
        p.setDataPosition(0);
        // The parcel round trip keeps the directory and each item's path, status, progress and
        // completed flag, and adds no other uris.
        final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(p);
        final CacheItem item = copy.getItem("u");
        assertEquals(m.getAudioCacheDir(), copy.getAudioCacheDir());
        assertEquals("/p", item.localPath);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals(9, item.progress);
        assertTrue(item.completed);
        assertFalse(copy.hasItem("v"));
    }
}
