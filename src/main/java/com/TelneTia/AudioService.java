/*
 * Owns one MediaPlayer at a time for the Playlist that a bound screen sets, and is driven by start
 * intents for play, pause, stop, previous and next. Each new track releases the old player and
 * prepares a new one asynchronously, and onPrepared starts it. On completion the playlist decides
 * the next track, and on an error playback stops. Every state change is copied into the playlist's
 * playerState and broadcast, alongside track, text, position and error broadcasts, while the
 * binder getters expose the same state.
 */
package com.TelneTia;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that the screen hands it with MediaPlayer, and tells the screen what it does
 * through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The get…Action methods hand these names out to callers.
     */
    private static final String ACTION_PLAY = "com.TelneTia.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.TelneTia.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.TelneTia.audio.action.STOP";
    private static final String ACTION_PREV = "com.TelneTia.audio.action.PREV";
    private static final String ACTION_NEXT = "com.TelneTia.audio.action.NEXT";

    /**
     * Set by the screen with each playlist that it hands over.
     */
    int currentIndex;
    private Playlist playlist;
    /**
     * A PLAY of the paused track resumes it unless the caller, after handing over the playlist,
     * asked otherwise just before.
     */
    private boolean resume = true;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release; until then position and duration read -1
     * and seekTo does nothing.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action) && playlist != null) {
            // Without TRACK_INDEX the playlist's current index is used.
            int index = intent.getIntExtra("com.TelneTia.extra.TRACK_INDEX", playlist.getCurrentIndex());
            // With no track chosen yet, Play starts from the first track in play order.
            if (index == -1 && playlist.advance(Playlist.AdvanceReason.MANUAL))
                index = playlist.getCurrentIndex();
            // The paused player is reused only for the current index: paused on track 2, PLAY for
            // 2 continues from the same spot, while PLAY for 3 prepares a new player.
            if (resume && state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
                player.start();
                setState(PlaybackState.Playing);
            }
            else {
                play(index);
            }
            // A setResume(false) lasts for one PLAY only, since resume is reset whichever branch
            // ran.
            resume = true;
        }
        else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action) && playlist != null) {
            // PREV and NEXT always build a new player, even while paused.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // The old player is released first, so an invalid index or a failed source leaves nothing
        // playing.
        release();
        if (!playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The index is stored before preparing, so that getCurrentItem and onError refer to the
        // track being loaded.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                    folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                player.setDataSource(item.url);
            }
            // Preparing and TRACK_CHANGED are sent before prepareAsync; Playing follows later from
            // onPrepared.
            setState(PlaybackState.Preparing);
            sendBroadcast(broadcast("TRACK_CHANGED"));
            sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.TelneTia.extra.NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // A source that cannot be opened or set stops playback and reports the track's title
            // in ERROR.
            fail(item);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        // Cleared before the player goes, so the position, duration and seek methods never reach a
        // released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(AudioItem item) {
        stop();
        sendBroadcast(broadcast("ERROR").putExtra("com.TelneTia.extra.ERROR_MESSAGE",
            getString(R.string.unable_to_play_track, item.title)));
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent("com.TelneTia.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        // PLAYER_TYPE is always 0 here.
        sendBroadcast(broadcast("STATE_CHANGED")
            .putExtra("com.TelneTia.extra.STATE", newState.name())
            .putExtra("com.TelneTia.extra.PLAYER_TYPE", 0));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Playback starts as soon as preparation ends, with no separate start request.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track moves on by the playlist's repeat and shuffle modes, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A new player is built for the next track, because play is called rather than the resume
        // path.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_FINISHED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion does not run
        // after it.
        fail(getCurrentItem());
        return true;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only swaps the reference: the playing player keeps going, and the new list is used from the
     * next play.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        resume = true;
    }

    void setResume(boolean resume) {
        this.resume = resume;
    }

    AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    String getTrackName() {
        AudioItem item = getCurrentItem();
        // When stopped or without a current track, the no_track string is shown instead of a
        // title.
        return item != null && isActive() ? item.title : getString(R.string.no_track);
    }

    int getPosition() {
        // Milliseconds from MediaPlayer, or -1 before the track is prepared; getDuration works the
        // same way.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // POSITION_CHANGED goes out only when the seek reached the player.
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra("com.TelneTia.extra.SEEK_POSITION", ms));
        }
    }

    boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * A track from a server rather than from the app's assets.
     */
    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // LIVE and URL both count as streaming; only ASSET does not.
        return item != null && !item.isAsset();
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode has no
        // effect.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
