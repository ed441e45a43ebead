/*
 * Downloads one URL per intent on the service's worker thread. Each request checks its extras,
 * connects, rejects an HTTP error status or a listed MIME type, then streams the body into the
 * temp file and renames it to the target. Every outcome becomes a local broadcast that carries the
 * start intent's extras, so a receiver can tell which request it concerns. Any failure after the
 * body starts arriving deletes the temp file, so only complete downloads ever reach TO_PATH.
 */
package com.bralevio.pasrah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time. The body is written to the temp
 * path (tempPath) and renamed to TO_PATH once complete. DOWNLOADING, PROGRESS, DOWNLOADED and
 * ERROR are broadcast through LocalBroadcastManager, each with all of the start intent's extras.
 * An HTTP error status or a MIME type listed in UNACCEPTABLE_MIME_TYPES is an ERROR, and leaves
 * no file behind.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Where a download to path is written until it completes. */
    static String tempPath(String path) {
        return path + ".part";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUrl = intent.getStringExtra("com.bralevio.pasrah.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.bralevio.pasrah.extra.TO_PATH");
        // Without both extras there is nothing to fetch or nowhere to put it, so ERROR is reported
        // before any connection is opened.
        if (fromUrl == null || toPath == null) {
            error(intent, "No URL or path given");
            return;
        }
        File target = new File(toPath);
        boolean overwrite = intent.getBooleanExtra("com.bralevio.pasrah.extra.OVERWRITE", false);
        // An existing target is only replaced when OVERWRITE is true; otherwise the request ends
        // before any network traffic.
        if (target.exists() && !overwrite) {
            error(intent, "File exists: " + toPath);
            return;
        }
        File temp = new File(tempPath(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.bralevio.pasrah.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status outside 200 to 299, including a 304 or
            // 404, ends here before a temp file is created.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.bralevio.pasrah.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Drops parameters and case before the lookup, so "Audio/MPEG; charset=x" is
                // checked as "audio/mpeg"; entries in the list must therefore be lower case.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    error(intent, "Unacceptable MIME type " + mimeType);
                    return;
                }
            }
            // Sent only once the response has passed both checks, just before the body is read.
            send(result(intent, "DOWNLOADING"));

            // getContentLength gives -1 when the size is unknown, which becomes 0, so a receiver
            // sees TOTAL_BYTES 0 for an unknown size.
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long lastProgress = 0;
            temp.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Progress goes out at most twice a second.
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends a PROGRESS; after
                    // that at least 500 ms pass between sends.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra("com.bralevio.pasrah.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.bralevio.pasrah.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                // Closed in finally, so both streams are released even when a read or write
                // throws.
                out.close();
                in.close();
            }
            // With overwrite, the old file is removed only after the whole new body has arrived,
            // so a failed download leaves the previous file in place.
            if (overwrite) {
                target.delete();
            }
            // If the rename fails, the temp file is removed so that no partial file stays behind.
            if (!temp.renameTo(target)) {
                temp.delete();
                error(intent, "Unable to rename " + temp + " to " + toPath);
                return;
            }
            send(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            temp.delete();
            error(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or MIME type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast of the given FileDownloader action, with all of the start intent's extras. */
    private Intent result(Intent start, String name) {
        // The action is the fixed prefix plus the name, such as "...broadcast.DOWNLOADED".
        Intent intent = new Intent("com.bralevio.pasrah.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the start intent, so receivers get FROM_URI, TO_PATH and any other
        // extra the caller added.
        intent.putExtras(start);
        return intent;
    }

    private void error(Intent start, String message) {
        Intent intent = result(start, "ERROR");
        intent.putExtra("com.bralevio.pasrah.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
