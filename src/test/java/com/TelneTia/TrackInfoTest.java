/*
 * Tests the track-info item of the context menu: an asset's metadata through Robolectric's
 * metadata shadow, a live stream's listener statistics fetched from a local HTTP server, and the
 * fallbacks when either fails. Each test starts the activity with AppHost, opens the info dialog
 * for a row with item 6, runs pending work and reads the dialog's text views. Further tests cancel
 * the progress dialog mid-lookup, recreate the activity during a lookup, and call TrackInfo.parse
 * directly.
 */
package com.TelneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private Audio195666 activity;
    private HttpServer server;
    /**
     * Counts hits on 7.html across a test, so a second look at a failed URL can be shown not to
     * reach the server.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() {
        host = new AppHost();
        activity = host.start();
    }

    @After
    public void tearDown() {
        // Stops the server and frees its port; tests that started no server skip this.
        if (server != null) server.stop(0);
    }

    /**
     * A stream server on this machine whose 7.html, at its root only, answers with the given
     * status and body; the stream is at /live.
     */
    private String serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, and the returned URL carries it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private void showInfo(int row) {
        activity.onContextItemSelected(host.contextItem(row, 6));
        host.run();
    }

    private String shown(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view gives null, so a test can tell "not shown" apart from empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsMetadata() {
        // Every asset file descriptor maps to the key "asset", so the metadata added below is what
        // the retriever returns for row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        showInfo(0);
        assertEquals("First Tone", shown(R.id.title_text));
        assertEquals("Tone Maker", shown(R.id.artist_text));
        assertEquals("Tones", shown(R.id.album_text));
        assertEquals("A short tone", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsItsListeners() throws Exception {
        // Fields are read as current, online, peak, max, unique and bitrate, then the name, which
        // may hold commas. Here that gives 5 listeners, online 1, peak 9, max 100, 4 unique and
        // 128 kbps, with the name "Song, Name" appended to the title.
        activityPlaylistItem(2).url = serve(200, "<html><body>5,1,9,100,4,128,Song, Name</body></html>");
        showInfo(2);
        assertEquals("Live Radio\n\nSong, Name", shown(R.id.title_text));
        assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
            shown(R.id.shoutcast_text));
    }

    private AudioItem activityPlaylistItem(int index) {
        return ((PlaylistAdapter) activity.mRecycler.getAdapter()).playlist.getItem(index);
    }

    @Test
    public void failedStreamShowsTitleAloneAndIsNotAskedAgain() throws Exception {
        // A 404 leaves only the title. mLastUrl still records the URL, so opening the dialog again
        // sends no second request and the count stays at 1.
        String url = serve(404, "gone");
        activityPlaylistItem(2).url = url;
        showInfo(2);
        assertEquals("Live Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals(url, activity.mLastUrl);
        ShadowDialog.getLatestDialog().dismiss();
        showInfo(2);
        assertEquals(1, requests.get());
    }

    @Test
    public void missingAssetOrItemFallsBack() {
        // A missing asset keeps the playlist title and hides the artist.
        activityPlaylistItem(0).url = "missing.wav";
        showInfo(0);
        assertEquals("First Tone", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));

        // Preparing dialog 3 when no row was chosen gives the failure toast instead of a dialog.
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() {
        Runnable[] pending = new Runnable[1];
        // The override holds the background work instead of running it, so the cancel lands first.
        // Running the work afterward must still leave no task and the showing flag off.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> pending[0] = runnable);
        showInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.run();
        pending[0].run();
        host.run();
        assertNull(activity.mTrackInfoTask);
        assertFalse(activity.mShowingTrackInfo);
    }

    @Test
    public void assetLookupSurvivesRecreationBeforeThePlaylistLoads() {
        // The executor drops the work, so the lookup never finishes before recreate.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        showInfo(0);
        host.controller.recreate();
        activity = host.controller.get();
        // the device prepares the restored lookup dialog again, before the playlist file is read
        activity.showDialog(3);
        host.run();
        assertEquals("First Tone", shown(R.id.title_text));
    }

    @Test
    public void statisticsLineIsParsed() {
        // All seven fields are filled from one line. Too few fields, or a letter where a count
        // goes, throws IllegalArgumentException.
        TrackInfo info = TrackInfo.parse("12,0,30,50,7,64,A, B");
        assertEquals(12, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(30, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(7, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("A, B", info.getName());
        for (String bad : new String[] {"1,2,3", "a,1,2,3,4,5,x"}) {
            try {
                TrackInfo.parse(bad);
                throw new AssertionError(bad);
            }
            catch (IllegalArgumentException expected) {
                // not a statistics line
            }
        }
    }
}
