/*
 * Fetches the signed-in Dropbox account on a background thread and reports the account, or the
 * failure, to a callback on the main thread.
 */
package ru.zenvotia.callrecorder.clouds.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Async task to get user info
 */
public class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public GetCurrentAccountTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return mDbxClient.users().getCurrentAccount();
        } catch (DbxException e) {
            // Only DbxException is caught; it is stored and null is returned, so onPostExecute
            // takes the error branch.
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        super.onPostExecute(account);
        // A stored exception takes precedence; otherwise onComplete receives the account.
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onComplete(account);
        }
    }

    public interface Callback {
        void onComplete(FullAccount result);
        void onError(Exception e);
    }
}
