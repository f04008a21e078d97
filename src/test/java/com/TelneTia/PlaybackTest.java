/*
 * Robolectric tests of playback as the main screen drives it. Each test starts the app through
 * AppHost, which plays track zero on first launch, then clicks views, selects menu items or moves
 * the main looper's clock. Every action is followed by host.run, so service intents and broadcasts
 * reach the screen before the checks. MediaPlayer reports each source as TRACK_MS long, so a track
 * finishes after about two seconds of looper time. The checks read the AudioService state together
 * with the screen's texts and visibilities.
 */
package com.TelneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio195666 activity;

    @Before
    public void start() {
        host = new AppHost();
        activity = host.start();
    }

    /**
     * Reads the now-playing title shown on the screen.
     */
    private String title() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Clicks a view by id and lets the app settle, since the click takes effect through the
     * service and its broadcasts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Moves the main looper's clock ahead by ms, which runs timed posts such as progress updates
     * and blinking, then delivers whatever they started.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    @Test
    public void firstLaunchPlaysTrackZero() {
        assertTrue(host.audio.isPlaying());
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        assertEquals("First Tone", title());
        // The TRACK_MS of 2000 ms shows as 0:02.
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappedRowPlays() {
        activity.mRecycler.getChildAt(1).performClick();
        host.run();
        assertEquals("Second Tone", host.audio.getTrackName());
        assertEquals("Second Tone", title());
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        // One second is played first so the position can be checked after resuming.
        idle(1000);
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused the current time blinks, so two readings taken 500 ms apart must differ in
        // visibility.
        idle(500);
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        // The position kept through the pause is at least the 1000 ms played before it.
        assertTrue(host.audio.getPosition() >= 1000);

        // the screen is left while paused and shown again
        idle(500);
        click(R.id.pause);
        // The screen is stopped and restarted while paused; after 1000 ms and then 500 ms more of
        // play, resuming must start from at least 1500 ms.
        host.controller.pause().stop();
        host.run();
        host.controller.restart().resume();
        host.run();
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.getPosition() >= 1500);
    }

    @Test
    public void nextPrevAndStop() {
        click(R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals("Second Tone", title());
        // Starting from index 1, two presses of Prev go to 0 and then wrap to 2, the last of the
        // three tracks.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.stop);
        assertFalse(host.audio.isActive());
        // Stop makes the service inactive and clears the title.
        assertEquals("", title());
        click(R.id.play);
        assertTrue(host.audio.isActive());
        // The menu's stop item has the same effect as the stop button.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertFalse(host.audio.isActive());
    }

    @Test
    public void seekBarFollowsAndSeeks() {
        idle(1000);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MS, bar.getMax());
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        // The listener is called as a user drag would call it, with fromUser true, and the service
        // must then seek to exactly 1500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertEquals(1500, host.audio.getPosition());
    }

    @Test
    public void finishedTrackAdvancesByRepeatMode() {
        // TRACK_MS plus 100 ms lets the first track finish, and the starting mode moves on to
        // index 1.
        idle(AppHost.TRACK_MS + 100);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        // With single repeat the finished track starts again, so the index stays 1 and playback
        // goes on.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        idle(AppHost.TRACK_MS + 100);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusKeepModes() {
        // Each indicator tap changes a mode and shows a toast naming it.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        // The first repeat tap gives single-track repeat and the second gives all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu sets the check marks from the current modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

        // The screen is destroyed and a new host started, which must read back ALL_TRACKS, so the
        // repeat mode outlives the activity.
        host.controller.pause().stop().destroy();
        AppHost again = new AppHost();
        again.start();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, again.audio.getRepeatMode());
    }

    @Test
    public void broadcastsWithoutAKnownStateAreIgnored() {
        // Broadcasts with no state, an unknown state name or an unknown status must change
        // nothing: the first track and the pause button stay.
        activity.sendBroadcast(new Intent("com.TelneTia.broadcast.STATE_CHANGED"));
        activity.sendBroadcast(new Intent("com.TelneTia.broadcast.STATE_CHANGED")
            .putExtra("com.TelneTia.extra.STATE", "Rewinding"));
        activity.sendBroadcast(new Intent("com.TelneTia.Audio195666.PlaylistManager.broadcast.ERROR")
            .putExtra("com.TelneTia.PlaylistManager.extra.STATUS", "REWINDING"));
        host.run();
        assertEquals("First Tone", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shareSendsNowPlaying() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The share item starts an ACTION_SEND whose text names the current track.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to First Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void timeFormat() {
        // Minutes and seconds with leftover milliseconds dropped, so 999 gives 0:00, and minutes
        // are not folded into hours: 3660000 ms is 61:00.
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("61:00", TimeFormat.format(3660000));
    }
}
