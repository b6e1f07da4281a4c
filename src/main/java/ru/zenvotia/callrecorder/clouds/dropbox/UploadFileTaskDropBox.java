/*
 * Uploads one local file to Dropbox off the UI thread. doInBackground streams the file to folder +
 * "/" + name, replacing any file already there. onPostExecute then calls one of the two callback
 * methods on the UI thread. Each call carries the index given to execute, so a caller running
 * several uploads can tell them apart.
 */
package ru.zenvotia.callrecorder.clouds.dropbox;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Async task to upload one local file to Dropbox. Parameters of execute: local file uri
 * ("file://..."), remote folder, remote file name and an index that is handed back to the callback.
 */
public class UploadFileTaskDropBox extends AsyncTask<String, Void, FileMetadata> {

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;
    /**
     * Set first in doInBackground, so a failed upload still reports its index.
     */
    private String mIndex;

    public interface Callback {
        void onUploadComplete(FileMetadata result, String index);
        void onError(Exception e, String index);
    }

    public UploadFileTaskDropBox(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        mIndex = params[3];
        File localFile = new File(Uri.parse(params[0]).getPath());
        // The folder is expected without a trailing slash: "/Calls" and "a.amr" give
        // "/Calls/a.amr".
        String remotePath = params[1] + "/" + params[2];

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(localFile);
            // OVERWRITE replaces a file already at that path rather than failing, so uploading
            // under the same name again just replaces it.
            return mDbxClient.files().uploadBuilder(remotePath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            // A missing local file arrives here as FileNotFoundException, an IOException, and is
            // reported through onError.
            mException = e;
        } finally {
            // The stream is closed whether or not the upload succeeded. A failure to close is
            // ignored because the result is already decided.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException, mIndex);
        } else {
            mCallback.onUploadComplete(result, mIndex);
        }
    }
}
