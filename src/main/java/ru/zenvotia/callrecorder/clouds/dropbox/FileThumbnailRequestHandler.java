/*
 * Lets Picasso load Dropbox thumbnails. canHandleRequest claims uris whose scheme is "dropbox".
 * load then asks the Dropbox client for a 1024x768 JPEG thumbnail of the uri's path and hands
 * Picasso the download stream.
 */
package ru.zenvotia.callrecorder.clouds.dropbox;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso handler for "dropbox:" uris: the path of the uri is the Dropbox path of the file whose
 * thumbnail is loaded.
 */
public class FileThumbnailRequestHandler extends RequestHandler {

    private static final String SCHEME = "dropbox";

    private final DbxClientV2 mDbxClient;

    public FileThumbnailRequestHandler(DbxClientV2 dbxClient) {
        mDbxClient = dbxClient;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Other schemes, and requests with no uri such as resource ids, are left to Picasso's
        // other handlers.
        return data.uri != null && SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            DbxDownloader<FileMetadata> downloader = mDbxClient.files().getThumbnailBuilder(request.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W1024H768)
                    .start();
            // The stream is handed over unread; NETWORK marks the image as fetched remotely.
            return new Result(downloader.getInputStream(), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            // load may only throw IOException, so Dropbox errors are wrapped with the original as
            // the cause.
            throw new IOException(e);
        }
    }
}
