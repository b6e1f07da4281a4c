/*
 * Shows the privacy policy page in a WebView and keeps a local copy of it current. onCreate loads
 * the copy in the app's files directory if one exists, or else the page bundled in the assets, and
 * sets up a label that opens the online page in an outside viewer. When the device is reported
 * online, DownloadFileFromURL fetches the page in the background into a .part file. It moves that
 * file over the local copy only once the download is complete, so a newer page is shown from the
 * next onCreate on.
 */
package ru.zenvotia.callrecorder;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class PrivacyPolicyActivity extends AppCompatActivity {

    /**
     * Source for both the link label and the background download.
     */
    String privacyPolicyUrl = "https://app.example/privacy-policy/privacy-policy.html";
    /**
     * The same name is used for the bundled asset under web/, for the local copy in the files
     * directory and, with .part appended, for the download's temporary file.
     */
    String privacyPolicyFileName = "privacy-policy.html";

    //******************************************************************************************************************************
    private void moveToBack() {
        // Hides any open soft keyboard before navigating back, so it does not stay over the
        // previous screen.
        Utility.hideKeyboard(this);
        onBackPressed();
    }

    //******************************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_layout);
        setTitle(R.string.privacy_policy);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Utility.setActionBarBackgroundColor(actionBar, getApplicationContext());
        }

        TextView label = (TextView) findViewById(R.id.privacy);
        final String url = privacyPolicyUrl;
        // Builds an anchor whose text is the localized title. Html.fromHtml turns it into styled
        // link text, while opening the URL is left to the click listener below.
        String string = "<a href=\"" + url + "\">" + getResources().getString(R.string.privacy_policy) + "</a>";
        label.setText(Html.fromHtml(string));

        label.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // ACTION_VIEW with the https URI lets the system pick an app to show
                            // it. Any failure, such as no app able to handle it, is only logged.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    }


                }
        );

        WebView webView = (WebView) findViewById(R.id.webView1);

        // Lives in the app's private files directory, which is where the download task also
        // writes.
        File privacyPolicyFile = new File(getApplicationContext().getFilesDir(), privacyPolicyFileName);

        // Show the bundled copy until a downloaded one exists
        if (!privacyPolicyFile.exists()) {
            webView.loadUrl("file:///android_asset/web/" + privacyPolicyFileName);
            String[] p = {privacyPolicyFileName};
            // Utility.copyAssetsToLocal is given the web asset folder and this single file name.
            Utility.copyAssetsToLocal(getApplicationContext(), "web", p);
        } else {
            webView.loadUrl("file:///" + privacyPolicyFile.getAbsolutePath(), null);
        }

        // The download is tried only when Utility reports the device online. The page already
        // loaded stays as it is either way, and a finished download shows up from the next
        // onCreate.
        if (Utility.isDeviceOnline(getApplicationContext(), false)) {

            new DownloadFileFromURL(webView).execute(privacyPolicyUrl);
        }

    }

    //******************************************************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared settings menu; returning true makes the menu shown.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    //******************************************************************************************************************************
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    //******************************************************************************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the first Back press event, so repeats from a held key do not navigate
        // again here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            moveToBack();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like Back. Every item returns true, which marks the
        // selection as handled.
        if (item.getItemId() == android.R.id.home) {
            moveToBack();
        }
        return true;
    }

    //******************************************************************************************************************************
    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition when leaving this screen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //******************************************************************************************************************************
    @Override
    protected void onStart() {
        super.onStart();
    }

    //******************************************************************************************************************************
    @Override
    public void setContentView(int layoutResID) {
        // Inflates the layout without a parent view and hands the resulting view to the
        // superclass.
        super.setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    //********************************************************************************************************************************
    private class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Kept from construction; the task itself never loads the downloaded page into it.
         */
        WebView webView;

        DownloadFileFromURL(WebView webView) {
            this.webView = webView;
        }

        /**
         * Runs on the background thread through doInBackground. Only f_url[0], the page URL, is
         * read. The method always returns null, so onPostExecute receives null.
         */
        protected String downloadFile(String... f_url) {
            int l_count;
            InputStream l_input = null;
            OutputStream l_output = null;
            // The download goes to this file first and replaces the local copy only once complete.
            File l_partFile = new File(getApplicationContext().getFilesDir(), privacyPolicyFileName + ".part");
            try {
                URL l_url = new URL(f_url[0]);
                URLConnection l_connection = l_url.openConnection();
                l_connection.connect();

                // getContentLength gives -1 when the server sends no length, and the completeness
                // check below accepts that case.
                int l_lenghtOfFile = l_connection.getContentLength();

                // Reads through an 8 KB buffer, which the loop below copies out in 1 KB chunks.
                l_input = new BufferedInputStream(l_connection.getInputStream(), 8192);

                String pathToFile = new File(getApplicationContext().getFilesDir(), privacyPolicyFileName).getAbsolutePath();

                l_output = new FileOutputStream(l_partFile);

                byte l_data[] = new byte[1024];

                long l_total = 0;

                while ((l_count = l_input.read(l_data)) != -1) {
                    l_total += l_count;
                    // Gives the percent done as a string: with a 4096-byte page, after the first
                    // 1024 bytes this is 1024*100/4096 = 25. l_total is a long, so multiplying by
                    // 100 cannot overflow int for large files.
                    publishProgress("" + (int) ((l_total * 100) / l_lenghtOfFile));
                    l_output.write(l_data, 0, l_count);
                }
                l_output.flush();
                l_output.close();
                l_input.close();
                // A connection that ends before the announced length is reached is no complete copy.
                if (l_lenghtOfFile < 0 || l_total == l_lenghtOfFile) {
                    // If 4096 bytes were announced and 4096 received, or the length was -1, the
                    // part file is moved to the local copy path. If 4096 were announced but only
                    // 3000 arrived, the file stays where it is and finally deletes it.
                    l_partFile.renameTo(new File(pathToFile));
                }
            } catch (Exception e) {
                // Every failure is only logged, and the method still returns null. The local copy
                // is left as it was.
                Logger.e("Error: " + e.getMessage());
            } finally {
                try {
                    // Closing again after the normal close has no effect under the Closeable
                    // contract. These blocks cover the paths where an exception skipped the normal
                    // close.
                    if (l_output != null) l_output.close();
                } catch (Exception e) {
                    Logger.e("Error: " + e.getMessage());
                }
                try {
                    if (l_input != null) l_input.close();
                } catch (Exception e) {
                    Logger.e("Error: " + e.getMessage());
                }
                // Left only when the download failed.
                l_partFile.delete();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            return downloadFile(f_url);
        }

        protected void onDownloadProgress(String... progress) {

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread for each publishProgress call and forwards the percentage
            // strings to onDownloadProgress.
            onDownloadProgress(progress);
        }

        protected void onDownloadFinished(String result) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Passes the result, which downloadFile always sets to null, on to onDownloadFinished
            // on the UI thread.
            onDownloadFinished(result);
        }
    }
}
