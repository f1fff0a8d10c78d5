/*
 * Deletes one file off the main thread and hands the result to a listener on the main thread.
 */
package com.rennelin.lagubestmalaysia90;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells its listener on the main
 * thread whether it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false when nothing was deleted, for
        // example when the file is missing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener must be non-null, because it is called without a check.
        listener.onDeleted(success);
    }
}
