/*
 * Downloads one file per start intent on the IntentService worker, streaming the HTTP body to the
 * caller's path and broadcasting DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each with the
 * address and path. Cancelling works through a volatile field: onStartCommand records the address
 * on the main thread, and the worker checks it before each write. A non-200 response, or a MIME
 * type on the caller's refused list, is reported as ERROR before the output file is opened.
 */
package com.TelneTia;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time, and tells how it went through
 * broadcasts. CANCEL with the same FROM_URI stops the running download.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.TelneTia.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.TelneTia.extra.FROM_URI";

    /**
     * Written on the main thread and read on the worker, hence volatile; it holds one address, so
     * a second cancel replaces the first.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach the download that the worker is running now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach the queue after onStartCommand has handled them, and they are
        // dropped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra("com.TelneTia.extra.TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.TelneTia.extra.UNACCEPTABLE_MIME_TYPES");
        // A cancel for this address that came before its download started is cleared here, so only
        // a cancel during the transfer stops it.
        if (fromUri.equals(cancelledUri)) cancelledUri = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.TelneTia.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
                String type = connection.getContentType();
                // Parameters are cut off, e.g. "audio/mpeg; charset=x" is compared as audio/mpeg,
                // and a missing header compares as the empty string.
                String mimeType = type == null ? "" : type.split(";")[0].trim();
                if (unacceptable != null && unacceptable.contains(mimeType))
                    throw new IOException(fromUri + ": unacceptable type " + mimeType);
                sendBroadcast(result("DOWNLOADING", fromUri, toPath));
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked before each write, so a cancel takes effect within one 8192-byte
                        // read; the partial file stays at toPath, and the return runs the finally
                        // but skips DOWNLOADED.
                        if (fromUri.equals(cancelledUri)) {
                            cancelledUri = null;
                            sendBroadcast(result("CANCELLED", fromUri, toPath));
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            // AUTOPLAY is copied from the request, false when it is absent.
            sendBroadcast(result("DOWNLOADED", fromUri, toPath)
                .putExtra("com.TelneTia.extra.AUTOPLAY", intent.getBooleanExtra("com.TelneTia.extra.AUTOPLAY", false)));
        }
        catch (IOException e) {
            // For the checks above, the message names the address and the status code or type; for
            // network and file errors it is the exception's own text.
            sendBroadcast(result("ERROR", fromUri, toPath).putExtra("com.TelneTia.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    private Intent result(String name, String fromUri, String toPath) {
        Intent intent = new Intent("com.TelneTia.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.TelneTia.extra.TO_PATH", toPath);
        return intent;
    }
}
