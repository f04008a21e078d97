/*
 * Background service that loads a playlist from an app-private file, expands the current playlist
 * from four string-array resources, and saves it, handling one intent at a time on the
 * IntentService worker thread. Results go out as default-category broadcasts. Each status is first
 * stored in SharedPreferences, where the static readStatus and is* helpers read it. The playlist
 * sits in a static field: load and expand set it, and expand and save read it, so a load, an
 * expand or setCurrentPlaylist must come first. A cancel skips the queue through onStartCommand.
 */
package com.TelneTia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio195666_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD_PLAYLIST   = "com.TelneTia.Audio195666.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE_PLAYLIST   = "com.TelneTia.Audio195666.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND_PLAYLIST = "com.TelneTia.Audio195666.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL          = "com.TelneTia.Audio195666.PlaylistManager.action.CANCEL";

  private static final String EXTRA_FILENAME           = "com.TelneTia.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MS         = "com.TelneTia.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID       = "com.TelneTia.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID      = "com.TelneTia.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.TelneTia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TelneTia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS             = "com.TelneTia.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID        = "com.TelneTia.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPAND  = "com.TelneTia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String BROADCAST_PLAYLIST_LOADED  = "com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED   = "com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED= "com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR            = "com.TelneTia.Audio195666.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED
                                                        = "com.TelneTia.Audio195666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String SHARED_PREFERENCES_NAME    = "com.TelneTia.Audio195666.PlaylistManager";
  private static final String PREFERENCE_STATUS          = "STATUS";

  /**
   * Static, so it outlives this service instance for the rest of the process; it is replaced only
   * by a successful load or expand or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Last status written by setStatus; broadcastError reads it for EXTRA_STATUS, and onDestroy
   * reads it on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Storage of the latest load or save, replaced by each; kept in a field so a cancel or onDestroy
   * can mark it CANCELLED.
   */
  private volatile Playlist.Storage playlistFile;
  private volatile Playlist.Expander playlistExpander;
  /**
   * Set by a cancel intent and not reset anywhere in this class, so later load or expand intents
   * handled by the same instance also end as cancelled.
   */
  private volatile boolean cancelled;

  public Audio195666_PlaylistManager() {
    super("Audio195666_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; otherwise an in-flight read or write is marked
    // CANCELLED, and a pending or running expander is cancelled, before the service goes away.
    if(status!=PlaylistStatus.SAVING) {
      if ((playlistFile != null) && ((playlistFile.state == Playlist.Storage.State.READING) || (playlistFile.state == Playlist.Storage.State.WRITING))) {
        playlistFile.state = Playlist.Storage.State.CANCELLED;
      }
    }
    if(playlistExpander!=null) {
      if((playlistExpander.state== Playlist.Expander.State.PENDING)|| (playlistExpander.state== Playlist.Expander.State.EXPANDING)) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
    // busy worker at once; the intent still goes to super and later reaches onHandleIntent, where
    // it does nothing.
    if(intent!=null) {
      // Allow cancelling even if IntentService is not handling any other intent
      if(ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if(playlistFile!=null) {
          playlistFile.state = Playlist.Storage.State.CANCELLED;
        }
        if(playlistExpander!=null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if(ACTION_LOAD_PLAYLIST.equals(action)) {
        // LOADING is stored first, so isLoading reports true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day; a value of zero or less turns off the staleness check in
        // loadPlaylist.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename ends as ERROR_LOADING; a null filename is simply left out of
        // the error broadcast.
        if ((filename==null)||("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        }
        else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          if(!cancelled) {
            // Cancellation is checked three ways: the service flag, the storage state and any
            // expander left over from an earlier expand; any one of them reports
            // CANCELLED_LOADING.
            if (((playlistFile == null) || !playlistFile.isCancelled())&&((playlistExpander == null) || !playlistExpander.isCancelled())) {
              // A null result keeps whatever status loadPlaylist set, such as STALE, NOT_FOUND or
              // ERROR_LOADING, and sends it so receivers can tell why.
              if (playlist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(notLoadedIntent);
              } else {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so a receiver that calls getCurrentPlaylist sees the
                // new playlist; the status stays FRESH from loadPlaylist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(loadedIntent);
              }
            }
            else {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename,null);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          }
        }
      } else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local, so a setCurrentPlaylist call during expansion doesn't change the
        // playlist in use.
        final Playlist currentPl = currentPlaylist;
        if(currentPl==null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
        else {
          final String currentPlaylistId  = currentPl.id;
          // Each id must name a string-array resource; a missing extra gives 0, which names none,
          // and getStringArray then throws.
          final int filesResId            = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
          final int titlesResId           = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
          final int descriptionsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
          final int trackTypesResId       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
          final String filename           = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a non-empty filename; a null filename passes this test,
          // and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding= (!"".equals(filename))&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND,false);
          final Playlist playlist;
          // A cancel that arrived before expansion starts ends the intent here, without creating
          // an expander.
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,currentPl.id);
            return;
          }
          else if(currentPl!=null) {
            final Resources resources=this.getResources();
            if(resources!=null) {
              // Stored in the field so a cancel or onDestroy can stop it, while this thread works
              // through the local copy.
              playlistExpander = new Playlist.Expander(currentPl.id,currentPl.name);
              final Playlist.Expander expander = playlistExpander;
              if (expander != null) {
                final String[] files        = resources.getStringArray(filesResId);
                final String[] titles       = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes   = resources.getStringArray(trackTypesResId);
                expander.description = currentPl.description;
                expander.author      = currentPl.author;
                expander.imageUrl    = currentPl.imageUrl;
                expander.copyright   = currentPl.copyright;
                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
              }
              else {
                playlist = null;
              }
            }
            else {
              playlist = null;
            }
          }
          else {
            playlist = null;
          }
          // Expander cancellation takes priority over a non-null result. A cancel already
          // reported above is not reported again.
          if(playlistExpander!=null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,currentPlaylistId);
          }
          else if(playlist!=null) {
            // EXPANDED is stored and broadcast before any save, and the save then moves the status
            // on to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              final Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(loadedIntent);
            }
            if(saveAfterExpanding) {
              savePlaylist(playlist,filename);
            }
          }
          else if(!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,currentPlaylistId);
          }
        }
      } else if(ACTION_SAVE_PLAYLIST.equals(action)) {
        // The playlist saved is whatever currentPlaylist holds at this point; if that is null,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
      } else if(ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the file loads and is fresh; every other outcome returns null and
   * leaves the reason in the status.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;

    playlistFile = new Playlist.Storage();

    if(playlistFile!=null) {
      try {
        // Taken before reading, so the time spent loading doesn't count toward the age.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (!playlistFile.isCancelled() && (playlistFile.state != Playlist.Storage.State.FAILED)) {
          final long age = now - playlistFile.savedAt;
          // Example: with the one-day default of 86,400,000 ms, a file saved 90,000,000 ms ago is
          // STALE; a savedAt later than now gives a negative age and is STALE as well.
          if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (playlistFile.state == Playlist.Storage.State.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(final Playlist playlistToSave,final String filename) {
    if(playlistToSave == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // A new storage wraps the playlist and replaces the field, so a cancel during the write
      // marks this one.
      playlistFile = new Playlist.Storage(playlistToSave);
      try {
        if (playlistFile != null) {
          final Playlist.Storage storage = playlistFile;
          storage.state = Playlist.Storage.State.WRITING;
          DataOutputStream stream = null;
          try {
            // openFileOutput with MODE_PRIVATE writes the app's own file and replaces any earlier
            // content.
            stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
            storage.write(stream);
            storage.state = Playlist.Storage.State.DONE;
          }
          catch (IOException ioe) {
            // The failure is recorded on the storage, then rethrown to the outer catch once the
            // finally block has closed the stream.
            storage.state = Playlist.Storage.State.FAILED;
            throw ioe;
          }
          finally {
            if (stream != null) {
              // close sits in a nested finally so it runs even when flush throws; an exception
              // from either also goes to the outer catch.
              try {
                stream.flush();
              }
              finally {
                stream.close();
              }
            }
          }
          // SAVED is set only after the stream has closed without error.
          setStatus(PlaylistStatus.SAVED);
          final Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(savedIntent);
        }
        // Returning here skips the error path; only an IOException falls through to ERROR_SAVING
        // below.
        return;
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
    }
  }

  /**
   * Static, so callers can read the status without the service running; a missing key gives
   * UNKNOWN.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
    if(preferences!=null && preferences.contains(PREFERENCE_STATUS)) {
      // A stored name that matches no PlaylistStatus constant makes valueOf throw
      // IllegalArgumentException.
      status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  private void setStatus(final PlaylistStatus s) {
    status = s;

    final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
    if(preferences!=null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if(editor!=null) {
        editor.putString(PREFERENCE_STATUS, s.name());
        // commit writes synchronously, so the new value is stored before any broadcast the caller
        // sends next.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so callers must call setStatus before broadcastError.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if(filename!=null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId!=null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(errorIntent);
  }

  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus s = readStatus(context);
    // EXPANDING counts as loading here, and as saving in isSaving below.
    return ((s==PlaylistStatus.LOADING)||(s==PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(final ContextWrapper context) {
    final PlaylistStatus s = readStatus(context);
    return ((s==PlaylistStatus.SAVING)||(s==PlaylistStatus.EXPANDING));
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Lets callers supply the playlist that later expand and save intents use, without a load.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
}
