/*
 * Drives the activity's set-as-sound context menu end to end under Robolectric, with a fake
 * media-store provider registered before each test so inserted audio rows can be read back. A test
 * picks a row and a menu item through AppHost, then answers the write-settings dialog, the
 * settings screen result and the storage permission prompt in that order. It calls host.run so
 * queued work finishes, then checks the copied file, the default URI for each sound type and the
 * row behind it. Other tests cover refusals shown as toasts, a service error broadcast and the
 * share item.
 */
package com.TelneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The device's media store, as much of it as setting a sound asks for.
     */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Rows are keyed by the URI insert returns, so a test can look up what was stored behind a
         * default-sound URI. setUp makes a new provider, and with it an empty map, for each test.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from the map size: the first insert gets id 1 and the second id 2.
            // Since delete removes nothing, an id is not handed out twice within a test.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Any user id in the caller's authority is stripped before the lookup, because rows
            // are stored under the plain URI insert returned. An unknown URI gives null.
            ContentValues values = rows.get(ContentProvider.getUriWithoutUserId(uri));
            return values == null ? null : values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries return no cursor, and update and delete below change nothing and report 0
            // rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private AppHost host;
    private Audio195666 activity;
    private MediaStoreHost media;

    @Before
    public void setUp() {
        // Storage is marked mounted so the copy has somewhere to go; one test unmounts it later to
        // check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The fake is registered under the media-store authority before the activity starts.
        media = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        host = new AppHost();
        activity = host.start();
    }

    private void setCanWrite(boolean allowed) {
        // Sets the write-settings app-op for this app's uid and package. MODE_ERRORED makes the
        // activity see no write-settings right, so it asks for it.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantAll() {
        // Only external-storage write is granted; the write-settings app-op is left as it is.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Intent startedRingtoneService() {
        // Walks the started-service queue, consuming each intent that isn't for
        // SetRingtoneService. It returns the first one that is, without consuming it, or null when
        // none was started.
        for (Intent intent; (intent = shadowOf(host.app).peekNextStartedService()) != null; shadowOf(host.app).getNextStartedService())
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) return intent;
        return null;
    }

    @Test
    public void ringtoneIsCopiedAndMadeDefaultAfterBothSteps() {
        // With write-settings denied, picking item 1 on row 0 shows the explanation dialog before
        // anything else.
        setCanWrite(false);
        activity.onContextItemSelected(host.contextItem(0, 1));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's work run, so the settings screen is started for a result.
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The right is granted before the result comes back, so the activity moves on to the
        // storage permission, which is expected under request code 1.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs the queued copy and default-setting work.
        host.run();

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
        assertEquals(16044, file.length());
        // The default ringtone URI must lead to a row the fake stored, whose data path is the
        // copied file and whose ringtone flag is set.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        ContentValues row = media.rows.get(ContentProvider.getUriWithoutUserId(ringtone));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSoundsBecomeDefaults() {
        // Nothing is answered here: two picks go through, notification on row 1 and alarm on row
        // 0, and one host.run finishes both.
        grantAll();
        activity.onContextItemSelected(host.contextItem(1, 2));
        activity.onContextItemSelected(host.contextItem(0, 3));
        host.run();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track2.wav").exists());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav").exists());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        assertTrue(media.rows.get(ContentProvider.getUriWithoutUserId(alarm)).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // Only the notification default being set is checked, not the flags of its row.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void decliningEitherStepLeavesNothingPending() {
        // The dialog is declined, then a settings result with request code 50 is delivered even
        // though the right is now granted. Neither may lead to a storage permission request.
        setCanWrite(false);
        activity.onContextItemSelected(host.contextItem(0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        setCanWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Denying storage for the alarm pick under request code 3 must start no service.
        activity.onContextItemSelected(host.contextItem(0, 3));
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(startedRingtoneService());
    }

    @Test
    public void liveStreamNoPhoneAndNoStorageAreRefused() {
        grantAll();
        // Choosing notification on the live stream in row 2 is refused with a toast.
        activity.onContextItemSelected(host.contextItem(2, 2));
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With storage unmounted the alarm pick is refused too, and no service is queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(host.contextItem(0, 3));
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());

        // With no phone radio, contextItem yields null for the ringtone item on row 0.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(host.contextItem(0, 1));
    }

    @Test
    public void serviceReportsATrackItCannotCopy() {
        // Builds the service directly, without the activity, with an asset name that doesn't
        // exist, and handles its one intent synchronously.
        AudioItem item = Playlist.newItem("missing.wav", "Missing", "", "asset");
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent(host.app, SetRingtoneService.class)
            .putExtra("com.TelneTia.SetRingtoneService.AUDIO_ITEM", item)
            .putExtra("com.TelneTia.SetRingtoneService.AUDIO_FOLDER", "Audio195666")
            .putExtra("com.TelneTia.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM)).create().handleIntent();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The last broadcast must be the error action, and no alarm default may be set.
        assertEquals("com.TelneTia.SetRingtoneService.ERROR", sent.get(sent.size() - 1).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareOnARowSendsItsTitle() {
        // Item 4 on row 1 starts a send intent whose text is built from that row's title.
        activity.onContextItemSelected(host.contextItem(1, 4));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Second Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
