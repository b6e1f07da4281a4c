/*
 * Settings screen that connects call-recording sync to Google Drive and uploads recordings on
 * demand. The preference fragment turns sync on or off, sets an upload folder name, and holds the
 * Wi-Fi-only and notification switches. Turning sync on calls signIn, which checks Google Play
 * services, then that an account is selected (through chooseAccount and the picker), then the
 * network, and finally runs MakeRequestTask. That task lists a few Drive files to prove access,
 * and its outcome sets the stored login flag and the switch through setLoggedIn. Results from the
 * picker, the consent screen, Play services and the folder dialog return through onActivityResult,
 * which mostly calls signIn again. The static userPrefs, syncPreference and folderPreference
 * fields are shared by the activity and the fragment.
 */
package ru.zenvotia.callrecorder.clouds;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.googledrive.GoogleDriveUploadTask;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.databases.RecordsDataSource;
import ru.zenvotia.callrecorder.dialogs.PreferenceDialogActivity;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class CloudGoogleDriveActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
	/**
	 * Built in onCreate with no account. The account name is set by chooseAccount or the picker
	 * result and cleared by signOut.
	 */
	GoogleAccountCredential 			credential;
	/**
	 * A new dialog is made on every signIn. It is shown only in MakeRequestTask.onPreExecute and
	 * hidden when the task finishes or is cancelled.
	 */
	ProgressDialog						progressDialog;
	Context								appContext;
    /**
     * Static so the static fragment and the static setLoggedIn can read it. It stays null until
     * the first onCreate assigns it.
     */
    static SharedPreferences			userPrefs;
	/**
	 * Request codes that onActivityResult uses to tell results apart.
	 * REQUEST_PERMISSION_GET_ACCOUNTS also links a permission grant back to chooseAccount through
	 * its annotation.
	 */
	private static final int			RESOLVE_CONNECTION_REQUEST_CODE = 1004;
	private static final int			REQUEST_ACCOUNT_PICKER = 1000;
	private static final int			REQUEST_AUTHORIZATION = 1001;
	private static final int			REQUEST_GOOGLE_PLAY_SERVICES = 1002;
	private static final int			REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
	static final int					REQUEST_DIRECTORY = 665;

	/**
	 * Filled in by PrefsFragment.onCreatePreferences. setLoggedIn checks syncPreference for null,
	 * but setFolder uses folderPreference directly, so it needs the fragment's preferences loaded
	 * first.
	 */
	static SwitchPreferenceCompat 		syncPreference;
	static Preference					folderPreference;

	@Override
	public void setContentView(int layoutResID) {
		// Inflates the layout with no parent and hands the resulting view to the superclass.
		super.setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which restores a saved PrefsFragment that reads it.
		userPrefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingsactivity_layout);
		setTitle(R.string.google_drive);
		
		appContext = this.getApplicationContext();
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			Utility.setActionBarBackgroundColor(actionBar, appContext);
		}
		
		// Only on first creation. After recreation the fragment manager restores the existing
		// PrefsFragment, so replacing it again would only rebuild it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content, new PrefsFragment()).commit();
		}
		
		// Initialize credentials.
		credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(Constants.GOOGLEDRIVE_SCOPES)).setBackOff(new ExponentialBackOff());

    }

    /**
     * Binds each preference to keys in the activity's static userPrefs and forwards sign-in,
     * sign-out and upload actions to the hosting CloudGoogleDriveActivity.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat {
        Context context;
        PrefsFragment fragment;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings_cloud_google_drive);
            fragment = this;
            context = getActivity().getApplicationContext();

            // This switch acts as a trigger. The login state this code reads back is the separate
            // "cloud_google_drive" flag, which setLoggedIn writes and copies onto the switch.
            syncPreference = (SwitchPreferenceCompat) findPreference("google_drive_synchronize");

            syncPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true accepts the change, so the switch shows on before sign-in
                    // finishes. Each failure path in signIn calls setLoggedIn(false), which turns
                    // it back off.
                    boolean enable = Boolean.valueOf(newValue.toString());
                    if (enable) {
                        Utility.enableConnectivityNetvork(context);
                        ((CloudGoogleDriveActivity)getActivity()).signIn();
                    } else {
                        logOut();
                    }
                    return true;
                }
            });

            // set folder preference
            folderPreference = findPreference("google_drive_folder");
            // The title shows the stored folder name, or the application_folder string when none
            // is saved yet.
            setFolder(userPrefs.getString("cloud_google_drive_directory_name", context.getResources().getString(R.string.application_folder)));

            folderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Intent intent = new Intent(context, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.cloud_upload_folder));
                    intent.putExtra("inputtype", EditorInfo.TYPE_CLASS_TEXT);
                    intent.putExtra("text", userPrefs.getString("cloud_google_drive_directory_name", context.getResources().getString(R.string.application_folder)));
                    // Started from the activity so the result reaches its onActivityResult under
                    // REQUEST_DIRECTORY, where the name is saved and the title updated.
                    getActivity().startActivityForResult(intent, REQUEST_DIRECTORY);
                    return false;
                }
            });

            Preference googleDriveMakeSyncPref = findPreference("google_drive_make_sync");
            googleDriveMakeSyncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A manual upload runs only while the sync switch is on. Otherwise the click
                    // is only logged.
                    if (syncPreference.isChecked()) {
                        ((CloudGoogleDriveActivity)getActivity()).uploadFiles(context);
                    } else {
                        Logger.d("RJM_ google_drive_synchronize not checked");
                    }
                    return false;
                }
            });


            SwitchPreferenceCompat wifiOnly = (SwitchPreferenceCompat) findPreference("google_drive_only_wifi");
            // The default is false. The same key is read by signIn and uploadFiles to limit
            // network use to Wi-Fi.
            wifiOnly.setChecked(userPrefs.getBoolean("cloud_google_drive_only_wifi", false));
            wifiOnly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enable = Boolean.valueOf(newValue.toString());
                    userPrefs.edit().putBoolean("cloud_google_drive_only_wifi", enable).apply();
                    return true;
                }
            });

            SwitchPreferenceCompat notificationCheck = (SwitchPreferenceCompat) findPreference("google_drive_notification");
            // Defaults to true when the key has never been written. Each change is saved right
            // away with apply.
            notificationCheck.setChecked(userPrefs.getBoolean("cloud_google_drive_notification", true));
            notificationCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enable = Boolean.valueOf(newValue.toString());
                    userPrefs.edit().putBoolean("cloud_google_drive_notification", enable).apply();
                    return true;
                }
            });

        }

        /**
         * Clears the account, then writes the flag as false and unchecks the switch.
         */
        private void logOut() {
            ((CloudGoogleDriveActivity) getActivity()).signOut();
            setLoggedIn(false);
        }

    }
    private boolean getCheckedSync() {
        return false;
    }
    /**
     * Changing the switch with setChecked does not call its change listener, so setting false here
     * does not trigger logOut again.
     */
    public static void setLoggedIn(boolean isLoggedIn) {
        userPrefs.edit().putBoolean("cloud_google_drive", isLoggedIn).apply();

        if (syncPreference != null) {
            syncPreference.setChecked(isLoggedIn);
        }
    }

	/**
	 * Only ConnectionResult.SUCCESS counts. A missing, disabled or outdated Play services returns
	 * false.
	 */
	private boolean isGooglePlayServicesAvailable() {
	    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
	    return connectionStatusCode == ConnectionResult.SUCCESS;
	}

	private void acquireGooglePlayServices() {
	    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
	    // A dialog appears only for errors the user can resolve. For other codes nothing is shown,
	    // but signIn still marks the user logged out.
	    if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
	        showPlayServicesError(connectionStatusCode);
	    }
	}

	private static void setFolder(String value) {
		folderPreference.setTitle(value);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every item returns true, including ones not matched here. Only the home button acts,
    	// going back through moveToBack.
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			moveToBack();
    			break;
    		default:
    			break;
    	}
    	
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_BACK:
    			// A repeat count of 0 makes a held key act once. The event still goes on to
    			// super.onKeyDown.
    			if (event.getRepeatCount() == 0) {
    				moveToBack(); 
    			}
    			break;
    	}

    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onStart() {
		super.onStart();
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Re-syncs the switch with the stored flag each time the screen comes back. The default is
    	// false.
    	setLoggedIn(userPrefs.getBoolean("cloud_google_drive", false));
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }
	
    void showPlayServicesError(final int connectionStatusCode) {
	    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    // The outcome of the user's action in this dialog returns to onActivityResult as
	    // REQUEST_GOOGLE_PLAY_SERVICES.
	    Dialog dialog = apiAvailability.getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
	    dialog.show();
	}
    // Picks the Google account, asking for the GET_ACCOUNTS permission first
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
    	// The account name is kept in "main_prefs", not "user_prefs". A saved name of an account
    	// still on the device skips the picker, and signIn is retried with it.
    	if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
    		String accountName = getSharedPreferences("main_prefs", Context.MODE_PRIVATE).getString("accountName", null);
    		if (accountName != null && credential.setSelectedAccountName(accountName).getSelectedAccountName() != null) {
    			Logger.d("RJM_ accountName=" + accountName);
				signIn();
    		} else {
    			// The chosen account returns under REQUEST_ACCOUNT_PICKER, where it is saved and
    			// signIn runs again.
    			startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    			
    		}
    	} else {
    		// If the user grants the permission, EasyPermissions calls chooseAccount again through
    		// @AfterPermissionGranted. If they deny it, nothing further happens.
    		EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).", REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != Activity.RESULT_OK) {
                	Utility.showMessage(appContext, "This app requires Google Play Services. Please install Google Play Services on your device and relaunch this app.");
                } else {
					// Play services is now resolved, so sign-in starts over from the first check.
					signIn();
				}
                break;

            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker changes nothing. signIn already set the flag to false before
                // it opened the picker.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences settings = getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Saved to "main_prefs" so chooseAccount can skip the picker on later
                        // sign-ins.
                        editor.putString("accountName", accountName);
                        editor.apply();
                        credential.setSelectedAccountName(accountName);
						signIn();
                    }
				}
                break;
                
            case REQUEST_AUTHORIZATION:
            	Logger.i("RJM_ REQUEST_AUTHORIZATION yes");
                // After the user grants consent, signIn runs MakeRequestTask again with the same
                // account.
                if (resultCode == Activity.RESULT_OK) {
                	signIn();
                	Logger.d("RJM_ App is authorized, you can go back to sending the API request");
                } else {
                	Logger.d("RJM_ User denied access, show him the account chooser again");

                }
                break;
                
            case RESOLVE_CONNECTION_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                	Logger.d("RJM_ RESOLVE_CONNECTION_REQUEST_CODE OK");
					// On success this goes straight to uploading instead of re-running signIn.
					uploadFiles(getApplicationContext());
                } else {
                	Logger.d("RJM_ RESOLVE_CONNECTION_REQUEST_CODE else no result");
					Utility.showMessage(appContext, R.string.cannot_connect_to_current_user_profile);
                }
            	break;
            	
            case REQUEST_DIRECTORY:
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                	String value = data.getExtras().getString("value");
                	// An empty or all-space name falls back to the default. For example, "   " is
                	// stored as the application_folder string.
                	if (value == null || value.trim().equalsIgnoreCase("")) {
                		value = getResources().getString(R.string.application_folder);
                	}
                	userPrefs.edit().putString("cloud_google_drive_directory_name", value).apply();
                	setFolder(value);
                }
        	break;
        }
    }



	/**
	 * The checks run in a fixed order: Play services, account, network. For example, with no
	 * account it sets the flag false and opens chooseAccount. When the picker returns OK, signIn
	 * runs again and this time passes the account check.
	 */
	public void signIn() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(appContext.getString(R.string.connecting_dotted));
		boolean preferenceOnlyWiFi = userPrefs.getBoolean("cloud_google_drive_only_wifi", false);

		if (!isGooglePlayServicesAvailable()) {
            Logger.d("RJM_ not isGooglePlayServicesAvailable");
			acquireGooglePlayServices();
			setLoggedIn(false);
		} else if (credential.getSelectedAccountName() == null) {
			Logger.d("RJM_ getSelectedAccountName null");
			setLoggedIn(false);
			chooseAccount();
		} else if (Utility.isDeviceOnline(appContext, preferenceOnlyWiFi)) {
			new MakeRequestTask(credential).execute();
		} else {
			Utility.showMessage(appContext, R.string.network_is_not_available);
            setLoggedIn(false);
		}


	}

	/**
	 * If the device is online (Wi-Fi only when the user asked for it), uploads
	 * the recordings that are within the configured size limit to Google Drive.
	 */
	public void uploadFiles(Context context) {
		// only wifi preference
		boolean preferenceOnlyWiFi = userPrefs.getBoolean("cloud_google_drive_only_wifi", false);

		// Applies the same Wi-Fi-only rule as signIn before any database read.
		boolean isOnline = Utility.isDeviceOnline(context, preferenceOnlyWiFi);
		if (isOnline) {
            Logger.d("RJM_ uploadFiles");
			List<File> listRecordsToSend = new ArrayList<File>();

            RecordsDataSource dbRecords = DBRecordsManager.getDataSource(context);
            // Every stored record is considered. Filtering is by file size only.
            List<Records> listRecords = dbRecords.read();
            String [] cloudSendingSizeLimit = context.getResources().getStringArray(R.array.cloud_file_size_value);

            for (int i = 0; i < listRecords.size(); i++) {
                File file = new File(listRecords.get(i).getFilepath());

                // The limit is the stored "cloud_file_size_limit" string, defaulting to entry 4 of
                // cloud_file_size_value, parsed as an integer of megabytes. For example, with a
                // limit of "10", a 12 MB recording is skipped. A missing file has length 0 and so
                // passes. A stored value that is not an integer makes parseInt throw.
                if (FileUtils.getMBSizeFromSize(file.length()) <= Integer.parseInt(userPrefs.getString("cloud_file_size_limit", cloudSendingSizeLimit[4]))) {
                    listRecordsToSend.add(file);
                }
            }

            // The array can be empty when no record fits the limit. It is passed on as is.
            File[] filesToSend = listRecordsToSend.toArray(new File[listRecordsToSend.size()]);

            new GoogleDriveUploadTask().upload(this, context, userPrefs, filesToSend);
		} else {
			Utility.showMessage(appContext, R.string.network_is_not_available);
		}
	}

    /**
     * Clears both the credential's account and the saved name, so the next chooseAccount opens the
     * picker. Putting null into SharedPreferences removes the key.
     */
    private void signOut(){
        if (credential != null){
            credential.setSelectedAccount(null);
            SharedPreferences settings = getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accountName", null);
            editor.apply();
        }
    }



    /**
     * Writes the string to a temporary file in the cache directory and returns a one-entry map
     * from the file's absolute path to its size in bytes. The writer uses the platform default
     * charset, so size counts encoded bytes: "{}" gives 2. The suffix has no dot, so the name ends
     * in "json" right after the random part. Errors from creating or writing propagate, while
     * close errors are ignored.
     */
    public static HashMap<String, Long> writeToFileAndGetPath(Context context, String data) throws IOException {
		HashMap<String, Long> fileInfo = new HashMap<String,Long>();
		File file;
		OutputStreamWriter osw = null;
		try {
			file = File.createTempFile(UUID.randomUUID().toString(), "json", context.getCacheDir());
			// Deleted only when the VM exits. Callers that want the file gone sooner must delete
			// it themselves.
			file.deleteOnExit();
			osw = new OutputStreamWriter(new FileOutputStream(file));
			osw.write(data);
			// Flushed first, so the file's length counts every written byte.
			osw.flush();
			long size = file.length();
			fileInfo.put(file.getAbsolutePath(), size);
		} finally {
			if (osw != null) {
				try {
					osw.close();
				} catch (Exception ex) {
				}
			}

		}
		return fileInfo;
	}


    /**
     * Hides the keyboard, performs the normal back action, and turns off the exit transition
     * animation.
     */
    private void moveToBack() {
    	Utility.hideKeyboard(this);
    	onBackPressed();
    	overridePendingTransition(0, 0);
    }

	/**
	 * An asynchronous task that handles the Drive API call.
	 * Placing the API calls in their own task ensures the UI stays responsive.
	 */
	private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {
		/**
		 * A Drive client built for each task from the selected account's credential. mLastError
		 * carries a failure from the background thread to onCancelled.
		 */
		private Drive mService = null;
		private Exception mLastError = null;

		MakeRequestTask(GoogleAccountCredential credential) {
		    if (credential == null) {
				Logger.d("RJM_ credential null");
			}
			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
			// The root URL can be overridden with the "google.api.root.url" system property.
			// Otherwise Drive's default endpoint is used.
			mService = new Drive.Builder(transport, jsonFactory, credential)
					.setApplicationName(Utility.getApplicationName(CloudGoogleDriveActivity.this.getApplicationContext()))
					.setRootUrl(System.getProperty("google.api.root.url", Drive.DEFAULT_ROOT_URL))
					.build();
        }

		/**
		 * Background task to call Drive API.
		 * @param params no parameters needed for this task.
		 */
		@Override
		protected List<String> doInBackground(Void... params) {
			Logger.d("RJM_ MakeRequestTask doInBackground");
			try {
				return getDataFromApi();
			} catch (Exception e) {
				mLastError = e;
				// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and that
				// is where mLastError is examined.
				cancel(true);
				return null;
			}
		}

		/**
		 * Fetch a list of up to 10 file names and IDs.
		 * @return List of Strings describing files, or null if the response
		 *         has no items.
		 * @throws IOException
		 */
		private List<String> getDataFromApi() throws IOException {
			Logger.d("RJM_ MakeRequestTask getDataFromApi");
			// Get a list of up to 10 files.
			List<String> fileInfo = new ArrayList<>();
			// This authorized call also tests sign-in. A missing token or consent surfaces here as
			// an exception, for example UserRecoverableAuthIOException.
			FileList result = mService.files().list().setMaxResults(10).execute();
			if (result != null) {
				List<com.google.api.services.drive.model.File> files = result.getItems();
				// A response with no items list yields null, and an empty list yields an empty
				// result. showResult treats both as not logged in, so a Drive with no files leaves
				// the flag false.
				if (files != null) {
					for (com.google.api.services.drive.model.File file : files) {

						fileInfo.add(String.format("%s (%s)\n", file.getTitle(), file.getId()));
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
			return fileInfo;
		}


		@Override
		protected void onPreExecute() {
			Logger.i("RJM_ getDataFromApi onPreExecute");
			if (progressDialog != null)
			{
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(List<String> output) {
			showResult(output);
		}

		protected void showResult(List<String> output) {
			Logger.i("RJM_ getDataFromApi onPostExecute");
			if (progressDialog != null)
			{
				progressDialog.hide();
			}

			// Any non-empty listing counts as a successful sign-in.
			if (output == null || output.size() == 0) {
				Logger.d("RJM_  No results returned ");
				setLoggedIn(false);
			} else {
				// The header line is added only for the log message. The list is not used further.
				output.add(0, "Data retrieved using the Drive API:");
				Logger.d("RJM_  mOutputText=" + TextUtils.join("\n", output));
				setLoggedIn(true);
			}
		}

		@Override
		protected void onCancelled() {
			Logger.i("RJM_ getDataFromApi onCancelled");
			if (progressDialog != null)
			{
				progressDialog.hide();
			}
			// A Play services error reopens its dialog. An auth error opens Google's consent
			// screen with REQUEST_AUTHORIZATION, whose OK result re-runs signIn. Any other error
			// marks the user logged out.
			if (mLastError != null) {
				Logger.d("RJM_ mLastError error");
			    if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
			        showPlayServicesError(((GooglePlayServicesAvailabilityIOException) mLastError).getConnectionStatusCode());
			   
			    } else if (mLastError instanceof UserRecoverableAuthIOException) {
			    	Logger.i("RJM_ UserRecoverableAuthIOException yes");
			        startActivityForResult(((UserRecoverableAuthIOException) mLastError).getIntent(), REQUEST_AUTHORIZATION);
			   
			    } else {
						Logger.d("RJM_ mLastError.getMessage()=" + mLastError.getMessage());
						setLoggedIn(false);
			    }
			} else {
				Logger.d("RJM_ mLastError null");

			}
		}
	}


	@Override
	public void onPermissionsGranted(int requestCode, List<String> list) {
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> list) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding here lets EasyPermissions find and call the method annotated with the
		// matching request code, chooseAccount.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}



}
