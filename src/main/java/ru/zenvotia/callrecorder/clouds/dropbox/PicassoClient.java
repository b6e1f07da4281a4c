/*
 * Holds one Picasso instance that downloads over OkHttp and adds a file-thumbnail request handler
 * bound to the given Dropbox client.
 */
package ru.zenvotia.callrecorder.clouds.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class PicassoClient {

    private static Picasso sPicasso;
    public static void init(Context context, DbxClientV2 dbxClient) {
        // Each init builds a new instance and replaces the previous one.
        sPicasso = new Picasso.Builder(context)
                .downloader(new OkHttpDownloader(context))
                .addRequestHandler(new FileThumbnailRequestHandler(dbxClient))
                .build();
    }

    public static Picasso getPicasso() {
        // Null until init has run.
        return sPicasso;
    }

}
