/*
 * Shows a track list, drives a bound AudioService for playback and a bound AudioCacheService for
 * downloaded copies, and keeps the screen in step with both through broadcasts. onCreate builds
 * the playlist from resource arrays or asks Audio195666_PlaylistManager to load a saved file; the
 * manager's broadcasts later swap in the result through PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers, and onStop undoes all of that and saves the
 * playlist. The service connection callbacks either hand the local playlist to the service or
 * adopt the service's matching one, and a fresh launch starts track 0. Shuffle and repeat modes
 * persist in the "com.TelneTia.AudioActivity" preferences, while the list scroll row and player
 * state go to the activity's own preferences.
 */
package com.TelneTia;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TelneTia.Playlist.RepeatMode;
import com.TelneTia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity itself listens for clicks on the transport and mode buttons, and for the adapter's
 * item clicks and context menus. List taps therefore arrive in onItemClick, and long-press menus
 * in onCreateContextMenu and onContextItemSelected.
 */
public class Audio195666 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener
 {
    private static boolean sEnabled = true;
    /**
     * Static, so the ads decision made by isAdsEnabled is computed once and then shared by every
     * instance of this activity in the process.
     */
    private static AndromoActivity.FeatureState sFeatureState = new AndromoActivity.FeatureState();
    /**
     * Set from the local binder in onServiceConnected. Control paths check it for null, because
     * the connection arrives some time after onStart.
     */
    private AudioService mService;
    /**
     * True only after onServiceConnected has run; cleared on disconnect and in onStop.
     */
    private boolean mServiceBound = false;
    /**
     * True from the bindService call until onStop unbinds. This keeps onStart from binding twice
     * and lets onStop unbind a binding that has not connected yet.
     */
    private boolean mBindRequested = false;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
     * the cache only while it is false.
     */
    private boolean mCacheBound;
    private AudioCacheService mCacheService;
    private AudioServiceReceiver mAudioReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    /**
     * The one cache refresh in flight, if any; refreshCache cancels it before starting another,
     * and onStop cancels and drops it.
     */
    private CacheRefreshTask mRefreshTask;
    /**
     * The metadata lookup started by onPrepareDialog for dialog 3. It is cleared when a result
     * arrives, and cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoLoader mTrackInfoTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and kept so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    private View mTrackInfoView;
    /**
     * Vertical scroll offset of the description scroller. It is saved with the instance state and
     * reapplied after layout in onPrepareDialog, so a rotation keeps the reader's place.
     */
    int mTrackInfoScrollY;
    /**
     * Text shown by the track-info dialog. Each value is written by showTrackInfo or the
     * track-info callbacks and saved and restored with the instance state; a null or empty value
     * hides that section of the dialog.
     */
    String  mTrackTitle;
    String  mTrackAlbum;
    String  mTrackArtist;
    String  mTrackYear;
    String  mTrackShoutcast;
    String  mTrackDescription;
    /**
     * Item whose details are being looked up. It is set before showDialog(3), parcelled into the
     * saved state while the lookup runs, and cleared once a result arrives or the lookup is
     * cancelled.
     */
    AudioItem  mPendingTrack;

    /**
     * Compared by isNewTrack, and restored from and saved to the instance state under the key
     * "LastBad7Html". Declared volatile, so a write on one thread is visible to reads on another.
     */
    volatile String mLastUrl;
    /**
     * The last text given to setTrackTitle. It is kept so it survives recreation, and so the
     * receivers can tell whether the title shows the no_track placeholder.
     */
    private String mStatusText;
    /**
     * Position of this class in the activity_000_classes array, or -1 until onCreate finds it;
     * ActivityLabels uses it for the fallback share text.
     */
    int mActivityIndex = -1;
    /**
     * True when Playlist.hasSaved reports a saved playlist. It gates saving the playlist in onStop
     * and reloading it in onRestart, and it is kept across recreation.
     */
    private boolean mCanExpand;

    /**
     * mFirstLoad is true only for a create without saved state. Whichever of onServiceConnected or
     * refreshList first sees both a playlist and the service starts track 0 and clears it.
     * mRetaining is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean  mFirstLoad,  mRetaining;
    /**
     * Shows the playlist through a PlaylistAdapter. Many handlers call notifyDataSetChanged on its
     * adapter after they change playlist or cache state.
     */
    protected RecyclerView mRecycler;
    private int mControlColor;
    protected LinearLayoutManager mLayoutManager;
    /**
     * The refresh action of the options menu, or null while the menu does not exist or the action
     * was removed. showProgress and hideProgress swap its action view.
     */
    private MenuItem mRefreshItem;
    /**
     * mShowProgress records a progress request made before the refresh item existed, so
     * onCreateOptionsMenu can apply it later. mNeedRefresh decides whether the refresh item is
     * kept in the menu at all.
     */
    private  boolean mShowProgress,mNeedRefresh;
    /**
     * True while the track-info dialog should be on screen. It is saved with the instance state
     * and cleared by the dialog's OK button or by cancelling it.
     */
    boolean mShowingTrackInfo;
    // Details that the track-info callbacks fill in beside the mTrack* fields; the dialog shows
    // none of them.
    String genre, comment;
    long duration;
    private Playlist mPlaylist;
    /**
     * A ringtone request waiting on a permission. The type is 1, 2 or 3 for ringtone, notification
     * or alarm, and the index is the list row. Both are -1 when nothing is pending. They are held
     * here because the settings screen and the permission callback carry no such data back.
     */
    private int mPendingType = -1,mPendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore mCacheStore;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * A single Toast reused by showToast, so a quick series of messages replaces the text on
     * screen instead of queueing separate toasts.
     */
    private Toast mToast = null;
    /**
     * Tint for the transport controls and active mode icons; the next field tints inactive mode
     * icons. applyTheme sets both during onCreate.
     */
    private int mPrimaryColor = -536870913;
    private int mSecondaryColor = -536870913;
    /**
     * Each flag gates one context-menu entry or the share action in the options menu; the context
     * item handlers check the same flag again before acting.
     */
    private boolean mShowRingtoneOption = true;
    private boolean mShowNotificationOption = true;
    private boolean mShowAlarmOption = true;
    private boolean mShowShareOption = true;
    private boolean mShowShareAction = true;

    private boolean mBlinkOn = false;
    /**
     * Created with the activity on the main thread, so Runnables posted to it from lookup
     * callbacks run on the UI thread, where dialogs can be changed.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int mRotation = -1;

    /**
     * Receives the audio service through a local binder and reconciles the activity's playlist
     * with the one the service holds.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component,IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef,
            // which works only when the service runs in this process.
            mService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mServiceBound = true;
            // Now that the service is known, the seek bar can be enabled and filled; earlier calls
            // left it disabled.
            updateSeekBar();
            // A service that is already paused when it connects makes the current-time label
            // blink, just as the Paused broadcast would.
            if (mService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty playlist that matches ours, the service's instance
            // is adopted so both sides share one object. If the service holds no items, our
            // playlist is handed to it. A non-empty service playlist that does not match is left
            // alone.
            if (mPlaylist != null && mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (mPlaylist.matches(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        mService.currentIndex = 0;
                        mService.setResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
                        // The adapter switches to the same instance, so its rows reflect the state
                        // the service changes.
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    mService.setPlaylist(mPlaylist);
                    mService.currentIndex = 0;
                    mService.setResume(false);
                }
                // On a fresh launch the first track is started once; clearing mFirstLoad keeps a
                // reconnect from restarting playback.
                if (mFirstLoad) {
                    playTrack(0);
                    mFirstLoad = false;
                }
            }

            // The icons are read from preferences, so they are right even before the playlist
            // loads.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            mServiceBound = false;
        }
    };

    /**
     * Receives the cache service and makes sure the cache file it holds is this activity's.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component,IBinder binder) {
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mCacheBound = true;

            String filename = "Audio195666_cache.dat";
            if (filename.length() > 0) {
                // A cache file the service already holds is compared by name with ours. If the
                // names differ, our name goes into pendingLoadFile before the save starts. If they
                // are the same, pendingLoadFile is cleared so no reload is queued. For example,
                // with "other.dat" loaded, saveCache("other.dat") runs and pendingLoadFile becomes
                // "Audio195666_cache.dat".
                if (mCacheService.loadedFile != null && mCacheService.loadedFile.length() != 0) {
                    if (!filename.equals(mCacheService.loadedFile)) {
                        // save the current cache first, then load this one
                        mCacheService.pendingLoadFile = filename;
                        mCacheService.saveCache(mCacheService.loadedFile);
                    }
                    else {
                        mCacheService.pendingLoadFile = "";
                    }
                }
                else {
                    // Nothing is loaded yet, so the file is read directly.
                    mCacheService.loadCache(filename);
                }
            }
            // refreshCache does nothing until a playlist also exists; refreshList calls it again
            // once one does.
            refreshCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mCacheBound = false;
            mCacheStore = null;
        }
    };


/**
 * Asks Audio195666_PlaylistManager to read the saved JSON playlist. The answer arrives later as a
 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. maxAge is
 * passed through in milliseconds; the callers here pass 0 or one day.
 */
private void loadPlaylistFile(long maxAge)
    {
    Intent intent = new Intent(
                "com.TelneTia.Audio195666.PlaylistManager.action.LOAD", null, this,
                Audio195666_PlaylistManager.class);
            intent.putExtra("com.TelneTia.PlaylistManager.extra.FILENAME", "Audio195666_playlist.json");
            intent.putExtra("com.TelneTia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            this.startService(intent);
    }

/**
 * Builds share text for an item: the title, then the non-empty artist, album and year in
 * parentheses joined by commas, then the URL if the item has one, all placed into the listening_to
 * string. Without a title only the URL is used. A null item gives listening_to with an empty
 * argument.
 */
private String nowPlayingText(AudioItem item)
    {
    String result,trackTitle;
    result = "";
    if (item != null) {
        trackTitle = item.title;
        if (trackTitle != null && trackTitle.length() > 0) {
            result = trackTitle;
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;

            boolean artistNotEmpty = trackArtist != null && trackArtist.length() > 0;
            boolean albumNotEmpty =  trackAlbum != null && trackAlbum.length() > 0;
            boolean yearNotEmpty = trackYear != null && trackYear.length() > 0;

            // A field gets a comma before it only when something already precedes it inside the
            // parentheses. For title "Song", no artist, album "LP" and year "1999", the text
            // becomes "Song (LP, 1999)".
            if (artistNotEmpty || albumNotEmpty || yearNotEmpty) {
                result += " (";
                if (artistNotEmpty) {
                    result += trackArtist;
                    if (albumNotEmpty)
                        result += ", " + trackAlbum;
                    if (yearNotEmpty)
                        result += ", " + trackYear;
                }
                else if (albumNotEmpty) {
                    result += trackAlbum;
                    if (yearNotEmpty)
                        result += ", " + trackYear;
                }
                else if (yearNotEmpty) {
                    result += trackYear;
                }
                result += ")";
            }

            // The URL follows after a single space, giving "Song (LP, 1999)", a space, then the
            // URL.
            if (item.hasUrl()) {
                if (result.length() > 0) result += " ";
                result += item.url;
            }
        }
        else {
            // Without a title the URL alone is used, or nothing when the URL is empty.
            String url = item.url;
            if (url != null && url.length() > 0) {
                result = item.url;
            }
        }
    }
    return getString(R.string.listening_to, result);
}

    /**
     * Reacts only to the user's own drags. The service seeks only while it plays this activity's
     * playlist, but the time label follows the thumb either way.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar bar,int progress,boolean fromTouch) {
            if (fromTouch && mService != null) {
                if (isPlayingCurrent())
                    mService.seekTo(progress);
                setCurrentTime(TimeFormat.format(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar) {
        }
    };

    /**
     * Shows the looked-up details of an item in dialog 2. It may be called off the main thread, so
     * the task and pending fields are cleared at once and all dialog work is posted to mHandler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {

        mTrackInfoTask = null;
        mPendingTrack = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the managed dialog
                    // is discarded and the next showDialog(3) creates it again.
                    removeDialog(3);
                    // No info, or the shared empty sentinel compared by reference, shows just the
                    // item's title and hides the stream section.
                    if (info == null || info == TrackInfo.empty()) {
                        mTrackTitle = item.title;
                        mTrackShoutcast = "";
                    }
                    else {
                        // With info, the stream name goes under the title after a blank line. The
                        // stream section lists online status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        String newLine = System.getProperty("line.separator");
                        if (info.getName().length() > 0)
                            mTrackTitle = item.title + newLine + newLine + info.getName();
                        else
                            mTrackTitle = item.title;
                        mTrackShoutcast =
                            (info.online != 0?
                             getString(R.string.metadata_status_online):
                             getString(R.string.metadata_status_offline)) +
                            newLine + getString(R.string.metadata_current_listeners,
                                              info.currentListeners, info.uniqueListeners) +
                            newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so values from an earlier track cannot
                    // show; onPrepareDialog hides sections whose text is empty.
                    mTrackArtist = "";
                    mTrackAlbum = "";
                    mTrackYear = "";
                    mTrackDescription = item.description;
                    // A new result starts the description at the top, and mShowingTrackInfo lets
                    // the dialog be restored after recreation.
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    isNewTrack(item.url);
                }
            });
        }

    }

    /**
     * Resets every dialog field to an empty string, which onPrepareDialog treats the same as null.
     */
    void clearTrackInfo() {
        mTrackTitle = mTrackArtist = mTrackAlbum = mTrackYear = "";
        mTrackShoutcast = mTrackDescription = "";
        genre = comment = "";
        duration = 0;
    }

    /**
     * Ends a metadata lookup: the description comes from the item still pending, and the lookup
     * is no longer running.
     */
    void updateTrackInfo() {
        if (mPendingTrack != null)
            mTrackDescription = mPendingTrack.description;
        mPendingTrack = null;
        mTrackInfoTask = null;
    }

    /**
     * Only the scroll offset is reset, so the next showing starts at the top of the description.
     */
    void resetTrackInfoDialog() {
        mTrackInfoScrollY = 0;
    }

    /**
     * Brings the cache entries in line with storage and playback once both the playlist and the
     * cache service are there.
     */
    private void refreshCache() {
        // Both the cache connection and refreshList call this, so whichever of the two supplies
        // the second missing piece starts the task.
        if (mPlaylist == null || mCacheService == null) return;
        // Only the newest refresh runs. cancel(true) ends the old loop at its next isCancelled
        // check, and AsyncTask then skips its onPostExecute.
        if (mRefreshTask != null) mRefreshTask.cancel(true);
        mRefreshTask = new CacheRefreshTask();
        // The task reads the playlist and services through this field, so it must be set before
        // execute.
        mRefreshTask.activity = this;
        mRefreshTask.execute();
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary tint. SEQUENTIAL and any other mode
     * reset the shuffle drawable and take the secondary tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().
                                                  getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().
                                                  getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, persists it, and
     * shows msg as a toast when it is non-empty. Switching to SHUFFLE reshuffles the local list
     * first.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        boolean shuffleCopied;

        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                mPlaylist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (mService != null) servicePlaylist = mService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                shuffleCopied = false;

                // The service list reuses the local shuffle order when it has no items or the same
                // count, so both play in one order; otherwise it shuffles on its own. With 10
                // local and 10 service items the order is copied; with 12 service items it is not.
                if (mPlaylist != null) {
                    if (mPlaylist.shuffleOrder != null) {
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                            mPlaylist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            // A new list is made, so a later reshuffle of one playlist does not
                            // change the other's order.
                            servicePlaylist.shuffleOrder = new ArrayList<>(mPlaylist.shuffleOrder);
                            shuffleCopied = true;
                        }
                    }
                }
                if (!shuffleCopied)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // The enum name is stored and read back by getShuffleMode with valueOf, which throws
        // IllegalArgumentException for a name that is no longer a constant.
        SharedPreferences prefs = getSharedPreferences("com.TelneTia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is in place before the next
                // getShuffleMode call.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary tint. ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the primary tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().
                                                 getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                    ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field. The
     * mode is then shown, persisted under REPEAT_MODE, and announced by msg when msg is non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (mService != null) mService.setRepeatMode(mode);
        if (mPlaylist != null) mPlaylist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.TelneTia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons call the same listener, which tells them
     * apart by its which argument. Back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(
        String msg,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
        {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();

        }

    /**
     * True when the service holds a playlist that matches this one, whether or not it is playing.
     * Most transport actions go to the service only in this case.
     */
    private boolean isPlayingCurrent() {
        return mService != null && mPlaylist != null &&
            mPlaylist.matches(mService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the result is true;
     * from API 23 on, the system reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M?
            Settings.System.canWrite(this): true;
    }

    /**
     * Shows exactly one of play and pause: pause only when playerActive is true and the service
     * plays this playlist, play otherwise. Both views are looked up once and cached.
     */
    private void updatePlayControls(boolean playerActive) {
        boolean isPlaying = false;

        if (playerActive) isPlaying = isPlayingCurrent();

        if (mPlayButton == null)
            mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null) {
            if (isPlaying)
                mPlayButton.setVisibility(View.GONE);
            else
                mPlayButton.setVisibility(View.VISIBLE);
        }

        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null) {
            if (isPlaying)
                mPauseButton.setVisibility(View.VISIBLE);
            else
                mPauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the cache service is bound and a file exists at the path it maps this URL to; a
     * null or empty URL is never counted as cached.
     */
    private boolean isCachedFile(String url) {
        return mCacheService != null && url != null && url.length() > 0 &&
            new File(mCacheService.getFilePath(url)).exists();
    }

    /**
     * A null URL never counts as new; any other URL that differs from mLastUrl does.
     */
    private boolean isNewTrack(String url) {
        return url != null && !url.equals(mLastUrl);
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands one list item to SetRingtoneService as the ringtone, notification or alarm sound given
     * by a RingtoneManager type. It needs mounted external storage, refuses live streams, and
     * refuses a ringtone without telephony, reporting each refusal with a long toast.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (mPlaylist != null) {
                // An index outside the playlist leaves item null and ends in the
                // could-not-get-item toast.
                if (mPlaylist.isValidIndex(position))
                    item = mPlaylist.getItem(position);
                if (item != null) {
                    String toast;
                    Intent intent;
                    if (item.source.isLive()) {
                        String soundName = getSoundName(type);
                        toast = getString(R.string.unable_to_set_live_stream, soundName);
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        toast = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the type travel in the intent. The
                        // service's reply comes as RINGTONE_SET or ERROR, the actions onStart
                        // registers SetRingtoneReceiver for.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TelneTia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TelneTia.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("com.TelneTia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundName = getSoundName(type);
            String toast = getString(R.string.unable_to_set_no_external_storage, soundName);
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; unlike the title view and seek bar, onStop does not
     * clear it.
     */
    private void setCurrentTime(String text) {
        if (mCurrentTimeView == null)
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        if (mCurrentTimeView != null)
            mCurrentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (mTotalTimeView == null)
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        if (mTotalTimeView != null)
            mTotalTimeView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException;
     * every caller here passes one of the three.
     */
    private String getSoundName(int type) {
        int resId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Records the text in mStatusText before showing it, so it is saved with the instance state
     * even when the view is missing. playTrack and onStop null mTitleView, which lets
     * updateSeekBar set the title from the service again.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;
        if (mTitleView == null)
            mTitleView = (TextView) findViewById(R.id.track_title);
        if (mTitleView != null)
            mTitleView.setText(title);
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings page for this
     * package. The page returns under request code 50, and onActivityResult resumes the request if
     * the permission was given.
     */
    private void requestWriteSettings(final int type, final int index) {
        mPendingType = type;
        mPendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog,int which) {
                                    switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.TelneTia"));
                                        startActivityForResult(intent, 50);
                                        break;
                                    default:
                                        // Cancel, or any button other than OK, drops the pending
                                        // request.
                                        mPendingType = -1;
                                        mPendingIndex = -1;
                                        break;
                                    }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dialog) {
                                  mPendingType = -1;
                                  mPendingIndex = -1;
                              }
                          });
    }

    /**
     * Sets one of three sounds for a list row once storage write access is held. The type, 1, 2 or
     * 3, doubles as the permission request code, so onRequestPermissionsResult knows which sound
     * to set; it reads the row from mPendingIndex.
     */
    private void requestRingtonePermission(final int type, final int index) {
        mPendingType = type;
        mPendingIndex = index;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request goes through a confirm dialog
            // first; otherwise it is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog,int which) {
                                          switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              ActivityCompat.requestPermissions(
                                                  Audio195666.this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  mPendingType);
                                              break;
                                          default:
                                              mPendingType = -1;
                                              mPendingIndex = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dialog) {
                                          mPendingType = -1;
                                          mPendingIndex = -1;
                                      }
                                });
            else
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
        else {
            // request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // The sound was set without a permission prompt, so the pending pair is cleared here.
            mPendingType = -1;
            mPendingIndex = -1;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (mToast == null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (mToast != null) {
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    /**
     * Sets the primary and secondary tints and applies them to the controls. A primaryColor of -1
     * takes the toolbar theme's primary color; if that theme attribute is missing, the previous
     * mPrimaryColor stays. The secondary tint is the themed accent color, or the primary when no
     * toolbar theme resolves.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int actionBarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (actionBarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, actionBarTheme);
                mPrimaryColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        }
        else {
            mPrimaryColor = primaryColor;
        }

        mSecondaryColor = mPrimaryColor;
        int actionBarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (actionBarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, actionBarTheme);
            mSecondaryColor = ThemeUtils.getAccentColor(themedContext, mPrimaryColor);
        }

        // Transport buttons and the title and time text take the primary tint. The shuffle and
        // repeat indicators take the secondary tint, which updateShuffleIcon and updateRepeatIcon
        // later switch per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
             imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(mPrimaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(mPrimaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(mPrimaryColor);
    }

    private void goToCurrentTrack() {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }

    /**
     * A primaryColor of -1 leaves the control bar background as it is. The text color goes to
     * applyTheme, where -1 again means the theme's color.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            mControlColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(mControlColor);
        }
        applyTheme(textColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts playback at list row first. It marks the row current in the local playlist, hands the
     * playlist to the service, and sends the play action with TRACK_INDEX. Nothing is sent unless
     * the adapter's playlist has an item at that row and the service is connected.
     */
    private void playTrack(int first) {
        if (mPlaylist != null)
            mPlaylist.setCurrentIndex(first);

        // mRecycler must already exist; onCreate sets it before any caller here can run.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) mRecycler.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null && playlistAdapter.playlist != null)
            item = playlistAdapter.playlist.getItem(first);
        if (item != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.currentIndex = 0;
            mService.setResume(false);

            Intent intent = new Intent(mService.getPlayAction(),
                                       null, this, mService.getClass());
            intent.putExtra("com.TelneTia.extra.TRACK_INDEX", first);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the service's
            // track name.
            mTitleView = null;

            // If the connection callback has not run yet, the service is also bound with this same
            // intent, and onServiceConnected then updates the seek bar.
            if (!mServiceBound) {
                mBindRequested = true;
                bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

/**
 * Rebuilds the playlist from the resource arrays through the playlist manager. An empty playlist
 * with this id, owner and the stored modes becomes the manager's current playlist, and the EXPAND
 * intent carries the four array resource ids. The result arrives as PLAYLIST_EXPANDED, which hides
 * the progress started here.
 */
private void expandPlaylist() {
        Intent listIntent = new Intent("com.TelneTia.Audio195666.PlaylistManager.action.EXPAND",
                                       null, getApplicationContext(), Audio195666_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio195666/playlist_668784_620729_195666";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Playlist list = builder.build();
        Audio195666_PlaylistManager.setCurrentPlaylist(list);

        listIntent.putExtra("com.TelneTia.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio195666_track_files);
        listIntent.putExtra("com.TelneTia.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio195666_track_titles);
        listIntent.putExtra("com.TelneTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio195666_track_descriptions);
        listIntent.putExtra("com.TelneTia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio195666_track_types);
        listIntent.putExtra("com.TelneTia.PlaylistManager.extra.FILENAME", "Audio195666_playlist.json");
        listIntent.putExtra("com.TelneTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(listIntent);
        showProgress();
    }

    /**
     * Points the list at mPlaylist, creating the adapter on first use. It then starts a cache
     * refresh, restores the saved scroll row and, on a fresh launch with the service connected,
     * may start playback.
     */
    private void refreshList()
        {
        if (mRecycler == null) return;
        if (mRecycler.getAdapter() == null)
            {
            mRecycler.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist));
        }
        else
            {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(mPlaylist);
        }
        refreshCache();

        // The row that savePreferences stored under listIndex, or 0 when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
            {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null)
                mLayoutManager.scrollToPosition(listIndex);
        }
        // Needs both the playlist and the service; if the service connects later,
        // onServiceConnected does the first-load start instead.
        if (mFirstLoad && mPlaylist != null && mService != null)
            {
            boolean matches = mPlaylist.matches(mService.getPlaylist());
            // Read as !isActive() || isPreparing() || (isPaused() && !matches). An idle service
            // starts track 0; one that is already playing, or paused on this same list, is not
            // restarted.
            if (!mService.isActive() || mService.isPreparing() || mService.isPaused() && !matches) {
                playTrack(0);
            }
            mFirstLoad = false;
        }
    }
    /**
     * Preferences decide the mode, defaulting to OFF when nothing was stored. Because valueOf
     * never returns null, the playlist, service and OFF fallbacks are reached only when
     * getSharedPreferences returns null. An unknown stored name throws IllegalArgumentException.
     */
    private RepeatMode getRepeatMode()
        {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.TelneTia.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }
        if (repeatMode == null)
            {
            if (mPlaylist != null)
                {
                repeatMode = mPlaylist.repeatMode;
            }
            else if (mService != null)
                {
                repeatMode = mService.getRepeatMode();
            }
            else
                {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
        {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.TelneTia.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null)
            {
            if (mPlaylist != null)
                {
                shuffleMode = mPlaylist.shuffleMode;
            }
            else if (mService != null)
                {
                shuffleMode = mService.getShuffleMode();
            }
            else
                {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Both icons follow the stored modes, not the playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

        /**
         * Saves the first fully visible row, or 0 when no row is fully visible (-1). With a
         * playlist it also saves the player state name and current index.
         */
        private void savePreferences() {
        int firstCompletelyVisible = 0;
        if (mLayoutManager != null)
            {
            firstCompletelyVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == -1)
                firstCompletelyVisible = 0;
            // These values go to the activity's own preferences file, separate from the
            // "com.TelneTia.AudioActivity" file that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    if (mPlaylist != null)
                        {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Cancels the pending blink and leaves the time label visible; it does nothing while the time
     * view has not been looked up.
     */
    private void stopBlinking() {
        if (mBlinker != null && mCurrentTimeView != null) {
            mBlinker.handler.removeCallbacks(mBlinker.task);
            mBlinker.running = false;
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second call from posting a second task; the first toggle happens
     * one interval later.
     */
    private void startBlinking() {
        if (mBlinker != null) {
            if (!mBlinker.running) {
                mBlinker.handler.postDelayed(mBlinker.task, mBlinker.interval);
                mBlinker.running = true;
            }
        }
    }

    /**
     * Puts the seek bar and time label back to zero, as on a stop.
     */
    private void resetSeekBar() {
        if (mSeekBar == null)
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null)
            mSeekBar.setProgress(0);
        setCurrentTime("0:00");
    }

/**
 * If the refresh item exists, its action view becomes an indeterminate spinner. Otherwise the
 * request is remembered in mShowProgress and applied in onCreateOptionsMenu.
 */
private void showProgress()
    {
    if (mRefreshItem != null)
        {
            MenuItemCompat.setActionView(mRefreshItem, R.layout.actionbar_indeterminate_progress);
            mShowProgress = false;
        }
    else
        mShowProgress= true;
    }

    /**
     * Clears the spinner and also any deferred request.
     */
    private void hideProgress()
    {
        if (mRefreshItem != null)
             MenuItemCompat.setActionView(mRefreshItem, null);
        mShowProgress = false;
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service holds this
     * playlist. The maximum is the service's duration, and a position or duration of -1 shows
     * 0:00. While the service plays, a poll is posted one second later. The seek listener is
     * attached only here.
     */
    private void updateSeekBar() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mService != null && isPlayingCurrent()) {
                mSeekBar.setEnabled(true);
                if (mService.isActive()) {
                    mSeekBar.setMax(mService.getDuration());

                    // The title comes from the service only while mTitleView is unset, as it is at
                    // first and after playTrack or onStop.
                    if (mTitleView == null)
                        setTrackTitle(mService.getTrackName());

                    int seekPosition = mService.getPosition();
                    if (seekPosition != -1) {
                        mSeekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                    else {
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int trackDuration = mService.getDuration();
                    if (trackDuration != -1)
                        setTotalTime(TimeFormat.format(trackDuration));
                    else
                        setTotalTime("0:00");

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(mSeekUpdater, 1000L);
                    }
                }
                else {
                    mSeekBar.setProgress(0);
                }
                mSeekBar.setOnSeekBarChangeListener(mSeekListener);
                // The play and pause buttons follow whether the service is actually playing.
                updatePlayControls(mService.isPlaying());
            }
            else {
                mSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service once a second for its position while it plays. It reposts itself only
     * while isPlaying holds, so pausing ends the chain and a later updateSeekBar starts a new one.
     */
    private Runnable mSeekUpdater = new Runnable() {
    @Override
    public final void run() {
        if (mService != null && mSeekBar != null) {
            int seekPosition = mService.getPosition();
            if (seekPosition != -1) {
                mSeekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormat.format(seekPosition));
            }
            else {
                mSeekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            if (mService.isPlaying())
                mSeekBar.postDelayed(mSeekUpdater, 1000L);
        }
    }
};

/**
 * The playlist is not put in the intent; it is passed through setCurrentPlaylist, which runs
 * before the SAVE intent is sent. The outcome is broadcast as PLAYLIST_SAVED or ERROR.
 */
private void savePlaylistFile()
    {
    Intent intent = new Intent(this, Audio195666_PlaylistManager.class);
    intent.setAction("com.TelneTia.Audio195666.PlaylistManager.action.SAVE");
    intent.putExtra("com.TelneTia.PlaylistManager.extra.FILENAME", "Audio195666_playlist.json");
    Audio195666_PlaylistManager.setCurrentPlaylist(mPlaylist);
    startService(intent);
    }

/**
 * Each run flips the current-time label between visible and invisible, giving the blink shown
 * while paused. startBlinking and stopBlinking post and cancel the task through the Blinker.
 */
private Blinker mBlinker = new Blinker(new Runnable()
    {
    @Override
    public final void run() {
        if (mCurrentTimeView != null)
            {
            if (mBlinkOn)
                {
                mCurrentTimeView.setVisibility(View.VISIBLE);
                }
            else {
                mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
            mBlinkOn = !mBlinkOn;
            }
        }
});

    // Keeps the service's current track selected when a new copy of the playlist arrives.
    private void syncWithServicePlaylist(Playlist playlist) {
        // Does nothing without a service or a playlist. When the service also has a playlist, the
        // new list is first aligned with it.
        if (mService != null && playlist != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                Playlist current = mPlaylist;
                boolean same;
                // The lists count as the same when mPlaylist is the service's instance or every
                // listed field is equal. In that case no index search is needed and only the
                // player state is copied.
                if (current == servicePlaylist) {
                    same = true;
                }
                else if (current instanceof Playlist) {
                    same = Compare.equal(servicePlaylist.id, current.id)
                        && Compare.equal(servicePlaylist.name, current.name)
                        && Compare.equal(servicePlaylist.owner, current.owner)
                        && Compare.equal(servicePlaylist.folder, current.folder)
                        && Compare.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                        && Compare.equal(servicePlaylist.expandMode, current.expandMode)
                        && Compare.equal(servicePlaylist.repeatMode, current.repeatMode)
                        && Compare.equal(servicePlaylist.source, current.source)
                        && Compare.equal(servicePlaylist.items, current.items)
                        && Compare.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                }
                else {
                    same = false;
                }
                if (!same) {
                    // A different playlist that does not match is never handed over: the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.matches(playlist))
                        return;
                    // The service playlist's own index is trusted only while its item is still the
                    // service's current item; otherwise the current item is searched for in the
                    // new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), mService.getCurrentItem())) {
                        AudioItem item = mService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (playlist.items != null) {
                                // First an exact equals match is tried, then a case-insensitive
                                // URL match. For example, a current item at "A.MP3" with no equal
                                // item finds the row whose url is "a.mp3".
                                for (int ix = 0, n = playlist.items.size(); ix < n; ix++) {
                                    if (item.equals(playlist.items.get(ix))) {
                                        index = ix;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = item.url;
                                if (playlist.items != null && url != null) {
                                    for (int ix = 0, n = playlist.items.size(); ix < n; ix++) {
                                        if (url.equalsIgnoreCase(playlist.items.get(ix).url)) {
                                            index = ix;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A track that was not found leaves the index at -1, which isValidIndex
                    // rejects, so the new playlist keeps its own current index.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // Copies the service's playback state, so the list shows playing or paused rows
                // correctly.
                playlist.playerState = mService.getState();
            }
            // The new list replaces the service's playlist and currentIndex is reset to 0, as in
            // every other hand-over here.
            mService.setPlaylist(playlist);
            mService.currentIndex = 0;
        }
    }

/**
 * Undoes what onStart set up. The playlist file is saved first if it is file-backed and no save is
 * already running, and the cache refresh is cancelled, before the bindings and receivers are
 * released.
 */
@Override
protected void onStop() {
    super.onStop();

    if (mCanExpand && !Audio195666_PlaylistManager.isSaving(this)) {
        savePlaylistFile();
    }

    if (mRefreshTask != null) {
        mRefreshTask.cancel(true);
        mRefreshTask = null;
    }

    // Undoes the bind from onStart, also one that has not connected yet. mBindRequested is
    // cleared too, so the next onStart binds again.
    if (mServiceBound || mBindRequested) {
        unbindService(mServiceConnection);
        mServiceBound = false;
        mBindRequested = false;
    }
    if (mCacheBound) {
        unbindService(mCacheConnection);
        mCacheBound = false;
    }
    if (mAudioReceiver != null) {
        unregisterReceiver(mAudioReceiver);
        mAudioReceiver = null;
    }

    if (mRingtoneReceiver != null) {
        unregisterReceiver(mRingtoneReceiver);
        mRingtoneReceiver = null;
    }

    if (mPlaylistReceiver != null) {
        unregisterReceiver(mPlaylistReceiver);
        mPlaylistReceiver = null;
    }

    // Dropping the title and seek bar caches makes the next updateSeekBar look them up again and
    // refresh the title from the service.
    mTitleView = null;
    mSeekBar = null;
    // hideProgress also drops a deferred spinner request.
    hideProgress();

}

/**
 * Binds the audio and cache services and registers the three receivers. Each step is guarded, so a
 * repeated onStart without an onStop does not add a second one.
 */
@Override
protected void onStart()
    {
    super.onStart();
    mPlayerType = PodcastPreferences.getPlayerType(this);

    if (!mServiceBound && !mBindRequested)
        {
        mBindRequested = true;
        // The START action and PLAYER_TYPE 0 go with the bind; the service object arrives later in
        // mServiceConnection.
        Intent intent = new Intent("com.TelneTia.audio.action.START",
                                   null, this, AudioService.class);
        intent.putExtra("com.TelneTia.extra.PLAYER_TYPE", 0);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }
    if (!mCacheBound)
        bindService(new Intent("com.TelneTia.AudioCache.action.START", null, this, AudioCacheService.class),
                    mCacheConnection, BIND_AUTO_CREATE);

    if (mAudioReceiver == null)
        {
        // Playback broadcasts for AudioServiceReceiver. TRACK_CHANGED is in the filter, but the
        // receiver takes no action on it.
        IntentFilter filter = new IntentFilter("com.TelneTia.broadcast.STATE_CHANGED");
        filter.addAction("com.TelneTia.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.TelneTia.broadcast.POSITION_CHANGED");
        filter.addAction("com.TelneTia.broadcast.TRACK_CHANGED");
        filter.addAction("com.TelneTia.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mAudioReceiver = new AudioServiceReceiver();
        if (mAudioReceiver != null) registerReceiver(mAudioReceiver, filter);
    }

    if (mRingtoneReceiver == null)
    {
        IntentFilter filter = new IntentFilter("com.TelneTia.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.TelneTia.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mRingtoneReceiver = new SetRingtoneReceiver();
        if (mRingtoneReceiver != null) registerReceiver(mRingtoneReceiver, filter);
    }

    if (mPlaylistReceiver == null)
        {
        IntentFilter filter = new IntentFilter("com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.TelneTia.Audio195666.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mPlaylistReceiver = new PlaylistManagerReceiver();
        if (mPlaylistReceiver != null)
            registerReceiver(mPlaylistReceiver, filter);
    }
    // Before the service connects this leaves the seek bar disabled; onServiceConnected calls it
    // again.
    updateSeekBar();
    }

    /**
     * Computed once per process. The first operand, !"none".equals("none"), is false, so ads are
     * enabled exactly when AdHelper.getConfig returns a configuration.
     */
    @Override
    protected final boolean isAdsEnabled()
        {
        if (!sFeatureState.resolved)
            {
            sFeatureState.enabled = !"none".equals("none") ||
                AdHelper.getConfig(this) != null;
            sFeatureState.resolved = true;
        }
        return sFeatureState.enabled;
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current row,
     * or row 0 without a playlist. Pause and stop go to the service. Prev and next go to the
     * service only when it plays this list; otherwise they just move the local cursor and redraw
     * the list.
     */
    @Override
    public void onClick(View view)
        {
        if (view != null)
            {
            int id = view.getId();
            if (id == R.id.play)
                {
                if (mService != null)
                    {
                    mService.setPlaylist(mPlaylist);
                    mService.currentIndex = 0;
                    Intent intent = new Intent(mService.getPlayAction(),
                                               null, this, mService.getClass());
                    intent.putExtra("com.TelneTia.extra.TRACK_INDEX",
                                    mPlaylist != null? mPlaylist.getCurrentIndex():0);
                    intent.putExtra("com.TelneTia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                }
            else if (id == R.id.pause)
                {
                if (mService != null)
                    {
                    startService(new Intent(mService.getPauseAction(),
                                            null, this, mService.getClass()));
                }
            }
            else if (id == R.id.stop)
                {
                if (mService != null)
                    {
                    startService(new Intent(mService.getStopAction(),
                                            null, this, mService.getClass()));
                }
            }
            else if (id == R.id.prev)
                {
                if (isPlayingCurrent())
                    {
                    startService(new Intent(mService.getPrevAction(),
                                            null, this, mService.getClass()));
                }
                else if (mPlaylist != null)
                    {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecycler.getAdapter();
                    if (adapter != null)  adapter.notifyDataSetChanged();
                }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
                {
                if (isPlayingCurrent())
                    {
                    startService(new Intent(mService.getNextAction(),
                                            null, this, mService.getClass()));
                }
                else if (mPlaylist != null)
                    {
                    mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecycler.getAdapter();
                    if (adapter != null)  adapter.notifyDataSetChanged();
                }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
                {
                // The current mode is read from preferences, so the toggle follows the stored
                // value rather than the playlist's field.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
                {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

@Override
public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
        playTrack(position);
    }
}

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent intent)
        {
        // Code 50 is the write-settings page opened by requestWriteSettings. With the permission
        // now given, the pending ringtone request continues and may still ask for storage access;
        // without it, the request is dropped.
        if (requestCode == 50)
            {
            if (canWriteSettings())
                {
                if (mPendingType != -1 && mPendingIndex != -1)
                    requestRingtonePermission(mPendingType, mPendingIndex);
            }
            else {
                mPendingType = -1;
                mPendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        switch (item.getItemId())
            {
            // Share text comes from the service when it is active: its track name unless that is
            // the no_track placeholder, then the current item's URL. Otherwise it comes from the
            // playlist's current item, and if that leaves it empty, from this activity's label.
            case R.id.share:
                {
                String msg = "";
                Intent intent;

                if (mService != null && mService.isActive())
                    {
                    String trackName = mService.getTrackName();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track)))
                        {
                        msg = getString(R.string.listening_to, trackName);
                    }
                    AudioItem current = mService.getCurrentItem();
                    if (current != null && current.hasUrl())
                        {
                        if (msg.length() > 0) msg += " ";
                        msg += current.url;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
                    {
                    msg = nowPlayingText(mPlaylist.getCurrentItem());
                    }

                if (msg.length() == 0)
                    {
                    msg = getString(R.string.listening_to, ActivityLabels.getLabel(this, mActivityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                return true;
            }
            case R.id.stop:
            {
                if (mService != null)
                    startService(new Intent(mService.getStopAction(),
                                            null, this, mService.getClass()));
                return true;
            }
            // The scroll row is saved first, so refreshList can restore it after the expansion
            // arrives.
            case R.id.refresh:
                {
                savePreferences();
                expandPlaylist();
                return true;
                }
            // The shuffle and repeat entries change the mode without a toast. The shuffle entries,
            // and the repeat entries when there is no playlist, fall through to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
                }
            case R.id.shuffle_mode_off:
                {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
                }
            case R.id.repeat_mode_off:
                {
                if (mPlaylist != null)
                    {
                    setRepeatMode(RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single:
                {
                if (mPlaylist != null)
                    {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_all:
                {
                if (mPlaylist != null)
                    {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
                }
            case R.id.goto_current_track:
            {
                goToCurrentTrack();
                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The scroll row and player state are saved on every pause.
        super.onPause();
        savePreferences();
        mRetaining = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the pending item and the service reference; the
        // binding itself was released in onStop.
        super.onDestroy();
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mPendingTrack = null;
        mService = null;
    }

    /**
     * Builds the two managed dialogs: 2 shows track info, and 3 is the spinner while that info is
     * fetched. Their content is filled, and the lookup started, in onPrepareDialog, which runs on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2: {
            // The content view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            mTrackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.
                setView(mTrackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // reopen the dialog.
                            mShowingTrackInfo = false;
                        }
                    }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            mShowingTrackInfo = false;
                        }
                    }).
                create();
            break;
        }
        case 3: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the spinner stops the lookup and removes the dialog; when no lookup is
            // running, cancelling only dismisses it.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                             @Override
                                             public final void onCancel(DialogInterface dialogInterface) {
                                                 if (mTrackInfoTask != null) {
                                                     mTrackInfoTask.cancel(true);
                                                     mTrackInfoTask = null;
                                                     mPendingTrack = null;
                                                     removeDialog(3);
                                                 }
                                             }
                                         });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For dialog 2, fills each section from the mTrack* fields and hides a section's heading,
     * divider and text when its value is empty. For dialog 3, starts the lookup for mPendingTrack
     * each time the spinner is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView valueView;
                View headerView, lineView;

                valueView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (valueView != null) {
                    if (mTrackTitle != null && mTrackTitle.length() > 0) {
                        valueView.setText(mTrackTitle);
                    }
                    else {
                        // An empty title shows a placeholder instead of being hidden.
                        valueView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headerView = mTrackInfoView.findViewById(R.id.artist_heading);
                lineView = mTrackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackArtist != null && mTrackArtist.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(mTrackArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headerView = mTrackInfoView.findViewById(R.id.album_heading);
                lineView = mTrackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackAlbum != null && mTrackAlbum.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(mTrackAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headerView = mTrackInfoView.findViewById(R.id.year_heading);
                lineView = mTrackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackYear != null && mTrackYear.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(mTrackYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headerView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackShoutcast != null && mTrackShoutcast.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(mTrackShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null)lineView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headerView = mTrackInfoView.findViewById(R.id.description_heading);
                lineView = mTrackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackDescription != null && mTrackDescription.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(mTrackDescription);
                        valueView.setVisibility(View.VISIBLE);

                        final ScrollView scroller =
                            (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted, so it runs after the view has been laid out
                            // with the new text.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, mTrackInfoScrollY);
                                }});
                        }
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            AudioItem item = mPendingTrack;
            if (item != null) {
                // For live streams, a URL that isNewTrack accepts is fetched by TrackInfoLoader;
                // any other URL shows the dialog at once with empty info.
                if (item.source.isLive()) {
                    if (isNewTrack(item.url)) {
                        mPendingTrack = item;
                        TrackInfoCallback callback =
                            new TrackInfoCallback(this, item);
                        TrackInfoLoader task = new TrackInfoLoader(callback);
                        mTrackInfoTask = task;
                        task.execute(new String[] {item.url});
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    mPendingTrack = item;
                    AssetInfoCallback callback =
                        new AssetInfoCallback(this, item);

                    // For other items, packaged assets are read through a file descriptor and the
                    // rest from their URL; both tasks report to an AssetInfoCallback.
                    if (item.isAsset()) {
                        AssetTrackTask task = new AssetTrackTask(callback);
                        mTrackInfoTask = task;
                        try {
                            String filename = item.url;
                            // A playlist folder prefixes the asset path: with folder "music" and
                            // url "a.mp3", the asset opened is "music/a.mp3".
                            String dir = mPlaylist != null ? mPlaylist.folder : null;
                            if (dir != null && !"".equals(dir))
                                filename = dir + "/" + filename;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mPendingTrack = null;
                            if (mHandler != null) {
                                mHandler.post(new InfoFailedRunnable(this, item));
                            }
                        }
                    }
                    else {
                        UrlTrackTask task = new UrlTrackTask(callback);
                        mTrackInfoTask = task;
                        task.execute(new String[] {item.url});
                    }
                }
            }
            else {
                // With no pending item, NoItemRunnable is posted.
                if (mHandler != null) {
                    mHandler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL?
                    R.id.shuffle_mode_off:
                    R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch(requestCode) {
        // Codes 1, 2 and 3 come from requestRingtonePermission and name the sound; on a grant, the
        // row kept in mPendingIndex is set. Other codes go to super, and the pending pair is
        // cleared in every case.
        case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(mPendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(mPendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(mPendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
       default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        mPendingType = -1;
        mPendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a playlist backed by a saved file is reloaded. EXPANDED expands again, and SAVED
        // reloads the file with a maximum age of one day.
        if (mCanExpand) {
            AppInitializer.resume();
            PlaylistStatus status = Audio195666_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
        {
        super.onResume();
        }

    /**
     * Sets up the controls and list and restores dialog and progress state. It then gets the
     * playlist in one of three ways: wait for a load already running in the playlist manager, load
     * the saved file, or build the list from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        ViewStub stub;
        ImageButton button;
        int i;
        String[] classes;
        String prefix;
        boolean gettingTrackInfo;
        Playlist.Builder builder;
        Resources r;
        Display display;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio195666_activity_title);
        }

        // The music_controls stub is replaced by the control bar layout; if inflation yields
        // nothing, the stub is hidden.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
            {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each control button sends its clicks to onClick.
        if (mPlayButton == null)
            mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null)
            mPlayButton.setOnClickListener(this);

        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null)
            mPauseButton.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        mRecycler = (RecyclerView) findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(mLayoutManager);

        // Finds this class in activity_000_classes by comparing "<package>.<entry>" with its full
        // name; the index stays -1 when no entry matches.
        if (mActivityIndex == -1)
            {
            classes = getResources().getStringArray(R.array.activity_000_classes);
            prefix = getPackageName() + ".";
            for (i = 0; i < classes.length; i++)
                {
                if (getClass().getName().equals(prefix + classes[i]))
                    {
                    mActivityIndex = i;
                    break;
                    }
                }
            }

            if (savedInstanceState != null)
            {
            // Saved state restores the dialog fields. gettingTrackInfo is true when a lookup was
            // pending or the info dialog was open.
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            mLastUrl = savedInstanceState.getString("LastBad7Html");

            mPendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = mPendingTrack != null || mShowingTrackInfo;
            mTrackTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackYear = savedInstanceState.getString("TrackInfoYear");
            mTrackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) setTrackTitle(mStatusText);
            mShowProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            mCanExpand = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
            else {
            gettingTrackInfo = false;
            }

            // The first-load autoplay applies only to a fresh launch, not to a recreation.
            mFirstLoad = savedInstanceState == null;

        // A load or expansion already in progress is not started again, because its broadcast will
        // deliver the playlist. Flags are recomputed only on a fresh launch, and the spinner is
        // shown if the manager is expanding.
        if (Audio195666_PlaylistManager.isLoading(this))
            {
            if (savedInstanceState == null)
                {
                mCanExpand = Playlist.hasSaved(this);
                mNeedRefresh = mCanExpand;
            }
            if (Audio195666_PlaylistManager.isExpanding(this))
                {
                showProgress();
            }
        }
        else {
            // A saved playlist is loaded and arrives through PLAYLIST_LOADED. Without one, the
            // playlist is built from the resource arrays here and shown at once.
            mCanExpand = Playlist.hasSaved(this);
            if (mCanExpand)
                {
                mNeedRefresh = true;
                long maxAge;

                // With a track-info dialog to restore, the file is loaded with a maximum age of 0.
                // Otherwise it is one day.
                if (mShowingTrackInfo || gettingTrackInfo)
                    {
                    maxAge = 0L;
                }
                else
                    {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistFile(maxAge);
            }
            else
                {
                builder = new Playlist.Builder(this);
                builder.id = "Audio195666/playlist_668784_620729_195666";
                builder.source = Playlist.Builder.Source.RESOURCES;
                r = getResources();
                builder.setTracks(r.getStringArray(R.array.Audio195666_track_files),
                                   r.getStringArray(R.array.Audio195666_track_titles),
                                   r.getStringArray(R.array.Audio195666_track_descriptions),
                                   r.getStringArray(R.array.Audio195666_track_types));
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.owner = getClass().getName();
                mPlaylist = builder.build();
                refreshList();
            }
        }

        // While this screen is shown, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AppInitializer.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            {
            mRotation = display.getRotation();
        }
        applyTheme(-1);

}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // mRetaining is set here and cleared in onPause.
        mRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

/**
 * Share becomes an always-visible action, or is removed when mShowShareAction is false. The
 * refresh item is kept only when mNeedRefresh is set, and a spinner requested earlier is applied
 * to it now.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
    {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (mShowShareAction)
        {
        MenuItem item = menu.findItem(R.id.share);
        if (item != null)
            {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }
    }
    else
        {
        menu.removeItem(R.id.share);
    }

    if (mNeedRefresh)
        {
        mRefreshItem = menu.findItem(R.id.refresh);
        if (mShowProgress) showProgress();
    }
    else
        {
        mRefreshItem = null;
        menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
    }

/**
 * Saves the dialog, lookup and progress state that onCreate restores. The scroll offset is read
 * from the live scroller only while the info dialog is showing; otherwise no offset is saved and
 * the restore uses 0.
 */
@Override
public void onSaveInstanceState(Bundle state)
    {
    super.onSaveInstanceState(state);
        if (mPendingTrack != null)
            state.putParcelable("GettingTrackInfo", mPendingTrack);

        state.putString("LastBad7Html", mLastUrl);
        state.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

            if (mShowingTrackInfo && mTrackInfoView != null)
                {
                View scroller = mTrackInfoView.findViewById(R.id.scrollview);
                if (scroller != null)
                    {
                    mTrackInfoScrollY = scroller.getScrollY();
                    state.putInt("TrackInfoScrollY", mTrackInfoScrollY);
                }
                }

        state.putString("TrackInfoTitle", mTrackTitle);
        state.putString("TrackInfoAlbum", mTrackAlbum);
        state.putString("TrackInfoArtist", mTrackArtist);
        state.putString("TrackInfoYear", mTrackYear);
        state.putString("TrackInfoShoutcast", mTrackShoutcast);
        state.putString("TrackInfoDescription", mTrackDescription);
        state.putBoolean("StartProgressWhenActionReady", mShowProgress);
        state.putBoolean("NeedRefreshAction", mNeedRefresh);
        state.putBoolean("PlaylistIsExpandable", mCanExpand);
        state.putString("StatusText", mStatusText);
}

    @Override
    protected void onUserLeaveHint() {
    }

        /**
         * In the background, brings cache entries in line with the files on storage and with what
         * the service is playing. It returns true when any entry changed, and onPostExecute then
         * redraws the list on the UI thread. It reads the activity's live fields through the
         * activity reference.
         */
        final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio195666 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;

            if (activity.mPlaylist != null && activity.mCacheService != null) {
                // Storage counts as available when mounted, even read-only, since only the
                // presence of cached files is checked.
                String state = Environment.getExternalStorageState();
                boolean externalStoreMounted =
                    Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean onWiFi = NetworkUtils.isWifiConnected();

                if (activity.mService != null) {
                    // When the service holds this playlist, item is its current track; otherwise
                    // it is AudioItem.empty(), and no row counts as playing because playingCurrent
                    // is false.
                    boolean playingCurrent =
                        activity.mPlaylist.matches(activity.mService.getPlaylist());
                    AudioItem item;
                    if (playingCurrent)
                        item = activity.mService.getCurrentItem();
                    else
                        item = AudioItem.empty();

                for (int ix = 0, n = activity.mPlaylist.size();
                         ix < n && !this.isCancelled(); ++ix)
                        {
                        AudioItem trackItem = activity.mPlaylist.getItem(ix);
                        if (trackItem != null)
                            {
                            String url = trackItem.url;

                            // A row and the current track are compared by normalized URL, ignoring
                            // case.
                            boolean playingThis =
                                item != null &&
                                trackItem.url != null &&
                                item.url != null &&
                                AudioItem.normalizeUrl(trackItem.url).
                                equalsIgnoreCase(AudioItem.normalizeUrl(item.url));

                            if (activity.mCacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                    activity.mCacheService.getItem(url);
                                // A row marked downloaded loses the mark when storage is
                                // unavailable or its file is missing.
                                if (cacheItem.downloaded &&
                                    !(externalStoreMounted &&
                                    activity.isCachedFile(url))) {
                                    activity.mCacheService.setItemDownloaded(url, false);
                                    result = true;
                                }

                                CacheItem.Status statusIn = cacheItem.status;
                                // On Wi-Fi, a queued, cacheable, non-live row starts downloading.
                                // This does not set result, so it causes no redraw on its own.
                                if (onWiFi && statusIn == CacheItem.Status.QUEUED) {
                                    if (trackItem.isCacheable() &&
                                        !trackItem.source.isLive()) {
                                        activity.mCacheService.download(trackItem.url, false, false);
                                    }
                                }
                                else if ((statusIn == CacheItem.Status.PLAYING ||
                                          statusIn == CacheItem.Status.STREAMING) &&
                                         !(playingCurrent && playingThis))  {
                                    activity.mCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, unchanged otherwise.
                            if (playingCurrent && playingThis) {
                                if (activity.mService.isPlaying()) {
                                    if (activity.mService.isStreaming()) {
                                        activity.mCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.mCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.mService.isPaused()) {
                                    activity.mCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded marks are checked.
                    for (int ix = 0, n = activity.mPlaylist.size();
                         ix < n && !this.isCancelled(); ++ix) {
                        AudioItem trackItem = activity.mPlaylist.getItem(ix);
                        if (trackItem != null)
                            {
                            String url = trackItem.url;
                            if (activity.mCacheService.hasItem(url) &&
                                activity.mCacheService.getItem(url).downloaded &&
                                !(externalStoreMounted &&
                                activity.isCachedFile(url))) {
                                activity.mCacheService.setItemDownloaded(url, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean dirty)
        {
                // A cancelled task, or a pass with no changes, does not redraw.
                if (!this.isCancelled() && dirty && activity.mRecycler != null)
                    {
                    RecyclerView.Adapter adapter = activity.mRecycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
    }


/**
 * Builds the long-press menu for a row. Each entry's item id is the row index and its group id is
 * the action, which onContextItemSelected decodes. An invalid row gets an empty menu.
 */
@Override
public final void onCreateContextMenu(ContextMenu menu, int index)
    {
    AudioItem item = null;
    if (mPlaylist != null && mPlaylist.isValidIndex(index))
        {
        item = mPlaylist.getItem(index);
        if (item != null)
            {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony, matching the check in
        // setAsSound.
        if (mShowRingtoneOption && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (mShowNotificationOption)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (mShowAlarmOption)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (mShowShareOption)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

/**
 * Decodes a chosen context entry: the item id is the row and the group id is the action. Handled
 * groups return true; other groups, and an item id of -1, go to super.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
    {
    boolean stop = false;
    int index = item.getItemId();
    if (index != -1)
        {
        stop = true;
        switch (item.getGroupId())
            {
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound, going through
            // the write-settings page first when that permission is missing.
            case 1:
            {
                if (mShowRingtoneOption)
                    {
                    if (canWriteSettings())
                        requestRingtonePermission(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                    break;
            }
            case 2:
            {
                if (mShowNotificationOption)
                    {
                    if (canWriteSettings())
                        requestRingtonePermission(2, index);
                    else
                        requestWriteSettings(2, index);
                    }
                break;
            }
            case 3:
            {
                if (mShowAlarmOption)
                    {
                    if (canWriteSettings())
                        requestRingtonePermission(3, index);
                    else
                        requestWriteSettings(3, index);
                }
                break;
                }
            // Shares the row's text from nowPlayingText, falling back to the activity label when
            // the text is empty.
            case 4:
            {
                if (mShowShareOption)
                    {
                    Intent intent = null;

                    if (mPlaylist != null)
                        {
                        AudioItem track = mPlaylist.getItem(index);
                        if (track != null)
                            {
                            String msg = nowPlayingText(track);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to,
                                                ActivityLabels.getLabel(this, mActivityIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                            {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                    if (intent != null)
                        startActivity(intent);
                }

                break;
                }

            // Shows the spinner; onPrepareDialog then starts the lookup for this item.
            case 6:
            {
                    if (mPlaylist != null)
                        {
                        AudioItem track = mPlaylist.getItem(index);
                        if (track != null)
                            {
                            mPendingTrack = track;
                            showDialog(3);
                        }
                    }

                    break;
                }
            // Group 11 downloads the row with autoplay and group 12 without it. When the cache
            // service is not bound, the request goes as a DOWNLOAD intent instead. Live or
            // non-cacheable rows are skipped.
            case 11:
            {
                if (mPlaylist != null)
                    {
                    AudioItem track = mPlaylist.getItem(index);
                    if (track != null && track.isCacheable() && !track.source.isLive())
                        {
                        if (mCacheService != null)
                            {
                            mCacheService.download(track.url, false, true);
                            }
                        else
                            {
                            Intent intent = new Intent(
                                "com.TelneTia.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TelneTia.extra.FROM_URI", track.url);
                            intent.putExtra("com.TelneTia.extra.AUTOPLAY", true);
                            startService(intent);
                            }
                    }
                    }
                    break;
                }
            case 12:
            {
                if (mPlaylist != null)
                    {
                    AudioItem track = mPlaylist.getItem(index);
                    if (track != null && track.isCacheable() && !track.source.isLive())
                        {
                        if (mCacheService != null)
                            {
                            mCacheService.download(track.url, false, false);
                        }
                        else
                            {
                            Intent intent = new Intent(
                                "com.TelneTia.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TelneTia.extra.FROM_URI", track.url);
                            intent.putExtra("com.TelneTia.extra.AUTOPLAY", false);
                            startService(intent);
                            }

                    }
                    }
                    break;
                }
            // Sends a CANCEL for the row's download to FileDownloader through the cache service,
            // but only while the row's status is DOWNLOADING.
            case 13:
            {
                if (mPlaylist != null && mCacheService != null)
                    {
                    AudioItem track = mPlaylist.getItem(index);
                    if (track != null)
                        {
                        String url = track.url;
                        if (mCacheService.cache != null && url != null && url.length() > 0)
                            {
                            CacheItem.Status status = mCacheService.cache.getStatus(url);
                            if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING)
                                {
                                Intent intent = new Intent("com.TelneTia.FileDownloader.action.CANCEL",
                                                           null, mCacheService.getApplicationContext(),
                                                           FileDownloader.class);
                                intent.putExtra("com.TelneTia.extra.FROM_URI", url);
                                mCacheService.startService(intent);
                            }
                        }
                        }
                    }
                    break;
                }
            // Groups 14 and 15 both start playback at the row.
            case 14:
            {
                playTrack(index);
                break;
                }
            case 15:
            {
                    playTrack(index);
                    break;
                }
            // Pauses the service only if it plays this playlist and this row is the active one.
            case 16:
            {
                 if (mService != null && mPlaylist != null)
                     {
                    if (mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isActive(index))
                        {
                        mService.currentIndex = 0;
                        mService.setResume(false);
                        startService(new Intent(mService.getPauseAction(),
                                                null, this, mService.getClass()));
                    }
                     }
                break;
                }
            // Stops the service under the same condition as the pause entry.
            case 17:
            {
                if (mService != null && mPlaylist != null) {
                        if (mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isActive(index))
                            {
                            mService.currentIndex = 0;
                            mService.setResume(false);
                            startService(new Intent(mService.getStopAction(),
                                                    null, this, mService.getClass()));
                        }
                    }
                    break;
                }
            // Rewinds to 0. For the active row of the playing list, the service seeks and the
            // stored progress is reset. For any other row only the stored progress is reset, which
            // needs the cache service. The list is redrawn when progress changed.
            case 18:
            {
                boolean progressZero = false;
                if (mService != null && mPlaylist != null)
                    {
                    if (mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isActive(index))
                        {
                        mService.currentIndex = 0;
                        mService.setResume(false);
                        mService.seekTo(0);
                        if (mCacheService != null)
                            {
                            mCacheService.setItemProgress(mPlaylist.getUrlAt(index),0);
                        }
                        progressZero = true;
                    }
                    else if (mCacheService != null)
                        {
                        mCacheService.setItemProgress(mPlaylist.getUrlAt(index),0);
                        progressZero = true;
                    }
                    if (progressZero)
                        {
                        RecyclerView.Adapter adapter = mRecycler.getAdapter();
                        if (adapter != null)
                            {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                }
            // Deletes the row's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
            {
                     if (mPlaylist != null)
                {
                    AudioItem track = mPlaylist.getItem(index);
                    if (track != null)
                        {
                        if (mCacheService != null)
                            {
                            mCacheService.deleteItem(track.url);
                            }
                        else
                            {
                            Intent intent = new Intent("com.TelneTia.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.TelneTia.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                }
                break;
                }
            default:
                stop = false;
                break;
        }
    }
    return stop || super.onContextItemSelected(item);
}

   /**
    * Updates the controls from playback broadcasts, ignoring all of them unless the service plays
    * this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
       {
           @Override
           public void onReceive(Context context, Intent intent)
               {
               String action = intent.getAction();
               if (isPlayingCurrent())
                   {
                       if ("com.TelneTia.broadcast.STATE_CHANGED".equals(action))
                           {
                           String extra_state = intent.getStringExtra("com.TelneTia.extra.STATE");
                           // A missing or unknown state, which only another app can send, is
                           // ignored.
                           AudioService.PlaybackState state;
                           try {
                               state = AudioService.PlaybackState.valueOf(extra_state);
                           }
                           catch (IllegalArgumentException | NullPointerException e) {
                               return;
                           }
                           // Preparing shows the new track's name and a zeroed position. Stopped
                           // clears the position and, unless the title is null or the no_track
                           // placeholder, the title. Playing refreshes the seek bar, and Paused
                           // starts the blink. Every valid state then redraws the list.
                           switch (state)
                               {
                               case Preparing:
                               {
                                       if (mService != null)
                                           setTrackTitle(mService.getTrackName());
                                       updatePlayControls(true);
                                       stopBlinking();
                                       if (mSeekBar != null) mSeekBar.setProgress(0);
                                       setCurrentTime("0:00");
                                       break;
                                   }
                               case Stopped:
                               {
                                       resetSeekBar();
                                       updatePlayControls(false);
                                       stopBlinking();
                                       if (mStatusText != null &&
                                           !mStatusText.equals(getString(R.string.no_track)))
                                           setTrackTitle("");
                                       break;
                               }
                               case Playing:
                               {
                                       updateSeekBar();
                                       updatePlayControls(true);
                                       stopBlinking();
                                       break;
                               }
                               case Paused:
                               {
                                       updatePlayControls(false);
                                       startBlinking();
                                       break;
                                   }
                               default:
                                   break;
                               }
                               RecyclerView.Adapter adapter = mRecycler.getAdapter();
                               if (adapter != null)
                                   adapter.notifyDataSetChanged();
                           }
                           else if ("com.TelneTia.broadcast.POSITION_CHANGED".equals(action))
                               {
                               // The bar moves to the broadcast position, or to 0 when the extra
                               // is missing.
                               if (mSeekBar != null)
                                   {
                                       int position = intent.getIntExtra("com.TelneTia.extra.SEEK_POSITION", 0);
                                       mSeekBar.setProgress(position);
                                       setCurrentTime(TimeFormat.format(position));
                                   }
                           }
                           else if ("com.TelneTia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                               {
                               String extra_nowPlayingText = intent.getStringExtra("com.TelneTia.extra.NOW_PLAYING_TEXT");
                               // An empty text shows the no_track placeholder. A non-empty text
                               // received while the service is stopped is blanked, unless the
                               // placeholder is already shown.
                               if (extra_nowPlayingText != null && extra_nowPlayingText.length() != 0)
                                   {
                                   if (mService != null && mService.getState() == AudioService.PlaybackState.Stopped
                                       && mStatusText != null
                                       && !mStatusText.equals(getString(R.string.no_track)))
                                       {
                                           extra_nowPlayingText = "";
                                       }
                               }
                               else
                                   {
                                   extra_nowPlayingText = getString(R.string.no_track);
                               }

                                       setTrackTitle(extra_nowPlayingText);
                                   }
                       else if (!"com.TelneTia.broadcast.TRACK_CHANGED".equals(action)
                                && "com.TelneTia.broadcast.ERROR".equals(action))
                           {
                           // An ERROR broadcast puts its message in the title slot; one without a
                           // message, and TRACK_CHANGED or any other action, changes nothing.
                           String errMsg = intent.getStringExtra("com.TelneTia.extra.ERROR_MESSAGE");
                           if (errMsg != null)
                               {
                               setTrackTitle(errMsg);
                           }
                       }
                   }
           }
       }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
       {
                @Override
                public void onReceive(Context context, Intent intent)
                    {
                }
    }

   public class SetRingtoneReceiver extends BroadcastReceiver
       {
@Override
public void onReceive(Context context, Intent intent)
    {
}
       }

/**
 * Applies playlist-manager results. A loaded or expanded playlist replaces mPlaylist with the
 * stored shuffle and repeat modes, is synced with the service and redrawn. NOT_LOADED falls back
 * to expansion, and an ERROR_EXPANDING status only hides the spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
            public void onReceive(Context context, Intent intent)
            {
                boolean alreadyPlaying = true;
                String action = intent.getAction();
                if ("com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                    {
                    // Decided against the old mPlaylist, before it is replaced. No service, or a
                    // service playlist that does not match, means not playing. A service with no
                    // playlist counts as playing, so it receives the new list.
                    if (mService == null ||
                        mService.getPlaylist() != null && !mService.getPlaylist().matches(mPlaylist))
                        alreadyPlaying = false;

                    RepeatMode repeatMode = getRepeatMode();
                    ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio195666_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null)
                        {
                        // Stored modes override those in the loaded file, so the user's last
                        // choice wins.
                        mPlaylist = newPlaylist;
                        mPlaylist.repeatMode = repeatMode;
                        mPlaylist.shuffleMode = shuffleMode;
                        syncWithServicePlaylist(mPlaylist);
                        refreshList();
                        updateModeIcons();
                        // The loaded list is written back, so the saved file carries the applied
                        // modes.
                        savePlaylistFile();
                        if (alreadyPlaying)
                            {
                                // alreadyPlaying is false when mService is null, so the service is
                                // non-null here.
                                mService.setPlaylist(mPlaylist);
                                mService.currentIndex = 0;
                            }
                        updateSeekBar();
                        // A service already paused on this list restarts the time-label blink.
                        if (mService != null && isPlayingCurrent()
                            && mService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
                else if ("com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                    {
                        // No usable saved file, so the list is rebuilt from the resources.
                        expandPlaylist();
                    }
                else if ("com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        // The same replacement as for a load, without saving the list back.
                        if (mService == null ||
                            mService.getPlaylist() != null && !mService.getPlaylist().matches(mPlaylist))
                            alreadyPlaying = false;
                        RepeatMode repeatMode = getRepeatMode();
                        ShuffleMode shuffleMode = getShuffleMode();
                        Playlist newPlaylist = Audio195666_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null)
                            {
                                mPlaylist = newPlaylist;
                                mPlaylist.repeatMode = repeatMode;
                                mPlaylist.shuffleMode = shuffleMode;
                                syncWithServicePlaylist(mPlaylist);
                                refreshList();
                                updateModeIcons();
                                if (alreadyPlaying)
                                    {
                                    mService.setPlaylist(mPlaylist);
                                    mService.currentIndex = 0;
                                }
                        }
                        // The spinner from expandPlaylist ends here whether or not a playlist
                        // arrived.
                        hideProgress();
                    }
                else if (!"com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                         && "com.TelneTia.Audio195666.PlaylistManager.broadcast.ERROR".equals(action))
                    {
                        // Only the ERROR broadcast reaches this branch; its STATUS extra names a
                        // PlaylistStatus.
                        String statusName = intent.getStringExtra("com.TelneTia.PlaylistManager.extra.STATUS");
                        if (statusName != null) {
                            // A status name this build does not know is ignored.
                            PlaylistStatus playlistStatus;
                            try {
                                playlistStatus = PlaylistStatus.valueOf(statusName);
                            }
                            catch (IllegalArgumentException e) {
                                return;
                            }
                            switch(playlistStatus) {
                            case ERROR_EXPANDING:
                                hideProgress();
                                break;
                            default:
                                break;
                            }
                        }
                    }
            }
}
}
