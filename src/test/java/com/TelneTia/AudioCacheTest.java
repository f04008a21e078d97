/*
 * Robolectric tests of AudioCacheService, driven by intents sent straight to its onStartCommand
 * while AppHost runs whatever the service starts. A local HttpServer on a free port serves one
 * audio body and one HTML page, so downloads go over a real socket. Each test reads the outcome
 * from the newest broadcast, the item's status and the file the service reports. The cases are a
 * download followed by a repeat download and a delete, error answers, an offline request, and a
 * saved cache read back by a new service and at app start.
 */
package com.TelneTia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Arbitrary bytes; the test only compares them with the downloaded file.
     */
    private static final byte[] SONG = "not really a song, but bytes all the same".getBytes();
    private AppHost host;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Port 0 lets the system choose a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", SONG);
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Registers a handler that always answers 200 with the given Content-Type and the whole body.
     */
    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // Passing the body length makes the server send a Content-Length instead of a chunked
            // body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Sends the action with the URI extra, then runs started services and broadcasts until the app
     * is quiet, so the result is in place when this returns.
     */
    private void send(String action, String uri) {
        host.cache.onStartCommand(new Intent("com.TelneTia.AudioCache.action." + action)
            .putExtra("com.TelneTia.extra.FROM_URI", uri), 0, 1);
        host.run();
    }

    /**
     * Only the newest broadcast is checked, because earlier ones stay in the shadow's list; with
     * none sent, get(-1) throws and fails the test.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        String url = base + "/song.mp3";
        send("DOWNLOAD", url);
        assertEquals("com.TelneTia.AudioCache.broadcast.DOWNLOADED", lastBroadcast());
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getStatus(url));
        File file = new File(host.cache.getFilePath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The file lies directly in the cache directory the service reports.
        assertTrue(file.getParent().equals(host.cache.getCacheDirPath()));

        // A second download of a cached URL reports ALREADY_IN_CACHE and leaves the status READY,
        // not DOWNLOADED.
        send("DOWNLOAD", url);
        assertEquals("com.TelneTia.AudioCache.broadcast.ALREADY_IN_CACHE", lastBroadcast());
        assertEquals(CacheItem.Status.READY, host.cache.getStatus(url));

        send("DELETE", url);
        assertEquals("com.TelneTia.AudioCache.broadcast.DELETED", lastBroadcast());
        assertFalse(file.exists());
        assertFalse(host.cache.isCached(url));
    }

    @Test
    public void htmlAnswerOrUnreachableServerEndsInError() {
        // This path answers with text/html, and the download must end in ERROR.
        String url = base + "/page.mp3";
        send("DOWNLOAD", url);
        assertEquals(CacheItem.Status.ERROR, host.cache.getStatus(url));
        assertEquals("com.TelneTia.AudioCache.broadcast.ERROR", lastBroadcast());
        // Once the server is stopped, nothing answers on its port, and that download ends in ERROR
        // as well.
        server.stop(0);
        send("DOWNLOAD", base + "/song.mp3");
        assertEquals(CacheItem.Status.ERROR, host.cache.getStatus(base + "/song.mp3"));
    }

    @Test
    public void offlineDownloadStartsNothing() {
        // With no active network the service must treat the device as offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.cache.onStartCommand(new Intent("com.TelneTia.AudioCache.action.DOWNLOAD")
            .putExtra("com.TelneTia.extra.FROM_URI", base + "/song.mp3"), 0, 1);
        // host.run is not called, so the started-service queue is read as the service left it:
        // nothing was started and no item exists for the URL.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(host.cache.hasItem(base + "/song.mp3"));
    }

    @Test
    public void savedCacheLoadsInANewServiceAndAtTheAppsStart() {
        String url = base + "/song.mp3";
        send("DOWNLOAD", url);
        // The cache starts AudioCacheSaver for the save, and host.run builds and runs that intent
        // service.
        host.cache.onStartCommand(new Intent("com.TelneTia.AudioCache.action.SAVE_CACHE")
            .putExtra("com.TelneTia.extra.FILENAME", "Audio195666_cache.dat"), 0, 1);
        host.run();
        assertEquals("com.TelneTia.AudioCache.broadcast.SAVED", lastBroadcast());

        // A new service has no items of its own, so it can learn of the URL only from the saved
        // file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(new Intent("com.TelneTia.AudioCache.action.LOAD_CACHE")
            .putExtra("com.TelneTia.extra.FILENAME", "Audio195666_cache.dat"), 0, 1);
        host.run();
        assertTrue(fresh.isCached(url));
        // The loaded item keeps the same file path and comes back as DOWNLOADED rather than READY.
        assertEquals(host.cache.getFilePath(url), fresh.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getStatus(url));

        // a load of the file that is being saved waits for the save
        host.cache.onStartCommand(new Intent("com.TelneTia.AudioCache.action.SAVE_CACHE")
            .putExtra("com.TelneTia.extra.FILENAME", "Audio195666_cache.dat"), 0, 1);
        // Both calls are sent without host.run, so the save is still pending when the load
        // arrives.
        host.cache.onStartCommand(new Intent("com.TelneTia.AudioCache.action.LOAD_CACHE")
            .putExtra("com.TelneTia.extra.FILENAME", "Audio195666_cache.dat"), 0, 1);
        // Only the saver was started; the load waits in pendingLoadFile instead of starting a
        // service of its own.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals("Audio195666_cache.dat", host.cache.pendingLoadFile);

        // A new AppHost that starts the app must load the same named file into its cache service
        // without being told to.
        AppHost app = new AppHost();
        app.start();
        assertEquals("Audio195666_cache.dat", app.cache.loadedFile);
        assertTrue(app.cache.isCached(url));
    }
}
