/*
 * Builds one shared Dropbox API client on the first init and hands it out through getClient. The
 * client uses an OkHttp-based requestor and a client identifier made from the application folder
 * string and a fixed number.
 */
package ru.zenvotia.callrecorder.clouds.dropbox;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.utils.Logger;

public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken, Context context) {
        // Later calls are ignored, so a new access token has no effect once the client exists.
        if (sDbxClient == null) {
            String appVersion="";
            try {
                appVersion = String.valueOf(85);
            }catch (Exception ex){
                Logger.e(ex.getMessage());
            }
            // Create Dropbox client
            OkHttpClient.Builder httpClient = OkHttp3Requestor.defaultOkHttpClientBuilder();
            // The SDK always asks https://<dropbox host>/; the setting "dropbox.host" (host:port)
            // sends those requests over http to a stand-in server instead.
            final String standInHost = System.getProperty("dropbox.host");
            // Only when this system property is set does each request get its scheme, host and
            // port replaced, keeping path and query; a value of the form name:8080 sends each call
            // over http to that name on port 8080.
            if (standInHost != null) {
                httpClient.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        HttpUrl standIn = HttpUrl.parse("http://" + standInHost + "/");
                        HttpUrl url = chain.request().url().newBuilder().scheme("http").host(standIn.host()).port(standIn.port()).build();
                        return chain.proceed(chain.request().newBuilder().url(url).build());
                    }
                });
            }
            // The identifier is the application folder string, a slash, and appVersion.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(context.getResources().getString(R.string.application_folder) +"/" + appVersion)
                    .withHttpRequestor(new OkHttp3Requestor(httpClient.build()))
                    .build();

            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        // Before init this logs and returns null, so callers must call init first.
        if (sDbxClient == null) {
            Logger.e("Client not initialized.");
        }
        return sDbxClient;
    }
}
