package com.briroza.freeresso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService started and bound as Android does, downloading from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Refilled in each setup with (byte)(i * 31), so byte 2 holds 62 and byte 9 holds (byte) 279 =
     * 23; the repeating pattern lets assertArrayEquals catch a shifted or truncated copy.
     */
    private static final byte[] SONG = new byte[200_000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Holds only the part after the last dot of each action. It is synchronized because await
     * copies it while deliveries may still add to it.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The slow handler writes only while the count is 1. Counting down ends its loop and closes
     * the response, and the client then sees the end of a complete download.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    /**
     * Volatile so the test thread sees the intent that the receiver stored last; htmlIsRefused
     * reads its extras.
     */
    private volatile Intent lastBroadcast;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            lastBroadcast = intent;
            // For example "com.briroza.freeresso.AudioCache.broadcast.ERROR" becomes "ERROR".
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void start() throws IOException {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) (i * 31);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html", "<html></html>".getBytes()));
        // Length 0 in sendResponseHeaders means a chunked body of unknown length. The loop writes
        // at most 100 chunks of 1 KiB with 50 ms waits, about 5 seconds in all, and stops early
        // when the latch is released or a write fails after the client disconnects.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100 && releaseSlow.getCount() > 0; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    releaseSlow.await(50, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException | IOException e) {
                // the download was cancelled
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Every suffix that a test awaits must be listed here, or await times out with the
        // broadcasts it did get.
        for (String name : new String[] { "SAVED", "LOADED", "DELETED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR" }) {
            filter.addAction("com.briroza.freeresso.AudioCache.broadcast." + name);
        }
        // An intent filter with extra categories still matches intents that carry none, so this
        // admits broadcasts with or without the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The maps of the cache files outlive a service: none is left from an earlier test.
        AudioCacheService.putCache("first", null);
        AudioCacheService.putCache("second", null);
        // The returned instance is the one Host keeps for this class, so the tests' direct calls
        // and later intents reach the same service.
        service = host.start(new Intent(AudioCacheService.Action.START, null, app, AudioCacheService.class));
    }

    @After
    public void stop() {
        // Unregistering first keeps broadcasts from shutdown out of the list. Counting down
        // releaseSlow before server.stop(0) ends any slow handler still writing.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.shutdown();
        releaseSlow.countDown();
        server.stop(0);
    }

    /**
     * Sends the body with its exact length, unlike the chunked slow stream.
     */
    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void send(String action, String url) {
        host.start(new Intent(action, null, app, AudioCacheService.class).putExtra(AudioCacheService.Extra.FROM_URI, url));
    }

    /**
     * Waits up to ten seconds for at least names.length broadcasts, then requires exactly those
     * names in that order, so an extra one that has already arrived also fails. Clearing the list
     * lets the next await start from zero.
     */
    private void await(String... names) {
        assertTrue(broadcasts.toString(), host.runUntil(() -> broadcasts.size() >= names.length));
        assertEquals(java.util.Arrays.asList(names), new ArrayList<>(broadcasts));
        broadcasts.clear();
    }

    /** For broadcasts of services that run side by side. */
    private void awaitInAnyOrder(String... names) {
        assertTrue(broadcasts.toString(), host.runUntil(() -> broadcasts.size() >= names.length));
        List<String> received = new ArrayList<>(broadcasts);
        Collections.sort(received);
        List<String> expected = new ArrayList<>(java.util.Arrays.asList(names));
        Collections.sort(expected);
        assertEquals(expected, received);
        broadcasts.clear();
    }

    private void downloadSong() {
        send(AudioCacheService.Action.DOWNLOAD, base + "/song.mp3");
        await("DOWNLOADING", "DOWNLOADED");
    }

    @Test
    public void downloadKeepsTheFileInTheCache() throws IOException {
        downloadSong();
        String path = service.getFilePath(base + "/song.mp3");
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(base + "/song.mp3").status);
        assertTrue(service.isCached(base + "/song.mp3"));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() {
        downloadSong();
        send(AudioCacheService.Action.DOWNLOAD, base + "/song.mp3");
        await("ALREADY_IN_CACHE");
        // After ALREADY_IN_CACHE the service must also have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        downloadSong();
        File file = new File(service.getFilePath(base + "/song.mp3"));
        send(AudioCacheService.Action.DELETE, base + "/song.mp3");
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(base + "/song.mp3"));
    }

    @Test
    public void switchingFilesSavesTheMapAndLoadsItBack() throws IOException {
        // Binds as a client would, through the LocalBinder, and works through AudioCacheApi
        // instead of the service class.
        AudioCacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        api.switchToFile("first");
        // Nothing named "first" has been saved yet, so this load reports ERROR, as in
        // missingCacheFileIsAnError.
        await("ERROR");
        downloadSong();
        api.switchToFile("second");
        // Switching saves the current map under "first" (SAVED) and fails to load "second"
        // (ERROR); these may arrive in either order.
        awaitInAnyOrder("SAVED", "ERROR");
        assertTrue(AudioCacheMap.load(app, "first").isCached(base + "/song.mp3"));

        // Clearing the in-memory map forces the next switch to read "first" back from its file,
        // which gives LOADED instead of ERROR.
        AudioCacheService.putCache("first", null);
        api.switchToFile("first");
        awaitInAnyOrder("SAVED", "LOADED");
        assertTrue(api.isCached(base + "/song.mp3"));
        assertTrue(new File(api.getFilePath(base + "/song.mp3")).exists());
    }

    @Test
    public void htmlIsRefused() {
        send(AudioCacheService.Action.DOWNLOAD, base + "/page.html");
        // The refusal comes after the request, so DOWNLOADING is sent before ERROR.
        await("DOWNLOADING", "ERROR");
        assertEquals(base + "/page.html", lastBroadcast.getStringExtra(AudioCacheService.Extra.FILE));
        assertTrue(lastBroadcast.getStringExtra(AudioCacheService.Extra.ERROR_MESSAGE).startsWith("unacceptable type text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + "/page.html").status);
        assertFalse(new File(service.getFilePath(base + "/page.html")).exists());
    }

    @Test
    public void cancelStopsTheDownload() {
        send(AudioCacheService.Action.DOWNLOAD, base + "/slow.mp3");
        await("DOWNLOADING");
        service.cancelDownload(base + "/slow.mp3");
        // Cancelling finishes on the download side, so the test polls the status instead of
        // checking it at once.
        assertTrue(host.runUntil(() -> service.getCacheItem(base + "/slow.mp3").status == CacheItem.Status.CANCELLED));
        assertFalse(new File(service.getFilePath(base + "/slow.mp3")).exists());
    }

    @Test
    public void missingCacheFileIsAnError() {
        host.start(new Intent(AudioCacheService.Action.LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.Extra.FILENAME, "missing"));
        await("ERROR");
    }

    @Test
    public void oldCacheFileIsMergedOnce() throws IOException {
        // Judging by evictionDeletesTheFile, 10 is the entry limit; the null listener gets no
        // eviction calls.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFilePath("http://old/a.mp3", "/old/a.mp3");
        old.setFlag("http://old/a.mp3", true);
        old.save(app, "old");
        downloadSong();

        // The loaded entry joins the song that is already cached instead of replacing it.
        service.loadIfNotFound("old");
        await("LOADED");
        assertTrue(service.isCached("http://old/a.mp3"));
        assertTrue(service.isCached(base + "/song.mp3"));
        // The old map file is removed after the merge, and this can happen after LOADED.
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("old").exists()));

        old.save(app, "old");
        service.loadIfNotFound("old");
        // With the same file saved again, a second call queues no service start, so the merge
        // happens once.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws IOException {
        service.switchToFile("first");
        await("ERROR");
        // This download starts while "first" is the current map.
        send(AudioCacheService.Action.DOWNLOAD, base + "/slow.mp3");
        await("DOWNLOADING");
        service.switchToFile("second");
        awaitInAnyOrder("SAVED", "ERROR");
        releaseSlow.countDown();
        await("DOWNLOADED");
        // The finished download is recorded in the map that was current when it started, "first",
        // and not in "second".
        assertFalse(service.isCached(base + "/slow.mp3"));
        AudioCacheMap first = AudioCacheMap.load(app, "first");
        assertTrue(first.isCached(base + "/slow.mp3"));
        assertTrue(new File(first.getFilePath(base + "/slow.mp3")).exists());
    }

    @Test
    public void evictionDeletesTheFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // The limit is 2, and the listener records each evicted URL with the success flag of its
        // file deletion.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        File first = File.createTempFile("first", ".mp3");
        map.setFilePath("first", first.getPath());
        map.setFilePath("second", File.createTempFile("second", ".mp3").getPath());
        // Reading "first" makes "second" the least recently used, so adding "third" evicts
        // "second" ("second true") and keeps first's file.
        map.getItem("first");
        map.setFilePath("third", File.createTempFile("third", ".mp3").getPath());
        assertEquals(Collections.singletonList("second true"), deleted);
        assertTrue(first.exists());
        assertFalse(map.contains("second"));
    }
}
