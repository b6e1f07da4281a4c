/*
 * A settings screen for automatically emailing call recordings. The activity hosts a preference
 * fragment, which stores its preferences in static fields shared with the activity and sets their
 * titles from the "user_prefs" SharedPreferences. Tapping a text setting opens
 * PreferenceDialogActivity for a result; onActivityResult writes the returned "value" extra back
 * to prefs and refreshes the title through the static helpers. The sync switch stores an on/off
 * flag. Both the manual sync and the connection test hand work to the shared AutoEmailUploadTask
 * instance, so the fragment must have populated the static fields before any helper or result
 * handler runs.
 */
package ru.zenvotia.callrecorder.clouds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.auto_email.AutoEmailUploadTask;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.dialogs.PreferenceDialogActivity;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class AutoEmailActivity extends AppCompatActivity{

    /**
     * These static fields are shared between the activity and PrefsFragment. They are assigned
     * only in onCreatePreferences, so every title setter and the result handler depend on the
     * fragment having been created first.
     */
    static Preference loginPreference;
    static Preference passwordPreference;
    static Preference recipientPreference;
    static Preference subjectPreference;
    static Preference portPreference;
    static Preference bodyPreference;
    static SwitchPreferenceCompat syncSwitch;
    /**
     * The "user_prefs" store is assigned in onCreate and read by the fragment, the result handler
     * and both upload paths.
     */
    static SharedPreferences prefs;

    /**
     * Set in onCreate; the application context is passed to the title helpers that read bracketed
     * placeholder strings from resources.
     */
    Context appContext;
    AppCompatActivity activity;

    /**
     * A login that is empty after trimming, such as "   ", falls back to the default title
     * resource, so the row never shows a blank title.
     */
    private static void setLoginTitle(String login) {

        if(!login.trim().equalsIgnoreCase(""))
            loginPreference.setTitle(login);
        else loginPreference.setTitle(R.string.email_email_login_title);

    }

    /**
     * The mask length follows the untrimmed string, so "ab c" shows as four asterisks. A password
     * made only of spaces gets the bracketed placeholder instead of asterisks.
     */
    private static void setPassTitle(Context context, String pass) {

        // Mask the password with one asterisk per character
        if(!pass.trim().equalsIgnoreCase("")){
            String passBody = "";
            for(int i = 0; i < pass.length(); i++){
                passBody = passBody + "*";
            }
            passwordPreference.setTitle(passBody);

        }else passwordPreference.setTitle("<" + context.getResources().getString(R.string.email_email_pass_title) + ">");


    }

    /**
     * The port is shown exactly as stored, with no numeric check. A blank value shows the port
     * summary string in angle brackets.
     */
    private static void setPortTitle(Context context, String port) {

        if(!port.trim().equalsIgnoreCase("")){
            portPreference.setTitle(port);

        }else portPreference.setTitle("<" + context.getResources().getString(R.string.email_email_port_sum) + ">");


    }

    /**
     * A blank recipient falls back to the default recipient title resource.
     */
    private static void setRecipientAddressTitle(String login) {

        if(!login.trim().equalsIgnoreCase(""))
            recipientPreference.setTitle(login);
        else recipientPreference.setTitle(R.string.email_email_recipient_title);
    }

    /**
     * No blank check is made here, because callers already use the application name as the subject
     * fallback.
     */
    private static void setSubjectTitle(String subject) {

        subjectPreference.setTitle(subject);
    }

    /**
     * A blank body shows the body title string in angle brackets as a placeholder.
     */
    private static void setBodyTitle(Context context, String body) {

        if(!body.trim().equalsIgnoreCase(""))
            bodyPreference.setTitle(body);
        else bodyPreference.setTitle("<" + context.getResources().getString(R.string.email_email_body_title) + ">");
    }

    /**
     * The flag is written under "email_email" and mirrored on the switch, so the stored state and
     * the visible state change together. apply() writes in the background.
     */
    private static void setLoggedIn(boolean loggedIn) {

        prefs.edit().putBoolean("email_email", loggedIn).apply();
        syncSwitch.setChecked(loggedIn);
    }

    /**
     * The keyboard is hidden before leaving, so it does not stay open over the previous screen.
     * The zero transition, called after onBackPressed, suppresses the exit animation.
     */
    private void moveToBack() {

        Utility.hideKeyboard(this);

        onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Each request code maps to one preference key. Only RESULT_OK with non-null extras is
     * handled, so a cancelled dialog leaves the stored value and title unchanged. Fallbacks for a
     * missing "value" differ per key: an empty string for most, "465" for the port, and the
     * application name for the subject.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){

            case Constants.REQUEST_AUTO_EMAIL_LOGIN:
                if(resultCode == Activity.RESULT_OK){
                    if(null != data && null != data.getExtras()){
                        String result = data.getExtras().getString("value");
                        if(null == result) result = "";

                        prefs.edit().putString("email_email_sender_login", result).apply();
                        setLoginTitle(result);
                    }
                }
                break;

            case Constants.REQUEST_AUTO_EMAIL_PASS:

                if(resultCode == Activity.RESULT_OK){
                    if(null != data && null != data.getExtras()){
                        String result = data.getExtras().getString("value");
                        if(null == result) result = "";

                        prefs.edit().putString("email_email_password", result).apply();
                        setPassTitle(appContext, result);
                    }
                }
                break;
            case Constants.REQUEST_AUTO_EMAIL_PORT:

                if(resultCode == Activity.RESULT_OK){
                    if(null != data && null != data.getExtras()){
                        String result = data.getExtras().getString("value");
                        // A missing port falls back to "465", the same default the fragment uses
                        // when reading this key. A blank string, however, is stored as given and
                        // shown as the placeholder.
                        if(null == result) result = "465";

                        prefs.edit().putString("email_email_port", result).apply();
                        setPortTitle(appContext, result);
                    }
                }
                break;
            case Constants.REQUEST_AUTO_EMAIL_RECIPIENT:

                if(resultCode == Activity.RESULT_OK){
                    if(null != data && null != data.getExtras()){
                        String result = data.getExtras().getString("value");
                        if(null == result) result = "";

                        prefs.edit().putString("email_email_recipient", result).apply();
                        setRecipientAddressTitle(result);
                    }
                }
                break;
            case Constants.REQUEST_AUTO_EMAIL_SUBJECT:

                if(resultCode == Activity.RESULT_OK){
                    if(null != data && null != data.getExtras()){
                        String result = data.getExtras().getString("value");
                        // A missing or whitespace-only subject is replaced with the application
                        // name before saving, so this path always stores a non-blank subject.
                        if(null == result || result.trim().equalsIgnoreCase(""))
                            result = Utility.getApplicationName(appContext);

                        prefs.edit().putString("email_email_subject", result).apply();
                        setSubjectTitle(result);
                    }
                }
                break;
            case Constants.REQUEST_AUTO_EMAIL_BODY:

                if(resultCode == Activity.RESULT_OK){
                    if(null != data && null != data.getExtras()){
                        String result = data.getExtras().getString("value");
                        // A whitespace-only body such as "  " is normalised to "" before saving,
                        // which makes setBodyTitle show its placeholder.
                        if(null == result || result.trim().equalsIgnoreCase("")) result = "";

                        prefs.edit().putString("email_email_body", result).apply();
                        setBodyTitle(appContext, result);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prefs must be assigned before super.onCreate, which restores a saved PrefsFragment, and
        // before the fragment transaction below, because onCreatePreferences reads prefs straight
        // away.
        prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);

        // The application context is kept for the result handler, which calls helpers that outlive
        // no particular view.
        activity = this;
        appContext = activity.getApplicationContext();

        setContentView(R.layout.settingsactivity_layout);
        setTitle(R.string.auto_email);

        // getSupportActionBar can return null when the theme provides no action bar, so its up
        // button and color are set only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if(null != actionBar){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Utility.setActionBarBackgroundColor(actionBar, appContext);
        }

        // On recreation the fragment manager restores the existing PrefsFragment, so a new one is
        // created only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, new PrefsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the first press of the back key triggers moveToBack; repeats from a held key are
     * ignored. The event is then also passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            moveToBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow in the action bar is handled like back. True is returned for every item, so
        // no menu selection reaches the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                moveToBack();
                break;

        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The layout is inflated with a null parent, and the resulting view is handed to the
     * superclass.
     */
    @Override
    public void setContentView(int resId) {
        super.setContentView(getLayoutInflater().inflate(resId, null));
    }

    private void signOut() {

    }
    /**
     * Called by the sync switch listener when the switch is turned on; it only records the
     * logged-in flag and checks the switch.
     */
    public void signIn() {
        setLoggedIn(true);

    }

    /**
     * The fragment is a static nested class, so the framework can recreate it. It reaches the
     * activity by casting getActivity(), so it must be hosted by AutoEmailActivity.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat{

        Context context;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings_cloud_autoemail);
            // The application context is captured here for the listeners below, which use it for
            // intents, resources and the upload calls.
            context = getActivity().getApplicationContext();

            syncSwitch = (SwitchPreferenceCompat)findPreference("email_synchronize");
            syncSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // newValue is parsed through its string form. "true" enables connectivity and
                    // then signs in; anything else logs out. Returning true accepts the toggle.
                    if (Boolean.valueOf(newValue.toString())) {

                        Utility.enableConnectivityNetvork(context);
                        ((AutoEmailActivity)getActivity()).signIn();
                    } else {

                        logOut();
                    }
                    return true;
                }
            });

            // A manual sync runs only while the sync switch is checked. An IOException from
            // uploadFiles is logged, not rethrown. Returning false leaves the click unconsumed.
            Preference cloudPreference = findPreference("email_make_sync");
            cloudPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    if(syncSwitch.isChecked()){

                        try{
                            ((AutoEmailActivity)getActivity()).uploadFiles(context);

                        }catch(IOException e){

                            Logger.e(e.getMessage());
                        }

                    }else Logger.d("AAG_ google_drive_synchronize not checked");

                    return false;
                }
            });

            SwitchPreferenceCompat onlyWifiPreference = (SwitchPreferenceCompat)findPreference("email_only_wifi");
            // The switch is driven by the separate key "email_email_only_wifi", which the listener
            // keeps in step. uploadFiles reads this key to decide whether a non-Wi-Fi connection
            // counts as online. Default is off.
            onlyWifiPreference.setChecked(prefs.getBoolean("email_email_only_wifi", false));

            onlyWifiPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = Boolean.valueOf(newValue.toString());
                    prefs.edit().putBoolean("email_email_only_wifi", checked).apply();

                    return true;
                }
            });


            SwitchPreferenceCompat notifyPreference = (SwitchPreferenceCompat)findPreference("email_notification");
            // Notifications default to on when the key has never been written. The listener below
            // mirrors changes into the same key.
            notifyPreference.setChecked(prefs.getBoolean("email_email_notification", true));

            notifyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = Boolean.valueOf(newValue.toString());
                    prefs.edit().putBoolean("email_email_notification", checked).apply();

                    return true;
                }
            });

            loginPreference = findPreference("email_login");
            // Each text setting follows the same pattern. Its title comes from prefs. A click
            // opens PreferenceDialogActivity with a title, an input type and the current text as
            // extras.
            setLoginTitle(prefs.getString("email_email_sender_login", ""));
            loginPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(context, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.email_email_login_title));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    intent.putExtra("text", prefs.getString("email_email_sender_login", ""));

                    // The dialog is started from the activity rather than the fragment, so the
                    // result arrives at AutoEmailActivity.onActivityResult under this unchanged
                    // request code.
                    getActivity().startActivityForResult(intent, Constants.REQUEST_AUTO_EMAIL_LOGIN);
                    return false;
                }
            });

            passwordPreference = findPreference("email_email_pass");
            setPassTitle(context, prefs.getString("email_email_password", ""));
            passwordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(context, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.email_email_pass_sum));
                    intent.putExtra("inputtype", InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    intent.putExtra("text", prefs.getString("email_email_password", ""));

                    getActivity().startActivityForResult(intent, Constants.REQUEST_AUTO_EMAIL_PASS);
                    return false;
                }
            });

            portPreference = findPreference("email_email_port");
            // "465" is used as the default both for the title and for the dialog's initial text,
            // matching the fallback in onActivityResult.
            setPortTitle(context, prefs.getString("email_email_port", "465"));
            portPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(context, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.email_email_port_sum));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    intent.putExtra("text", prefs.getString("email_email_port", "465"));

                    getActivity().startActivityForResult(intent, Constants.REQUEST_AUTO_EMAIL_PORT);
                    return false;
                }
            });

            recipientPreference = findPreference("email_email_recipient");
            setRecipientAddressTitle(prefs.getString("email_email_recipient", ""));
            recipientPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(context, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.email_email_recipient_title));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    intent.putExtra("text", prefs.getString("email_email_recipient", ""));

                    getActivity().startActivityForResult(intent, Constants.REQUEST_AUTO_EMAIL_RECIPIENT);
                    return false;
                }
            });

            subjectPreference = findPreference("email_email_subject");
            // When no subject has ever been saved, the application name is shown and offered as
            // the initial dialog text.
            setSubjectTitle(prefs.getString("email_email_subject", Utility.getApplicationName(context)));
            subjectPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(context, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.email_email_subject_title));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    intent.putExtra("text", prefs.getString("email_email_subject", Utility.getApplicationName(context)));

                    getActivity().startActivityForResult(intent, Constants.REQUEST_AUTO_EMAIL_SUBJECT);
                    return false;
                }
            });

            bodyPreference = findPreference("email_email_body");
            setBodyTitle(context, prefs.getString("email_email_body", ""));
            bodyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(context, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.email_email_body_title));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    intent.putExtra("text", prefs.getString("email_email_body", ""));

                    getActivity().startActivityForResult(intent, Constants.REQUEST_AUTO_EMAIL_BODY);
                    return false;
                }
            });

            // The preference itself is passed to the test, so the upload task receives the row
            // that started it.
            final Preference testPreference = findPreference("test_connection");
            testPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    ((AutoEmailActivity)getActivity()).testConnection(context, testPreference);

                    return false;
                }
            });

        }

        /**
         * signOut is called first, and then the flag is cleared, which also unchecks the switch.
         */
        private void logOut() {

            ((AutoEmailActivity)getActivity()).signOut();
            setLoggedIn(false);
        }

    }

    /**
     * A test is the same upload call with a null file array and the test flag set, reusing the
     * shared task instance.
     */
    private void testConnection(Context context, final Preference testPreference) {

        AutoEmailUploadTask mailTask = AutoEmailUploadTask.getInstance();

        mailTask.upload(this, context, prefs, null, true, testPreference);
    }

    /**
     * Nothing is sent when Utility.isDeviceOnline reports offline for the current Wi-Fi-only
     * setting. Otherwise every stored record is read, each file path is turned into a File, and
     * only files within the size limit are sent.
     */
    public void uploadFiles(Context context) throws IOException{

        if(Utility.isDeviceOnline(context, prefs.getBoolean("email_email_only_wifi", false))){
            Logger.d("AAG_ uploadFiles");

            ArrayList<File> files = new ArrayList<File>();

            final List<Records> recordsList = DBRecordsManager.getDataSource(context).read();
            // The fifth entry of this array resource is the default size limit when
            // "cloud_file_size_limit" has never been set.
            String[] stringArray = context.getResources().getStringArray(R.array.cloud_file_size_value);

            // Only attach recordings within the configured size limit
            for(int i = 0; i < recordsList.size(); i++){

                File file = new File(recordsList.get(i).getFilepath());
                // The limit is parsed on each iteration with Integer.parseInt, so a non-numeric
                // stored value throws NumberFormatException. For example, with a limit of "10", a
                // file measured at 12 MB is skipped and one at 10 MB is kept.
                if(FileUtils.getMBSizeFromSize(file.length()) <= Integer.parseInt(prefs.getString("cloud_file_size_limit", stringArray[4]))){
                    files.add(file);
                }

            }

            // The list is copied into a presized array because the upload task takes File[].
            File[] fileArray = new File[files.size()];
            fileArray = files.toArray(fileArray);

            AutoEmailUploadTask mailTask = AutoEmailUploadTask.getInstance();

            // Real uploads pass false for the test flag and no preference, unlike testConnection.
            mailTask.upload(this, context, prefs, fileArray, false, null);
        }
    }
}
