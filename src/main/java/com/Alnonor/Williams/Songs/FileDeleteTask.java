package com.Alnonor.Williams.Songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread. A file that is already gone
 * counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A missing or empty path counts as a failure, not as an already deleted file.
        if ((paths == null) || (paths.length == 0) || (paths[0] == null) || paths[0].isEmpty())
            return false;
        File file = new File(paths[0]);
        // delete() is false both on failure and when nothing was there; exists() tells the two
        // apart.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onResult((success != null) && success);
    }
}
