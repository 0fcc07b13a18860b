package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and answers on the main thread. A file that is already gone
 * counts as deleted.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
