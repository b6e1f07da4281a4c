/*
 * Stand-in for com.microsoft.live.LiveConnectClient of the Microsoft Live SDK for Android (not
 * served by any registry), with the three requests clouds/onedrive/OnedriveUploadTask makes. They
 * do real HTTP work (HttpURLConnection, each on its own thread, the listener called back on the
 * main thread) against the Live Connect REST API, or the OneDrive stand-in server of the tests.
 *
 * Protocol. BASE is the Java system property "onedrive.base.url" when set, else
 * "https://apis.live.net/v5.0/"; it ends with "/" and paths are appended to it as given:
 *   postAsync(path, json)            POST BASE + path     body: the JSON object
 *                                    (Content-Type: application/json; the app posts "me/skydrive"
 *                                    with {"name", "description"} to create a folder, and reads
 *                                    the created folder's "id" from the answer)
 *   getAsync(path)                   GET  BASE + path     (the app passes a folder id)
 *   uploadAsync(path, name, stream)  PUT  BASE + path + "/files/" + name
 *                                    body: the stream's bytes (Content-Type:
 *                                    application/octet-stream, Content-Length set); name is
 *                                    URL-encoded as UTF-8, a space as "%20"
 * Every answer with a 2xx status is a JSON object (an empty body counts as {}), handed over as
 * LiveOperation.getResult(). Any other status, or no answer, goes to onError / onUploadFailed.
 * No Authorization header is sent: the stand-in sign-in has no token.
 */
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LiveConnectClient {

    private static final String DEFAULT_BASE_URL = "https://apis.live.net/v5.0/";

    private static final int UPLOAD_CHUNK = 8192;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LiveConnectClient(LiveConnectSession session) {
    }

    private static String baseUrl() {
        return System.getProperty("onedrive.base.url", DEFAULT_BASE_URL);
    }

    public void getAsync(final String path, final LiveOperationListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
                    conn.setRequestMethod("GET");
                    deliver(readResult(conn), listener);
                } catch (Exception e) {
                    deliver(new LiveOperationException("GET " + path + " failed: " + e.getMessage(), e), listener);
                }
            }
        }).start();
    }

    public void postAsync(final String path, final JSONObject body, final LiveOperationListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = body.toString().getBytes("UTF-8");
                    HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = conn.getOutputStream();
                    out.write(bytes);
                    out.close();
                    deliver(readResult(conn), listener);
                } catch (Exception e) {
                    deliver(new LiveOperationException("POST " + path + " failed: " + e.getMessage(), e), listener);
                }
            }
        }).start();
    }

    public void uploadAsync(final String path, final String name, final InputStream input,
                            final LiveUploadOperationListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read first, so the length is known for Content-Length and the progress.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[UPLOAD_CHUNK];
                    int n;
                    while ((n = input.read(chunk)) != -1) {
                        buffer.write(chunk, 0, n);
                    }
                    byte[] bytes = buffer.toByteArray();

                    String url = baseUrl() + path + "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = conn.getOutputStream();
                    for (int off = 0; off < bytes.length; off += UPLOAD_CHUNK) {
                        int len = Math.min(UPLOAD_CHUNK, bytes.length - off);
                        out.write(bytes, off, len);
                        progress(bytes.length, bytes.length - off - len, listener);
                    }
                    out.close();
                    final LiveOperation operation = new LiveOperation(readResult(conn));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUploadCompleted(operation);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUploadFailed(new LiveOperationException("PUT " + path + "/files/" + name
                                    + " failed: " + e.getMessage(), e), new LiveOperation(null));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The answer's JSON for a 2xx status; any other status is an error.
     */
    private static JSONObject readResult(HttpURLConnection conn) throws IOException, JSONException, LiveOperationException {
        try {
            int status = conn.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
            String body = "";
            if (in != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[UPLOAD_CHUNK];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
                body = buffer.toString("UTF-8");
            }
            if (!ok) {
                throw new LiveOperationException("HTTP " + status + " " + body);
            }
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } finally {
            conn.disconnect();
        }
    }

    private void deliver(final JSONObject result, final LiveOperationListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new LiveOperation(result));
            }
        });
    }

    private void deliver(final LiveOperationException exception, final LiveOperationListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(exception, new LiveOperation(null));
            }
        });
    }

    private void progress(final int total, final int remaining, final LiveUploadOperationListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUploadProgress(total, remaining, new LiveOperation(null));
            }
        });
    }
}
