/*
 * Configures and triggers emailing of call recordings through the Gmail API. A preference fragment
 * edits the recipient, subject, body, Wi-Fi-only and notification settings, and a switch whose
 * change calls signIn or logOut. signIn checks Play Services, then the selected account (via
 * chooseAccount, the GET_ACCOUNTS permission and the account picker), then the network, and
 * finally runs MakeRequestTask, whose label listing decides the logged-in state. Results of every
 * launched screen come back through onActivityResult, which saves values or re-enters signIn. The
 * activity, fragment and task share the static "user_prefs" handle and Preference fields, while
 * the account name is kept in "main_prefs" under "accountName".
 */
package ru.zenvotia.callrecorder.clouds;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.gmail_auto_email.GmailEmailUploadTask;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.dialogs.PreferenceDialogActivity;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class GmailAutoEmailActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Assigned in onCreate before the fragment exists; the static setters, setLoggedIn and
     * PrefsFragment all read it, so none of them may run before the activity has been created.
     */
    static SharedPreferences userPrefs;
    /**
     * Stays null until PrefsFragment.onCreatePreferences runs, which is why setLoggedIn checks it
     * before use.
     */
    static SwitchPreferenceCompat syncSwitch;
    /**
     * These three are used by the static title setters without a null check, so those setters
     * require onCreatePreferences to have run first.
     */
    static Preference recipientPreference;
    static Preference subjectPreference;
    static Preference bodyPreference;

    Context appContext;

    /**
     * Built in onCreate with the Gmail scopes and exponential back-off; whether it has a selected
     * account name decides whether signIn asks for an account or goes on to the request.
     */
    GoogleAccountCredential credential;

    /**
     * Only ConnectionResult.SUCCESS counts as available; any other status, resolvable or not,
     * returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * A dialog appears only for user-resolvable errors; for any other status nothing is shown and
     * signIn just marks the user signed out.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability =  GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesErrorDialog(connectionStatusCode);
        }
    }

    /**
     * The dialog's outcome comes back to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES,
     * where RESULT_OK retries signIn; MakeRequestTask.onCancelled also uses this.
     */
    void showPlayServicesErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, Constants.REQUEST_GOOGLE_PLAY_SERVICES).show();
    }

    /**
     * Hides the soft keyboard before leaving, and the zero transition disables the exit animation.
     */
    private void moveToBack() {
        Utility.hideKeyboard(GmailAutoEmailActivity.this);
        onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up/home item has an action; every item returns true, so items from
        // settings_menu are consumed without doing anything.
        switch (item.getItemId()) {
            case android.R.id.home:
                moveToBack();
                break;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which restores a saved PrefsFragment that reads it.
        userPrefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settingsactivity_layout);
        setTitle(R.string.gmail_auto_email);
        appContext = getApplicationContext();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Utility.setActionBarBackgroundColor(actionBar, appContext);
        }

        // Display the settings screen in the fragment
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, new PrefsFragment())
                    .commit();
        }

        // Initialize credentials and service object.
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(Constants.GMAIL_SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applies the stored "gmail_email" flag to the switch each time the screen returns;
        // setLoggedIn skips the switch while it is still null.
        setLoggedIn(userPrefs.getBoolean("gmail_email", false));
    }

    /**
     * Check that Google Play services is available
     * and checks whether the device currently has a network connection
     */
    public void signIn() {
        // The checks run in a fixed order: Play Services, then account, then network. The account
        // branch and the request branch return early because their outcome arrives later through
        // callbacks; the other branches fall through to mark the user signed out.
        final boolean isWifiOnly = userPrefs.getBoolean("gmail_email_only_wifi", false);
        if (!isGooglePlayServicesAvailable()) {
            Logger.d("RJM_ not isGooglePlayServicesAvailable");
            // Google Play Services are not available.
            acquireGooglePlayServices();
        } else if (credential.getSelectedAccountName() == null) {
            // The flag is cleared before choosing, so if the picker or permission request is
            // abandoned, the switch stays off.
            Logger.d("RJM_ getSelectedAccountName null");
            // Selecting account
            setLoggedIn(false);
            chooseAccount();
            return;
        } else if (!Utility.isDeviceOnline(appContext, isWifiOnly)) {
            // Displaying an error message
            // and checks whether the device currently has a network connection if not
            Utility.showMessage(appContext, R.string.network_is_not_available);
        } else {
            // The logged-in state is settled later in handleLabels or onCancelled, not here.
            new MakeRequestTask(credential).execute();
            return;
        }
        // Reached only after a Play Services or network failure.
        setLoggedIn(false);
    }

    /*
    * Select account and popup a message asking the user to use their Google
    * account to grant permission
    */
    @AfterPermissionGranted(Constants.REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        // @AfterPermissionGranted makes EasyPermissions call this method again once GET_ACCOUNTS
        // is granted for REQUEST_PERMISSION_GET_ACCOUNTS, so the grant path needs no code in
        // onPermissionsGranted.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            String accountName = getSharedPreferences("main_prefs", MODE_PRIVATE)
                    .getString("accountName", null);
            // A stored account name is reused without showing the picker while the device still
            // has that account. signIn then finds an account selected, so the two calls do not
            // loop.
            if (accountName != null && credential.setSelectedAccountName(accountName).getSelectedAccountName() != null) {
                signIn();
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(
                        credential.newChooseAccountIntent(),
                        Constants.REQUEST_ACCOUNT_PICKER);
            }
        } else {
            // Requesting permission if permission is not granted
            EasyPermissions.requestPermissions(
                    this,
                    "This app needs to access your Google account (via Contacts).",
                    Constants.REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Called when an activity launched here (account picker, authorization,
     * Play Services and preference dialogs) exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional data from it.
     *
     * @param requestCode code indicating which activity result is incoming.
     * @param resultCode  code indicating the result of the incoming
     *                    activity result.
     * @param data        Intent (containing result data) returned by incoming
     *                    activity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Account, authorization and Play Services results re-enter signIn. The three text-dialog
        // results read the "value" extra, store it in user_prefs, and refresh the matching title.
        switch (requestCode) {
            case Constants.REQUEST_GOOGLE_PLAY_SERVICES:
                // Any non-OK result only shows a message; the stored state is left as it was.
                if (resultCode != RESULT_OK) {
                    Utility.showMessage(appContext,
                            "This app requires Google Play Services. Please install " +
                                    "Google Play Services on your device and relaunch this app.");
                } else {
                    signIn();
                }
                break;
            case Constants.REQUEST_AUTHORIZATION:
                // signIn reruns the whole check chain and starts a fresh MakeRequestTask; on
                // denial only a log line is written and the stored flag is not changed here.
                if (resultCode == RESULT_OK) {
                    signIn();
                    Logger.d("RJM_ App is authorized, you can go back to sending the API request");
                } else {
                    Logger.d("RJM_ User denied access, show him the account chooser again");
                }
                break;
            case Constants.REQUEST_ACCOUNT_PICKER:
                // A cancelled picker returns nothing and changes nothing. The switch is already
                // off from signIn.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences settings =
                                getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Persisting the name lets chooseAccount reuse it next time without the
                        // picker; setting it on the credential makes the retried signIn pass its
                        // account check.
                        editor.putString("accountName", accountName);
                        editor.apply();
                        credential.setSelectedAccountName(accountName);
                        signIn();
                    }
                }
                break;
            case Constants.REQUEST_GMAIL_EMAIL_SUBJECT:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String text = data.getExtras().getString("value");
                    // A blank or whitespace-only subject, for example "   ", falls back to the
                    // application name, so the stored subject is never empty.
                    if (text == null || text.trim().equalsIgnoreCase("")) {
                        text = Utility.getApplicationName(appContext);
                    }

                    SharedPreferences.Editor editor = userPrefs.edit();
                    editor.putString("gmail_email_subject", text).apply();
                    setSubjectTitle(text);
                }

                break;
            case Constants.REQUEST_GMAIL_EMAIL_BODY:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String text = data.getExtras().getString("value");
                    // A blank body is stored as "", which setBodyTitle shows as the "<empty>"
                    // placeholder.
                    if (text == null || text.trim().equalsIgnoreCase("")) {
                        text = "";
                    }

                    SharedPreferences.Editor editor = userPrefs.edit();
                    editor.putString("gmail_email_body", text).apply();
                    setBodyTitle(appContext, text);
                }

                break;
            case Constants.REQUEST_GMAIL_EMAIL_RECIPIENT:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String text = data.getExtras().getString("value");
                    // A blank recipient falls back to the stored account name; if that is also
                    // null, setRecipientAddressTitle shows the default title.
                    if (text == null || text.trim().equalsIgnoreCase("")) {
                        text = appContext.getSharedPreferences("main_prefs", Context.MODE_PRIVATE)
                                .getString("accountName", null);
                    }

                    SharedPreferences.Editor editor = userPrefs.edit();
                    editor.putString("gmail_email_recipient", text).apply();

                    setRecipientAddressTitle(text);
                }

                break;
        }
    }

    /**
     * Respond to requests for permissions at runtime for API 23 and above.
     *
     * @param requestCode  The request code passed in
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied and
        // re-invokes the annotated chooseAccount on a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Do nothing.
    }

    /**
     * A denial leaves the switch off, as signIn already cleared it before asking.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Do nothing.
    }

    /**
     * The body must be non-null because trim is called on it; whitespace-only text shows "<" + the
     * empty string resource + ">" instead of blank space.
     */
    private static void setBodyTitle(Context appContext, String str) {
        if (!str.trim().equalsIgnoreCase("")) {
            bodyPreference.setTitle(str);
        } else {
            bodyPreference.setTitle("<" + appContext.getResources()
                    .getString(R.string.empty) + ">");
        }
    }

    private static void setSubjectTitle(String str) {
        subjectPreference.setTitle(str);
    }

    /**
     * Only null or exactly "" gets the default title; unlike the body, a whitespace-only address
     * is shown as it stands.
     */
    private static void setRecipientAddressTitle(String recipientAddress) {
        if (recipientAddress == null || "".equalsIgnoreCase(recipientAddress)) {
            // Setting default title
            recipientPreference.setTitle(R.string.gmail_email_recipient_title);

            return;
        }

        recipientPreference.setTitle(recipientAddress);
    }

    /**
     * Stores and shows the logged-in state for the cloud
     *
     * @param loggedIn true -> user is logged on cloud
     *                 false -> user is signed out
     */
    public static void setLoggedIn(boolean loggedIn) {
        // The flag is written first so it persists even when no fragment is shown. Calling
        // setChecked in code does not fire the switch's change listener, so this never re-triggers
        // signIn or logOut.
        userPrefs.edit().putBoolean("gmail_email", loggedIn).apply();
        if (syncSwitch != null) {
            syncSwitch.setChecked(loggedIn);
        }
    }

    /**
     * Sign out on current account
     */
    private void signOut() {
        // Putting null for a key removes it from SharedPreferences, so chooseAccount later reads
        // null and opens the account picker instead of reusing the old account.
        if (credential != null) {
            credential.setSelectedAccount(null);

            SharedPreferences settings =
                    getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accountName", null);
            editor.apply();
        }
    }

    /**
     * An asynchronous task that handles the Gmail API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * Built in the constructor on the UI thread; only the network call runs in doInBackground.
         */
        private Gmail mService = null;
        /**
         * Holds the failure from fetchLabels so onCancelled can choose a recovery path.
         */
        private Exception mLastError = null;
        ProgressDialog progressDialog;

        MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL can be overridden with the "google.api.root.url" system property;
            // otherwise the library default is used.
            mService = new Gmail.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Gmail API Android")
                    .setRootUrl(System.getProperty("google.api.root.url", Gmail.DEFAULT_ROOT_URL))
                    .build();
        }

        /**
         * Background task to call Gmail API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            return fetchLabels(params);
        }

        /**
         * Fetch the label names of the "me" Gmail user.
         *
         * @return List of Strings labels.
         * @throws IOException
         */
        private List<String> getDataFromApi() throws IOException {
            // In the Gmail API, "me" means the account the credential is authorized for. The label
            // list serves as a probe of access, and handleLabels only checks whether it is empty.
            String user = "me";
            List<String> labels = new ArrayList<String>();
            ListLabelsResponse listResponse =
                    mService.users().labels().list(user).execute();
            for (Label label : listResponse.getLabels()) {
                labels.add(label.getName());
            }
            return labels;
        }

        /**
         * Any exception is stored and the task cancels itself; a cancelled AsyncTask calls
         * onCancelled instead of onPostExecute, so the null return is never handled as a result.
         */
        protected List<String> fetchLabels(Void... params) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            /** Set up for spinner */
            progressDialog = new ProgressDialog(GmailAutoEmailActivity.this);
            progressDialog.setMessage(appContext.getString(R.string.connecting_dotted));
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(List<String> output) {
            // Runs only when the task was not cancelled, which means getDataFromApi succeeded.
            handleLabels(output);
        }

        protected void handleLabels(List<String> output) {
            if (progressDialog != null) {
                progressDialog.hide();
            }
            // A successful call that returns no labels still counts as not logged in.
            if (output == null || output.size() == 0) {
                Logger.d("AAG_ No results returned.");
                setLoggedIn(false);
            } else {
                Logger.d("AAG_ Data retrieved using" +
                        " the Gmail API:");

                setLoggedIn(true);

                if (credential != null) {
                    String recipient = credential.getSelectedAccountName();
                    Logger.d("DEE_ recipient=" + recipient);
                    // Every successful sign-in overwrites the stored recipient with the signed-in
                    // account, replacing any address typed earlier.
                    userPrefs.edit().putString("gmail_email_recipient", recipient).apply();

                    setRecipientAddressTitle(recipient);
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null) {
                progressDialog.hide();
            }
            if (mLastError != null) {
                // The error dialog's result returns under REQUEST_GOOGLE_PLAY_SERVICES, and
                // RESULT_OK there retries signIn.
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // Opens the consent screen carried by the exception; RESULT_OK under
                    // REQUEST_AUTHORIZATION reruns signIn. The stored flag is not changed while
                    // consent is pending.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            Constants.REQUEST_AUTHORIZATION);
                } else {
                    Logger.d("AAG_ The following error occurred:\n"
                            + mLastError.getMessage());
                    // Any other failure marks the user signed out, which also turns the switch
                    // off.
                    setLoggedIn(false);
                }
            } else {
                // A cancel without a stored error changes no state.
                Logger.d("AAG_ Request cancelled.");
            }
        }
    }

    /**
     * Kept as a public static nested class so the fragment manager can recreate it on its own; it
     * shares state with the activity only through the outer static fields.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat {
        PrefsFragment fragment;
        Context appContext;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The widget keys in this resource differ from the user_prefs keys they mirror, such
            // as "gmail_only_wifi" versus "gmail_email_only_wifi", so each listener copies its
            // value into user_prefs by hand.
            addPreferencesFromResource(R.xml.settings_cloud_gmail_autoemail);

            fragment = this;
            appContext = getActivity().getApplicationContext();

            // Assigned to the static field so setLoggedIn and the activity can check or uncheck it
            // from outside the fragment.
            syncSwitch = (SwitchPreferenceCompat) findPreference("gmail_synchronize");
            syncSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets the switch flip at once. A failed sign-in later turns it
                    // back off through setLoggedIn, without calling this listener again.
                    boolean value = Boolean.valueOf(newValue.toString());
                    if (value) {
                        /** Enable connectivity for login to Google account */
                        Utility.enableConnectivityNetvork(appContext);

                        ((GmailAutoEmailActivity) getActivity()).signIn();
                    } else {
                        logOut();
                    }

                    return true;
                }
            });

            Preference button = findPreference("gmail_make_sync");
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sending starts only when the switch is on, which is the logged-in state.
                    if (syncSwitch.isChecked()) {
                        ((GmailAutoEmailActivity) getActivity()).uploadFiles(appContext);
                    } else {
                        Logger.d("AAG_ google_drive_synchronize not checked");
                    }
                    return false;
                }
            });

            SwitchPreferenceCompat wifiPref = (SwitchPreferenceCompat) findPreference("gmail_only_wifi");
            // The widget is initialized from user_prefs, with false as the default; the listener
            // below keeps the two in step.
            wifiPref.setChecked(userPrefs.getBoolean("gmail_email_only_wifi", false));
            wifiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = Boolean.valueOf(newValue.toString());
                    userPrefs.edit().putBoolean("gmail_email_only_wifi", value).apply();
                    return true;
                }
            });

            SwitchPreferenceCompat notifyPref = (SwitchPreferenceCompat) findPreference("gmail_notification");
            // Notifications default to on when nothing has been stored yet.
            notifyPref.setChecked(userPrefs.getBoolean("gmail_email_notification", true));
            notifyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = Boolean.valueOf(newValue.toString());
                    userPrefs.edit().putBoolean("gmail_email_notification", value).apply();
                    return true;
                }
            });

            // Read once when the preferences are built; a later account change does not update
            // this fallback until the fragment is created again.
            final String recipientForSending = appContext.getSharedPreferences("main_prefs", Context.MODE_PRIVATE)
                    .getString("accountName", null);

            recipientPreference = findPreference("gmail_email_recipient");
            // Shows the stored recipient or, failing that, the account name; if both are null, the
            // default title is shown.
            setRecipientAddressTitle(userPrefs.getString("gmail_email_recipient", recipientForSending));

            recipientPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog activity gets a title, input type and current text. It is started
                    // from the activity, not the fragment, so its result lands in
                    // GmailAutoEmailActivity.onActivityResult under the recipient request code.
                    Intent intent = new Intent(appContext, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.gmail_email_recipient_title));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    intent.putExtra("text", userPrefs.getString("gmail_email_recipient", recipientForSending));
                    getActivity().startActivityForResult(intent, Constants.REQUEST_GMAIL_EMAIL_RECIPIENT);
                    return false;
                }
            });

            subjectPreference = findPreference("gmail_email_subject");
            // Uses the same application-name default as the blank-subject fallback in
            // onActivityResult, so the title and stored value agree.
            setSubjectTitle(userPrefs.getString(
                    "gmail_email_subject", Utility.getApplicationName(appContext)));
            subjectPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(appContext, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.gmail_email_subject_title));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    intent.putExtra("text", userPrefs.getString(
                            "gmail_email_subject", Utility.getApplicationName(appContext)));
                    getActivity().startActivityForResult(intent, Constants.REQUEST_GMAIL_EMAIL_SUBJECT);
                    return false;
                }
            });

            bodyPreference = findPreference("gmail_email_body");
            // Defaults to "", which the title setter shows as the empty placeholder.
            setBodyTitle(appContext, userPrefs.getString("gmail_email_body", ""));
            bodyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(appContext, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.gmail_email_body_title));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    intent.putExtra("text", userPrefs.getString("gmail_email_body", ""));
                    getActivity().startActivityForResult(intent, Constants.REQUEST_GMAIL_EMAIL_BODY);
                    return false;
                }
            });
        }

        /**
         * Clears the account before the flag, so the next switch-on goes through account
         * selection; setChecked(false) inside setLoggedIn does not refire the switch listener.
         */
        private void logOut() {
            ((GmailAutoEmailActivity) getActivity()).signOut();
            setLoggedIn(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated without a parent and passed as a View, so the root is sized
        // match-parent in both directions instead of using its XML layout attributes.
        super.setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat events from a held key are skipped; only the first event of a press calls
        // moveToBack.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            moveToBack();
        }

        return super.onKeyDown(keyCode, event);
    }

    public void uploadFiles(Context context) {
        // When the device is offline, or on mobile data while Wi-Fi-only is set, nothing is sent
        // and no message is shown.
        final boolean isWifiOnly = userPrefs.getBoolean("gmail_email_only_wifi", false);
        if (Utility.isDeviceOnline(context, isWifiOnly)) {
            Logger.d("AAG_ uploadFiles");

            List<File> files = new ArrayList<>();
            // All records in the database are considered, not only those added since the last
            // send.
            List<Records> recordsFromDB = DBRecordsManager.getDataSource(context).read();
            // Entry 4 of this array is the default limit when none is stored, so the array must
            // have at least five entries.
            String[] fileMaxSizeArray = context.getResources().getStringArray(R.array.cloud_file_size_value);
            for (int f = 0; f < recordsFromDB.size(); f++) {
                File file = new File(recordsFromDB.get(f).getFilepath());
                // The comparison is inclusive: with a stored limit of "20", a file whose
                // getMBSizeFromSize value is 20 is kept and one of 21 is dropped. A path whose
                // file no longer exists has length 0, so it passes.
                if (FileUtils.getMBSizeFromSize(file.length()) <=
                        Integer.parseInt(userPrefs.getString("cloud_file_size_limit", fileMaxSizeArray[4]))) {
                    files.add(file);
                }
            }
            File[] fileUploadArray = files.toArray(new File[files.size()]);

            // The filtered files are passed as an array along with this activity, the context and
            // user_prefs; sending happens inside GmailEmailUploadTask.
            new GmailEmailUploadTask().upload(this, context, userPrefs, fileUploadArray);
        }
    }
}
