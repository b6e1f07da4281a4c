/*
 * Lists one Dropbox folder off the UI thread. doInBackground calls listFolder with the first
 * execute argument. onPostExecute, back on the UI thread, passes either the result or the caught
 * error to the callback.
 */
package ru.zenvotia.callrecorder.clouds.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Async task to list the items of a folder
 */
public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask orders these two steps, so
     * no locking is needed.
     */
    private Exception mException;

    public interface Callback {
        void onDataLoaded(ListFolderResult result);
        void onError(Exception e);
    }

    public ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            return mDbxClient.files().listFolder(params[0]);
        } catch (DbxException e) {
            mException = e;
        }
        // On failure null is returned, and mException decides that onError, not onDataLoaded, is
        // called.
        return null;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }
}
