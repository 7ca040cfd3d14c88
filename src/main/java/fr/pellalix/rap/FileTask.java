package fr.pellalix.rap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback whether it went.
 */
final class FileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    FileTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is deleted; the result is false also when the file is already gone.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // Runs on the main thread.
        callback.onDeleted(deleted);
    }
}
