/*
 * Robolectric tests of the playlist pipeline: the Audio195666_PlaylistManager intent service that
 * loads, expands, saves and cancels, the status it records, and the stepping and shuffling of the
 * Playlist model. Some tests start the whole app through AppHost and edit the saved JSON file
 * between launches. Others build the manager directly with intents and read its recorded status
 * and the static current playlist. One test holds the worker thread on the asset lock to cancel it
 * during expansion. Because the host is replaced on relaunch, checks after a relaunch read the new
 * host's app and services.
 */
package com.TelneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist in the app's files directory, read and written by the helpers
     * below.
     */
    private static final String FILE = "Audio195666_playlist.json";
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Builds an explicit intent to the manager, with the action name appended to the manager's
     * action prefix.
     */
    private Intent managerIntent(String action) {
        return new Intent("com.TelneTia.Audio195666.PlaylistManager.action." + action, null, host.app,
            Audio195666_PlaylistManager.class);
    }

    /**
     * Builds a playlist of size items titled T0, T1 and so on, with index 0 current.
     */
    private Playlist list(int size) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) playlist.items.add(Playlist.newItem("t" + i, "T" + i, "", "asset"));
        playlist.setCurrentIndex(0);
        return playlist;
    }

    /**
     * Reads the title of the row at the given child position.
     */
    private String row(Audio195666 activity, int index) {
        return ((TextView) activity.mRecycler.getChildAt(index).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Closes the screen, then starts the app again once the saved file holds the given text.
     */
    private Audio195666 relaunchWith(String file) {
        // The old screen is destroyed and its work run first, so any save it starts is written
        // before the file is overwritten.
        host.controller.pause().stop().destroy();
        host.run();
        writeFile(file);
        // A new AppHost gives fresh service instances for the next launch.
        host = new AppHost();
        return host.start();
    }

    @Test
    public void freshInstallExpandsAndSavesThePlaylist() {
        Audio195666 activity = host.start();
        // On a fresh install the app expands the built-in tracks and saves them, leaving the
        // status SAVED and the file on disk.
        assertEquals(PlaylistStatus.SAVED, Audio195666_PlaylistManager.readStatus(host.app));
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        assertEquals(3, activity.mRecycler.getChildCount());
        assertEquals("First Tone", row(activity, 0));
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // No refresh is running, so the refresh item has no action view.
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
    }

    @Test
    public void nextLaunchShowsTheSavedFileAndRefreshExpandsAgain() {
        host.start();
        // The saved JSON is edited so the next launch shows whether the rows came from the file or
        // from a new expansion.
        Audio195666 activity = relaunchWith(new String(readFile()).replace("First Tone", "Saved Tone"));
        assertEquals("Saved Tone", row(activity, 0));
        assertEquals(PlaylistStatus.SAVED, Audio195666_PlaylistManager.readStatus(host.app));

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While a refresh works the item carries an action view; after host.run it is cleared and
        // the rows show the expanded First Tone again.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals("First Tone", row(activity, 0));
    }

    @Test
    public void staleFileIsExpandedAgain() {
        host.start();
        // a file saved two days ago
        Audio195666 activity = relaunchWith(new String(readFile()).replace("First Tone", "Saved Tone")
            .replaceFirst("\"savedAt\":\\d+", "\"savedAt\":" + (System.currentTimeMillis() - 2 * 86400000L)));
        // savedAt is moved back two days (2 * 86400000 ms), so the launch treats the file as
        // stale, expands again and overwrites the edited title.
        assertEquals("First Tone", row(activity, 0));
        assertTrue(new String(readFile()).contains("First Tone"));
    }

    @Test
    public void shuffleStepsThroughAnOrderOfTheExpandedItems() {
        // SHUFFLE is put in the shared preferences before start, so the first launch plays in
        // shuffle mode.
        host.app.getSharedPreferences("com.TelneTia.AudioActivity", Context.MODE_PRIVATE).edit()
            .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio195666 activity = host.start();
        List<Integer> played = new ArrayList<>();
        // Each pass records the current index and then presses Next; host.run at the top of the
        // next pass delivers that press.
        for (int i = 0; i < 3; i++) {
            host.run();
            played.add(host.audio.getPlaylist().getCurrentIndex());
            activity.findViewById(R.id.next).performClick();
        }
        // The first launch starts track 0; Next goes on from there in the shuffle order.
        List<Integer> order = new java.util.ArrayList<>(host.audio.getPlaylist().shuffleOrder);
        // The shuffle order is rotated to begin at index 0 so it lines up with the played indices:
        // [2, 0, 1] has 0 at position 1 and becomes [0, 1, 2].
        java.util.Collections.rotate(order, -order.indexOf(0));
        assertEquals(order, played);
    }

    /**
     * Reads the saved file; an IOException fails the test as an AssertionError.
     */
    private byte[] readFile() {
        try {
            return java.nio.file.Files.readAllBytes(new File(host.app.getFilesDir(), FILE).toPath());
        }
        catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Overwrites the saved file with the text in the platform's default charset.
     */
    private void writeFile(String text) {
        try {
            java.nio.file.Files.write(new File(host.app.getFilesDir(), FILE).toPath(), text.getBytes());
        }
        catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void managerLoadsFreshAndRefusesStaleOrMissing() {
        // With no file written yet, LOAD records NOT_FOUND.
        Intent load = managerIntent("LOAD").putExtra("com.TelneTia.PlaylistManager.extra.FILENAME", FILE);
        Robolectric.buildIntentService(Audio195666_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio195666_PlaylistManager.readStatus(host.app));

        // A shuffled four-item list at index 2 is saved and the static playlist cleared, so the
        // following load must rebuild it from the file alone.
        Playlist shuffled = list(4);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        shuffled.setCurrentIndex(2);
        Audio195666_PlaylistManager.setCurrentPlaylist(shuffled);
        Robolectric.buildIntentService(Audio195666_PlaylistManager.class,
            managerIntent("SAVE").putExtra("com.TelneTia.PlaylistManager.extra.FILENAME", FILE)).create().handleIntent();
        Audio195666_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildIntentService(Audio195666_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.FRESH, Audio195666_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio195666_PlaylistManager.getCurrentPlaylist();
        // Items, shuffle order and current index must all come back from the file unchanged.
        assertEquals(shuffled.items, loaded.items);
        assertEquals(shuffled.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());

        // The maximum age drops to 1 ms and the main looper's clock moves 5 ms ahead, after which
        // the same file must count as STALE.
        load.putExtra("com.TelneTia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
        Robolectric.buildIntentService(Audio195666_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.STALE, Audio195666_PlaylistManager.readStatus(host.app));

        // A file that is not JSON gives ERROR_LOADING.
        writeFile("not json");
        Robolectric.buildIntentService(Audio195666_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio195666_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelStopsLoadAndExpandAndSaveNeedsAFilename() {
        Audio195666_PlaylistManager.setCurrentPlaylist(list(1));
        IntentServiceController<Audio195666_PlaylistManager> manager = Robolectric.buildIntentService(
            Audio195666_PlaylistManager.class, managerIntent("LOAD").putExtra("com.TelneTia.PlaylistManager.extra.FILENAME", FILE)).create();
        // CANCEL is sent before handleIntent runs the load, so the load ends as CANCELLED_LOADING.
        manager.get().onStartCommand(managerIntent("CANCEL"), 0, 1);
        manager.handleIntent();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio195666_PlaylistManager.readStatus(host.app));
        manager = Robolectric.buildIntentService(Audio195666_PlaylistManager.class, managerIntent("EXPAND")).create();
        // The same order of calls for EXPAND ends as CANCELLED_EXPANDING.
        manager.get().onStartCommand(managerIntent("CANCEL"), 0, 1);
        manager.handleIntent();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio195666_PlaylistManager.readStatus(host.app));
        // SAVE without a filename extra ends in ERROR_SAVING.
        Robolectric.buildIntentService(Audio195666_PlaylistManager.class, managerIntent("SAVE")).create().handleIntent();
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio195666_PlaylistManager.readStatus(host.app));

        // A cancelled Expander returns a result without a playlist, even for a one-track input.
        Playlist.Expander expander = new Playlist.Expander("a/b", "name");
        expander.cancel();
        assertNull(expander.expand(new String[] {"x"}, new String[] {"X"}, new String[] {""}, new String[] {"asset"}).getPlaylist());
    }

    @Test
    public void cancelDuringExpansionIsReportedOnce() throws InterruptedException {
        Playlist current = list(1);
        Audio195666_PlaylistManager.setCurrentPlaylist(current);
        Audio195666_PlaylistManager manager = Robolectric.buildIntentService(Audio195666_PlaylistManager.class).create().get();
        Intent expand = managerIntent("EXPAND")
            .putExtra("com.TelneTia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio195666_track_files)
            .putExtra("com.TelneTia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio195666_track_titles)
            .putExtra("com.TelneTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio195666_track_descriptions)
            .putExtra("com.TelneTia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio195666_track_types);
        // The IntentService's private mServiceLooper is read to reach the worker thread that
        // handles intents.
        Thread worker = ReflectionHelpers.<Looper>getField(manager, "mServiceLooper").getThread();
        // The worker waits at its first getStringArray while the assets are held here.
        synchronized (manager.getResources().getAssets()) {
            manager.onStartCommand(expand, 0, 1);
            for (long end = System.currentTimeMillis() + 5000; worker.getState() != Thread.State.BLOCKED
                || !Arrays.toString(worker.getStackTrace()).contains("getStringArray"); Thread.sleep(10))
                assertTrue(System.currentTimeMillis() < end);
            manager.onStartCommand(managerIntent("CANCEL"), 0, 2);
        }
        // Leaving the synchronized block frees the worker; onDestroy quits its looper and join
        // waits for it before the status is read.
        manager.onDestroy();
        worker.join(5000);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio195666_PlaylistManager.readStatus(host.app));
        List<Intent> errors = new ArrayList<>();
        // Exactly one ERROR broadcast is expected for the cancelled expansion, and it carries the
        // id of the playlist set as current.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents())
            if (sent.getAction().endsWith("broadcast.ERROR")) errors.add(sent);
        assertEquals(1, errors.size());
        assertEquals(current.id, errors.get(0).getStringExtra("com.TelneTia.PlaylistManager.extra.PLAYLIST_ID"));
    }

    @Test
    public void advanceAndPreviousFollowModes() {
        Playlist playlist = list(3);
        playlist.setCurrentIndex(2);
        // At the last of three tracks with no repeat, a finished track does not advance, while a
        // manual advance wraps to 0.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_FINISHED));
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK replays a finished track, but a manual advance still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // ALL_TRACKS wraps a finished last track to 0, and previous from 0 wraps to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle mode steps follow shuffleOrder [2, 0, 1]: from 2 the next is 0, and two steps
        // back go 0 to 2 and then wrap to 1.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        // An empty playlist has nothing to advance to.
        assertFalse(new Playlist().advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleIsAPermutationAndMatchesNeedIdAndOwner() {
        Playlist playlist = list(5);
        // Sorting the shuffle order must give exactly the indices 0 to 4, so it is a permutation.
        playlist.shuffle();
        List<Integer> sorted = new java.util.ArrayList<>(playlist.shuffleOrder);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        Playlist other = list(1);
        // Two playlists built here match although their item counts differ; giving one another
        // owner breaks the match.
        assertTrue(playlist.matches(other));
        other.owner = "someone";
        assertFalse(playlist.matches(other));
    }
}
