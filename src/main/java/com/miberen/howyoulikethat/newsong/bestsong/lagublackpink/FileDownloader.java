/*
 * Runs queued download intents one at a time. Each one connects over HTTP(S), checks the status
 * and content type, streams the body into a part file with PROGRESS broadcasts, then swaps the
 * part file onto the target. The cancelled set is shared between the main thread, which marks uris
 * in onStartCommand, and the worker, which checks it before connecting and after each read. A
 * CANCEL intent also takes its turn in the queue, where it removes its mark. The results are
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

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
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time on the worker thread. The bytes
 * go to TO_PATH + ".part" first, which is renamed when complete. CANCEL is acted on in
 * onStartCommand, on the main thread, so it reaches a download that is under way. Every broadcast
 * carries the extras of the download's intent.
 */
public class FileDownloader extends IntentService {
    private static final String PACKAGE = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.";
    private static final String ACTION_CANCEL = PACKAGE + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PACKAGE + "FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = PACKAGE + "extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    /**
     * PROGRESS is broadcast each time this many more bytes have arrived.
     */
    private static final int PROGRESS_STEP = 64 * 1024;
    /**
     * A concurrent set, because it is written on the main thread and read on the worker. Marks are
     * kept by uri, so one mark stops every queued download of that uri until the CANCEL intent
     * itself is handled.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once in onCreate, before any intent reaches onHandleIntent or the broadcast helpers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent still goes on to super and is queued; its turn in onHandleIntent
        // removes the mark.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelled.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this CANCEL has been handled, so the mark is spent.
            cancelled.remove(uri);
            return;
        }
        String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // Missing extras give ERROR without opening a connection.
        if (uri == null || path == null) {
            broadcast(intent, "ERROR", "Nothing to download");
            return;
        }
        // The part file sits beside the target with the same ".part" suffix that
        // AudioCacheMap.getTempPath adds.
        File part = new File(path + ".part");
        try {
            if (download(intent, uri, part)) {
                File target = new File(path);
                // && binds tighter than ||, so this throws when an existing target cannot be
                // deleted, or when the rename fails. For example, if the target exists and is
                // deleted, the left side is false, and the rename alone decides.
                if (target.exists() && !target.delete() || !part.renameTo(target)) {
                    throw new IOException("Unable to write " + path);
                }
                broadcast(intent, "DOWNLOADED", null);
            }
            else {
                // A cancelled download leaves no part file. Any existing target is not touched.
                part.delete();
                broadcast(intent, "CANCELLED", null);
            }
        }
        catch (IOException e) {
            part.delete();
            // Some IOExceptions carry no message; toString then gives at least the exception's
            // class name.
            broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Returns false when the download was cancelled.
     */
    private boolean download(Intent intent, String uri, File part) throws IOException {
        // Checked before connecting, so a download cancelled while still queued makes no request.
        if (cancelled.contains(uri)) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 throws; for example, both 304 and 404 end as ERROR.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            broadcast(intent, "DOWNLOADING", null);
            // The result of mkdirs is ignored. If the directory is still missing, FileOutputStream
            // throws and the download ends as ERROR.
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long received = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read and before its bytes are written, so a cancel takes
                    // effect at the next chunk. Returning here still closes both streams and,
                    // through finally, disconnects.
                    if (cancelled.contains(uri)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    // Example: with full 8192-byte reads, the eighth read brings received to
                    // 65536, which equals PROGRESS_STEP. PROGRESS is sent and reported becomes
                    // 65536, so the next one goes out at 131072.
                    if (received - reported >= PROGRESS_STEP) {
                        reported = received;
                        broadcastProgress(intent, received, total);
                    }
                }
                // A last PROGRESS carries the final count, even if that count was just reported or
                // is zero.
                broadcastProgress(intent, received, total);
            }
            return true;
        }
        finally {
            // Runs on every exit: success, cancel, or exception.
            connection.disconnect();
        }
    }

    private void broadcastProgress(Intent download, long received, long total) {
        Intent progress = result(download, "PROGRESS");
        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", received);
        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(progress);
    }

    private void broadcast(Intent download, String result, String errorMessage) {
        Intent intent = result(download, result);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent result(Intent download, String result) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, including FROM_URI and TO_PATH, go on every result so receivers
        // can match it to its download.
        intent.putExtras(download);
        return intent;
    }
}
