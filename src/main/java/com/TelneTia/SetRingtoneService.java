/*
 * Runs on the IntentService worker thread, one intent at a time. It takes an AudioItem, an
 * optional asset folder and a RingtoneManager type from the intent and copies the sound into the
 * matching public folder. It then inserts the file into MediaStore, flagged for that type only,
 * and sets it as the default sound for that type. Any IOException or RuntimeException on the way
 * ends in an ERROR broadcast with the exception message instead of RINGTONE_SET.
 */
package com.TelneTia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's sound into the shared folder of its sound type, registers it in MediaStore and
 * makes it the default ringtone, notification or alarm sound; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.TelneTia.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.TelneTia.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to ringtone.
        int type = intent.getIntExtra("com.TelneTia.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Any type other than ringtone or notification goes to the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file is named after the last path segment of the item's url, and
            // FileOutputStream overwrites a file of that name already there.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            // Asset tracks open from the app's assets, inside the folder when one is given; other
            // tracks download from their url.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/*" : mimeType);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null result from insert is turned into an IOException so it takes the ERROR path.
            if (uri == null) throw new IOException("MediaStore did not take " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.TelneTia.SetRingtoneService.RINGTONE_SET");
        }
        catch (IOException | RuntimeException e) {
            result = new Intent("com.TelneTia.SetRingtoneService.ERROR");
            // String.valueOf turns a null message into the text "null", so the extra always has a
            // value.
            result.putExtra("com.TelneTia.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
