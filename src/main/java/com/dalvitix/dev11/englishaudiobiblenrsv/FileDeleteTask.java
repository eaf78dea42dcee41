/*
 * Deletes the file at the first path given to execute on a background thread, then passes the
 * outcome to an optional DeleteCallback on the main thread.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        File file = new File(paths[0]);
        // A file that was removed or was already absent both count as success, so deleting the
        // same path twice gives true both times.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onDeleted(success);
    }
}
