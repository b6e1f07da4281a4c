/*
 * Builds the app's settings screen as a PreferenceActivity with two nested fragments, one for
 * general options and one for recording options. Each fragment sets its widgets by hand from the
 * "user_prefs" SharedPreferences file and installs listeners that write changes back there. Many
 * listeners return false and apply the widget value themselves with setValue or setChecked. Both
 * fragments bind to CallRecorderService between onStart and onStop, so some toggles can ask it to
 * refresh its notification. Choices that need the overlay permission detour through the system
 * settings screen and are settled in onActivityResult, and values edited in separate dialog
 * activities are re-read into summaries on resume.
 */
package ru.zenvotia.callrecorder;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callrecorder.databases.FiltersManager;
import ru.zenvotia.callrecorder.dialogs.AfterRecDurationDialogActivity;
import ru.zenvotia.callrecorder.dialogs.AfterRecSizeDialogActivity;
import ru.zenvotia.callrecorder.dialogs.AutoDeleteDialogActivity;
import ru.zenvotia.callrecorder.dialogs.DirectoryChooserDialog;
import ru.zenvotia.callrecorder.dialogs.PasswordDialogActivity;
import ru.zenvotia.callrecorder.dialogs.RecDelayInDialogActivity;
import ru.zenvotia.callrecorder.dialogs.RecDelayOutDialogActivity;
import ru.zenvotia.callrecorder.ui.CustomCheckBoxPreference;
import ru.zenvotia.callrecorder.ui.CustomPreference;
import ru.zenvotia.callrecorder.ui.CustomSwitchPreference;
import ru.zenvotia.callrecorder.ui.FontsOverride;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.DeviceProfile;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.PrefsConstants;
import ru.zenvotia.callrecorder.utils.StorageUtils;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * Hosts the header list and the two preference fragments; headers come from a paid or free XML
 * resource and are rebuilt on every resume. The fragments are public static nested classes so the
 * framework can create them by class name, which isValidFragment then checks.
 */
public class SettingsActivity extends CustomPreferenceActivity {

	/**
	 * Same list object the framework passes to onBuildHeaders, so after loading it holds the
	 * headers being displayed.
	 */
	List<PreferenceActivity.Header> headers;

	/**
	 * General settings: notification icons, password protection, encryption, .nomedia handling,
	 * recording folder, resetting dialog flags and showing the encryption key. Each widget is
	 * initialised in onCreate from the "user_prefs" file rather than from its own stored value.
	 */
	public static class Prefs1Fragment extends PreferenceFragment {
		SharedPreferences prefs;
		Context context;
		/**
		 * Replaced in onCreate by the stored "recording_folder" or by the external storage root
		 * plus the app folder name. The dialog's storage shortcut buttons and the directory
		 * chooser overwrite it too, and the dialog's text field is seeded from it.
		 */
		String recordingFolder = "/storage/sdcard0/CallRecorder";
		SwitchPreference passprotectPref;
		/**
		 * Null until onServiceConnected delivers the binder and again after onServiceDisconnected,
		 * so every use is preceded by a null check.
		 */
		CallRecorderService recorderService;
		boolean serviceBound;

		/**
		 * Receives the local binder from CallRecorderService; in this fragment the service is only
		 * used to refresh the notification after the application icon toggle.
		 */
		ServiceConnection serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder iBinder) {
				serviceBound = true;
				// The cast assumes the service returns its LocalBinder from onBind; this works
				// only for a service in the same process.
				CallRecorderService.LocalBinder mLocalBinder = (CallRecorderService.LocalBinder) iBinder;
				recorderService = mLocalBinder.getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				recorderService = null;
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings_general2);
			getActivity().setTitle(R.string.general_settings);

			context = getActivity().getApplicationContext();

			// Every key in this fragment is read and written in this private file, except the
			// encryption key dialog, which reads "main_prefs".
			prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

			final SwitchPreference switchApplicationInNotificationBar = (SwitchPreference) findPreference("switch_application_in_notification_bar");
			// Defaults to true when the key has never been written; the two following icon
			// switches use the same default.
			switchApplicationInNotificationBar.setChecked(prefs.getBoolean("icon_application_in_notifications_bar", true));
			switchApplicationInNotificationBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					prefs.edit().putBoolean("icon_application_in_notifications_bar", val).apply();
					// The new value is stored first, then the bound service, if connected, is
					// asked to refresh its notification; when not yet bound the refresh is simply
					// skipped.
					if (recorderService != null)
						recorderService.refreshNotification();
					return true;
				}
			});

			final SwitchPreference switchRecordCallInNotificationBar = (SwitchPreference) findPreference("switch_recording_call_in_notification_bar");
			switchRecordCallInNotificationBar.setChecked(prefs.getBoolean("icon_recording_call_in_notifications_bar", true));
			switchRecordCallInNotificationBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					prefs.edit().putBoolean("icon_recording_call_in_notifications_bar", val).apply();
					return true;
				}
			});

			final SwitchPreference switchRecordedCallInNotificationBar = (SwitchPreference) findPreference("switch_recorded_call_in_notification_bar");
			switchRecordedCallInNotificationBar.setChecked(prefs.getBoolean("icon_recorded_call_in_notifications_bar", true));
			switchRecordedCallInNotificationBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					prefs.edit().putBoolean("icon_recorded_call_in_notifications_bar", val).apply();
					return true;
				}
			});

			passprotectPref = (SwitchPreference) findPreference("passprotect");
			// Syncs the switch with "switch_passprotection" now and again on every resume, because
			// the password itself is set in a separate activity.
			passprotectChecking(passprotectPref);
			passprotectPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The switch is forced off, then the framework applies newValue because the
					// listener returns true. Turning it on only opens PasswordDialogActivity, and
					// onResume re-reads the stored flag into the switch when control returns.
					// Turning it off clears the stored flag at once.
					passprotectPref.setChecked(false);
					if (Boolean.valueOf(newValue.toString().trim())) {
						Intent intent = new Intent(context, PasswordDialogActivity.class);
						startActivity(intent);
					} else {
						prefs.edit().putBoolean("switch_passprotection", false).apply();
					}
					return true;
				}
			});

			final SwitchPreference encryptAudioFiles = (SwitchPreference) findPreference("encrypt_audio_files");
			encryptAudioFiles.setChecked(prefs.getBoolean("encrypt_audio_files_yeah", false));
			encryptAudioFiles.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Only paid installs change this flag. Otherwise the purchase dialog is shown,
					// the widget is reset to unchecked, and returning false stops the framework
					// from applying the change.
					if (Utility.isPaid(context)) {
						boolean val = Boolean.parseBoolean(newValue.toString());
						prefs.edit().putBoolean("encrypt_audio_files_yeah", val).apply();
					} else {
						Utility.payDialog(getActivity());
						encryptAudioFiles.setChecked(false);
						return false;
					}
					return true;
				}
			});

			final CustomCheckBoxPreference createNomediaFile = (CustomCheckBoxPreference) findPreference("recording_is_nomedia");
			Logger.d("DSW_ 0 !val=" + !(prefs.getBoolean("is_nomedia", true)));
			// The checkbox shows the inverse of "is_nomedia", so checked means is_nomedia is
			// false. The default is true, so a fresh install shows the box unchecked.
			createNomediaFile.setChecked(!prefs.getBoolean("is_nomedia", true));
			createNomediaFile.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					Logger.d("DSW_ !val=" + !(val));
					// Stores the inverse. Example: ticking the box (val true) stores is_nomedia
					// false and deletes any .nomedia in the recording folder; unticking stores
					// true and creates an empty .nomedia there.
					prefs.edit().putBoolean("is_nomedia", !(val)).apply();

					String appFolderName = context.getResources().getString(R.string.application_folder);
					// Same default path the recording folder preference below uses.
					String recordingFolderName = prefs.getString("recording_folder", Environment.getExternalStorageDirectory() + File.separator + appFolderName);
					if (!val) {
						File recFolder = new File(recordingFolderName);
						// When the folder does not exist the flag is still saved, but no file is
						// created or deleted.
						if (!recFolder.isDirectory() || !recFolder.exists()) {
							return true;
						}
						File f = new File(recordingFolderName, ".nomedia");

						try {
							// createNewFile returns false without error when the file already
							// exists, so an existing .nomedia is left as it is.
							f.createNewFile();
						} catch (IOException e) {
							Logger.e(e.getMessage());
							return true;
						}
					} else {
						File recFolder = new File(recordingFolderName);
						if (!recFolder.isDirectory() || !recFolder.exists()) {
							return true;
						}
						File f = new File(recordingFolderName, ".nomedia");
						try {
							if (f.exists()) {
								f.delete();
							}
						} catch (Exception e) {
							Logger.e(e.getMessage());
							return true;
						}
					}
					return true;
				}
			});

			// The summary shows the stored folder, or the default built from the external storage
			// root and the localized application folder name.
			final Preference recordingFolderPref = findPreference("recording_folder");
			final String applicationFolderName = context.getResources().getString(R.string.application_folder);
			this.recordingFolder = prefs.getString("recording_folder", Environment.getExternalStorageDirectory() + File.separator + applicationFolderName);
			recordingFolderPref.setSummary(this.recordingFolder);
			recordingFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Builds a custom dialog from path_layout with a label, an editable path, a
					// browse button and two storage shortcut buttons that stay hidden unless more
					// than one storage volume is found.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

					LayoutInflater inflater = getActivity().getLayoutInflater();
					View view = inflater.inflate(R.layout.path_layout, null);
					alertDialogBuilder.setView(view);

					Button sdcard0 = (Button) view.findViewById(R.id.sdcard0);
					Button sdcard1 = (Button) view.findViewById(R.id.sdcard1);
					sdcard0.setVisibility(View.GONE);
					sdcard1.setVisibility(View.GONE);

					final EditText editText = (EditText) view.findViewById(R.id.editText1);

					final ArrayList<StorageUtils.StorageInfo> list = new ArrayList<StorageUtils.StorageInfo>();
					list.addAll(StorageUtils.getStorageList());
					Logger.d("CDX_ getExternalStorageDirectories length=" + list.size());
					for (StorageUtils.StorageInfo storageInfo : list) {
						Logger.d("CDX_ getExternalStorageDirectories=" + storageInfo.getDisplayName());
					}
					Logger.d("CDX_ Environment.getExternalStorageDirectory()= " + Environment.getExternalStorageDirectory());
					// With two or more volumes, sdcard0 fills in the primary external storage and
					// sdcard1 fills in the second entry of the storage list, each with the app
					// folder name appended. With one volume both stay hidden, and only typing or
					// browsing can change the path.
					if (list.size() > 1) {
						sdcard0.setVisibility(View.VISIBLE);
						sdcard1.setVisibility(View.VISIBLE);
						sdcard0.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								recordingFolder = Environment.getExternalStorageDirectory() + File.separator + applicationFolderName;
								editText.setText(recordingFolder);
								// Moves the cursor to the end of the inserted path.
								editText.setSelection(editText.length());
							}
						});

						sdcard1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (list != null) {
									recordingFolder = list.get(1).getDisplayPath() + File.separator + applicationFolderName;
									editText.setText(recordingFolder);
									editText.setSelection(editText.length());
								}
							}
						});
					}

					final TextView textView = (TextView) view.findViewById(R.id.textView1);
					// Neither back nor an outside tap closes the dialog, so it ends only through
					// Cancel or OK.
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setTitle(getResources().getString(R.string.recording_folder));
					textView.setText(getResources().getString(R.string.path_to_folder));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.very_big));
					// Seeded from the field, so a path picked with the shortcuts or the chooser in
					// an earlier, cancelled dialog appears again here.
					editText.setText(recordingFolder);
					editText.setSelection(editText.length());

					Button browseBtn = (Button) view.findViewById(R.id.button1);
					browseBtn.setText(R.string.browse);
					browseBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The chooser is offered only when external storage reports
							// MEDIA_MOUNTED; otherwise an error toast is shown and the path is
							// left unchanged.
							String path = Environment.getExternalStorageState();
							if (path.equals(Environment.MEDIA_MOUNTED)) {
								DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(getActivity(),
										new DirectoryChooserDialog.ChosenDirectoryListener() {
											@Override
											public void onChosenDir(String chosenDir) {
												recordingFolder = chosenDir;
												editText.setText(chosenDir);
												editText.setSelection(editText.length());
											}
										});
								directoryChooserDialog.setNewFolderEnabled(true);
								// The chooser starts from the currently typed path, trimmed, and
								// lets the user create new folders.
								directoryChooserDialog.chooseDirectory(editText.getText().toString().trim());
							} else {
								Logger.e("SD card is not available");
								Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
							}
						}
					});

					alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
					alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The raw field text is both the folder to create and the value
							// stored.
							String fld = editText.getText().toString();
							File path = new File(fld);
							try {
								// A missing path is created with all its parents. If mkdirs fails,
								// the IOException skips the save, leaving the old
								// "recording_folder" and summary in place, and folder_not_exist is
								// shown.
								if (!path.isDirectory() && !path.exists()) {
									if (!path.mkdirs()) {
										throw new IOException("Folder could not be created.");
									}
								}

								prefs.edit().putString("recording_folder", fld).apply();
								// The summary is read back from prefs, with the field value as the
								// fallback.
								recordingFolderPref.setSummary(prefs.getString("recording_folder", recordingFolder));
							} catch (IOException ex) {
								// Any exception raised while showing the toast is logged instead
								// of propagated out of the click handler.
								try {
									Toast.makeText(getActivity(), R.string.folder_not_exist, Toast.LENGTH_LONG).show();
								} catch (Exception ex2) {
									Logger.e(ex2.getMessage());
								}
							} catch (Exception ex3) {
								Logger.e(ex3.getLocalizedMessage());
								try {
									Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
								} catch (Exception ex4) {
									Logger.e(ex4.getMessage());
								}
							}
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					return true;
				}
			});

			Preference restoreAllDialogs = findPreference("restore_all_dialogs");
			restoreAllDialogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Writes false to three flag keys in user_prefs, each with its own apply.
					// Returning false leaves the click unhandled as far as the framework is
					// concerned.
					prefs.edit().putBoolean("ask_perm_read_contacts", false).apply();
					prefs.edit().putBoolean("dontask_favorities_folder", false).apply();
					prefs.edit().putBoolean("unsupported_full_device_set_dont_show_again", false).apply();
					return false;
				}
			});

			Preference secretKey = findPreference("encrypt_key");
			secretKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setCancelable(true);
					alertDialogBuilder.setTitle(R.string.key_encryption);
					LinearLayout alertLayout = new LinearLayout(getActivity());
					alertLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					alertLayout.setOrientation(LinearLayout.HORIZONTAL);
					final TextView keyView = new TextView(getActivity());
					// The key comes from the "main_prefs" file, not user_prefs. When it is absent,
					// the dialog shows key_absent and offers no copy button.
					final String saltValue = getActivity().getSharedPreferences("main_prefs", Context.MODE_PRIVATE).getString(
							"random_salt_audio_file", null);
					keyView.setText((saltValue == null) ? getActivity().getResources().getString(R.string.key_absent) : getActivity().getSharedPreferences(
							"main_prefs", Context.MODE_PRIVATE).getString("random_salt_audio_file", null));
					keyView.setPadding(20, 20, 20, 20);
					keyView.setGravity(Gravity.CENTER);

					keyView.setTextColor(Color.BLACK);
					keyView.setBackgroundColor(Color.WHITE);

					alertLayout.addView(keyView);

					alertDialogBuilder.setView(alertLayout);

					alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

					// Copy is added only when a key exists, matching the null check in onShow.
					if (saltValue != null) {
						alertDialogBuilder.setNegativeButton(android.R.string.copy, null);
					}

					final AlertDialog alertDialog = alertDialogBuilder.create();

					// Button listeners are attached in onShow because getButton returns the
					// buttons only once the dialog is shown. A View listener set this way replaces
					// the dialog's own click handling, so Copy leaves the dialog open while OK
					// dismisses it explicitly.
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

						@Override
						public void onShow(DialogInterface dialogInterface) {

							Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
							b.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									alertDialog.dismiss();
								}
							});
							b.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorAccent));

							if (saltValue != null) {
								Button c = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
								c.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

										// Copies the visible text, which equals saltValue whenever
										// this button exists; the null check covers
										// getSystemService returning null.
										ClipData clip = ClipData.newPlainText(getString(android.R.string.copy), keyView.getText().toString());
										if (clipboard != null) {
											clipboard.setPrimaryClip(clip);
										}
									}
								});
								c.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorAccent));
							}
						}
					});

					alertDialog.show();
					return false;
				}
			});
		}

		/**
		 * Mirrors "switch_passprotection" (default false) into the switch; called from onCreate
		 * and onResume.
		 */
		private void passprotectChecking(SwitchPreference passprotectPref) {
			if (prefs.getBoolean("switch_passprotection", false)) {
				passprotectPref.setChecked(true);
			} else {
				passprotectPref.setChecked(false);
			}
		}

		@Override
		public void onPause() {
			super.onPause();

			// Zero resource ids turn off the transition animation for the next activity change.
			getActivity().overridePendingTransition(0, 0);
		}

		@Override
		public void onResume() {
			super.onResume();
			Logger.d("QAS_ onResume preferencefragmen generaal");

			if (passprotectPref != null) {
				passprotectChecking(passprotectPref);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			Intent intent = new Intent(context, CallRecorderService.class);
			// BIND_AUTO_CREATE starts the service if it is not running; the return value says
			// whether the bind request was accepted.
			serviceBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void onStop() {
			super.onStop();
			// serviceBound is set when bindService succeeds in onStart, whether or not the
			// connection was delivered yet. The flag is reset so a later onStop does not unbind twice.
			if (serviceBound) {
				getActivity().unbindService(serviceConnection);
				serviceBound = false;
			}
		}
	}

	/**
	 * Recording settings, where several choices cascade. Skip silence forces wav, and a format
	 * change can clear skip silence. Recording mode enables or disables the delay, auto-delete and
	 * ask-before-record options, and the after-record mode enables or disables the duration and
	 * size thresholds. Manual mode and ask mode both need the overlay permission.
	 */
	public static class Prefs2Fragment extends PreferenceFragment {
		SharedPreferences prefs;
		Context context;
		/**
		 * These five open dialog activities; their summaries are refreshed from stored values by
		 * the update methods in onResume.
		 */
		Preference recDelayOutPref;
		Preference recDelayInPref;
		Preference afterRecDurationPref;
		Preference afterRecSizePref;
		Preference autoDeletePref;
		CallRecorderService recorderService;
		boolean serviceBound;
		ListPreference recordingModePref;
		ListPreference afterRecordPref;
		/**
		 * Opens ExceptionActivity on tap; its checked state is set only by updateCheckException,
		 * never by the widget itself.
		 */
		CustomCheckBoxPreference exceptionsPref;

		ServiceConnection serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder iBinder) {
				serviceBound = true;
				CallRecorderService.LocalBinder mLocalBinder = (CallRecorderService.LocalBinder) iBinder;
				recorderService = mLocalBinder.getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				recorderService = null;
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings_record2);
			getActivity().setTitle(R.string.record_settings);

			context = getActivity().getApplicationContext();

			prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

			final SwitchPreference switchRecord = (SwitchPreference) findPreference("switch_recording");
			switchRecord.setChecked(prefs.getBoolean("switch_recording", true));
			switchRecord.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					// Utility.enableRecording receives the new state before it is stored; then the
					// bound service, if connected, refreshes its notification.
					Utility.enableRecording(getActivity(), val);
					prefs.edit().putBoolean("switch_recording", val).apply();
					if (recorderService != null)
						recorderService.refreshNotification();
					return true;
				}
			});

			final CustomCheckBoxPreference switchOutCall = (CustomCheckBoxPreference) findPreference("switch_recording_outgoing");
			switchOutCall.setChecked(prefs.getBoolean("switch_recording_outgoing", true));
			switchOutCall.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					prefs.edit().putBoolean("switch_recording_outgoing", val).apply();
					return true;
				}
			});

			final CustomCheckBoxPreference switchInCall = (CustomCheckBoxPreference) findPreference("switch_recording_incoming");
			switchInCall.setChecked(prefs.getBoolean("switch_recording_incoming", true));
			switchInCall.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					prefs.edit().putBoolean("switch_recording_incoming", val).apply();
					return true;
				}
			});

			// The change listener returns false so a tap never flips the box; the click listener
			// opens the editor, and onResume re-reads "switch_recording_exceptions".
			exceptionsPref = (CustomCheckBoxPreference) findPreference("switch_recording_exceptions");
			updateCheckException();
			exceptionsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					return false;
				}
			});

			exceptionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent intent = new Intent(context, ExceptionActivity.class);
						// FLAG_ACTIVITY_NEW_TASK is required because the activity is started
						// through the application context, not an activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} catch (Exception ex) {
						Logger.e(ex.getMessage());
					}
					return false;
				}
			});

			final ListPreference audioSource = (ListPreference) findPreference("audio_source");
			// Falls back to the MIC constant when nothing is stored.
			final int audioSource_ = prefs.getInt("recorder_audiosource", Constants.AudioSource.MIC);
			setSummaryAudioSource(audioSource, audioSource_);
			audioSource.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The list's entry values are parsed as ints. Returning false stops the
					// framework from applying newValue, and setSummaryAudioSource sets both the
					// summary and the value itself.
					int audioSource_ = Integer.parseInt(newValue.toString());
					prefs.edit().putInt("recorder_audiosource", audioSource_).apply();
					setSummaryAudioSource(audioSource, audioSource_);
					return false;
				}
			});

			// Looked up before the format preference because the format listener ticks and unticks
			// this checkbox.
			final CustomCheckBoxPreference skipSilence = (CustomCheckBoxPreference) findPreference("skip_silence_");

			final ListPreference recordFormatPref = (ListPreference) findPreference("rec_format");
			String recordFormat = prefs.getString("recorder_format", "3gp");
			setSummaryRecFormat(recordFormatPref, recordFormat);
			recordFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The stored format and the summary change first. Then, only if skip silence
					// is on, wav or pcm keeps it on and any other format turns it off and unticks
					// the box. Example: skip on, choose mp3, and skip_silence becomes false.
					prefs.edit().putString("recorder_format", newValue.toString()).apply();
					setSummaryRecFormat(recordFormatPref, newValue.toString());
					if (prefs.getBoolean("skip_silence", false)) {
						if (newValue.toString().equalsIgnoreCase("wav") || newValue.toString().equalsIgnoreCase("pcm")) {
							prefs.edit().putBoolean("skip_silence", true).apply();
							skipSilence.setChecked(true);
						} else {
							prefs.edit().putBoolean("skip_silence", false).apply();
							skipSilence.setChecked(false);
						}
					}
					// Returning false leaves the list value to the setValue inside
					// setSummaryRecFormat.
					return false;
				}
			});

			skipSilence.setChecked(prefs.getBoolean("skip_silence", false));
			skipSilence.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					// Turning skip silence on forces the format to wav, both in prefs and in the
					// format list's summary and value. Turning it off leaves the format unchanged.
					if (val) {
						prefs.edit().putString("recorder_format", "wav").apply();
						setSummaryRecFormat(recordFormatPref, "wav");
						prefs.edit().putBoolean("skip_silence", true).apply();
					} else {
						prefs.edit().putBoolean("skip_silence", false).apply();
					}
					return true;
				}
			});

			final CustomCheckBoxPreference unsupportedDeviceFolder = (CustomCheckBoxPreference) findPreference("unsupported_device");
			// Defaults to false.
			unsupportedDeviceFolder.setChecked(prefs.getBoolean("unsupported_full_device_settings", false));
			unsupportedDeviceFolder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					prefs.edit().putBoolean("unsupported_full_device_settings", val).apply();
					// Checked applies DeviceProfile.setUnsupportedDeviceProfile, unchecked
					// setDefaultProfile. When unchecked, only the summaries are set here: voice
					// call (2) if "voice_call_unsupported_source_in_this_device" is true or
					// missing, else mic (1), with the format setDefaultProfile stored.
					if (val) {
						DeviceProfile.setUnsupportedDeviceProfile(prefs);
					} else {

						DeviceProfile.setDefaultProfile(prefs);
						if (prefs.getBoolean("voice_call_unsupported_source_in_this_device", true)) {
							setSummaryAudioSource(audioSource, Constants.AudioSource.VOICE_CALL);
						} else {
							setSummaryAudioSource(audioSource, Constants.AudioSource.MIC);
						}
						setSummaryRecFormat(recordFormatPref, prefs.getString("recorder_format", "3gp"));
					}
					return true;
				}
			});

			SwitchPreference highQualityRec = (SwitchPreference) findPreference("rec_high_quality");
			highQualityRec.setChecked(prefs.getBoolean("audio_high_quality", false));
			highQualityRec.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					prefs.edit().putBoolean("audio_high_quality", val).apply();
					return true;
				}
			});

			SwitchPreference increaseVolumePref = (SwitchPreference) findPreference("rec_increase_volume");
			increaseVolumePref.setChecked(prefs.getBoolean("increase_volume_during_call", true));
			increaseVolumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					prefs.edit().putBoolean("increase_volume_during_call", val).apply();
					return true;
				}
			});

			SwitchPreference switchSpeakerphone = (SwitchPreference) findPreference("rec_switch_speakerphone");
			switchSpeakerphone.setChecked(prefs.getBoolean("rec_switch_speakerphone", false));
			switchSpeakerphone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					prefs.edit().putBoolean("rec_switch_speakerphone", val).apply();
					return true;
				}
			});

			// Opens the incoming delay dialog; the summary is set only by updateRecDelayIn in
			// onResume, which also runs when that dialog closes.
			recDelayInPref = findPreference("rec_delay_in");
			recDelayInPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent intent = new Intent(context, RecDelayInDialogActivity.class);
						startActivity(intent);
					} catch (Exception ex) {
						Logger.e(ex.getMessage());
					}
					return false;
				}
			});

			// Same pattern for the outgoing delay, refreshed by updateRecDelayOut.
			recDelayOutPref = findPreference("rec_delay_out");
			recDelayOutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent intent = new Intent(context, RecDelayOutDialogActivity.class);
						startActivity(intent);
					} catch (Exception ex) {
						Logger.e(ex.getMessage());
					}
					return false;
				}
			});

			// Same pattern for auto-delete, refreshed by updateAutoDelete.
			autoDeletePref = findPreference("auto_delete");
			autoDeletePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent intent = new Intent(context, AutoDeleteDialogActivity.class);
						startActivity(intent);
					} catch (Exception ex) {
						Logger.e(ex.getMessage());
					}
					return false;
				}
			});

			final CustomCheckBoxPreference beforeRecordAskPref = (CustomCheckBoxPreference) findPreference("before_record_ask");

			// Must run after the three dialog preferences above are found, since this block
			// enables or disables them. Manual mode disables the delays and auto-delete, and any
			// other stored value is shown as automatic.
			recordingModePref = (ListPreference) findPreference("recording_mode");
			if (prefs.getString("recording_mode", "mode_auto").equalsIgnoreCase("mode_manually")) {
				recordingModePref.setSummary(R.string.recording_manually_sum);
				recordingModePref.setTitle(R.string.recording_manually);
				recordingModePref.setValue("mode_manually");
				recDelayInPref.setEnabled(false);
				recDelayOutPref.setEnabled(false);
				autoDeletePref.setEnabled(false);
			} else {
				recordingModePref.setSummary(R.string.recording_automatically_sum);
				recordingModePref.setTitle(R.string.recording_automatically);
				recordingModePref.setValue("mode_auto");
				recDelayInPref.setEnabled(true);
				recDelayOutPref.setEnabled(true);
				autoDeletePref.setEnabled(true);
			}
			// Manual mode is committed only after the overlay permission check. Any other value,
			// including unknown ones, switches to automatic and clears
			// "granted_perm_system_alert_window". Returning false leaves the widget value to the
			// explicit setValue calls.
			recordingModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					if (newValue.toString().equalsIgnoreCase("mode_manually")) {
						checkDrawOverlayPermission(context);
					} else {

						if (newValue.toString().equalsIgnoreCase("mode_auto")) {
							recordingModePref.setSummary(R.string.recording_automatically_sum);
							recordingModePref.setTitle(R.string.recording_automatically);
							recordingModePref.setValue("mode_auto");
							prefs.edit().putString("recording_mode", "mode_auto").apply();
							prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
							recDelayInPref.setEnabled(true);
							recDelayOutPref.setEnabled(true);
							autoDeletePref.setEnabled(true);
							Logger.d("SAX_ here 3");
						} else {
							recordingModePref.setSummary(R.string.recording_automatically_sum);
							recordingModePref.setTitle(R.string.recording_automatically);
							recordingModePref.setValue("mode_auto");
							prefs.edit().putString("recording_mode", "mode_auto").apply();
							prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
							recDelayInPref.setEnabled(true);
							recDelayOutPref.setEnabled(true);
							autoDeletePref.setEnabled(true);
							Logger.d("SAX_ here 4");
						}
					}

					// Ask-before-record is enabled only in manual mode. If the permission screen
					// was just launched, prefs still hold the old mode at this point, and
					// onActivityResult sets this preference's enabled state again when the result
					// arrives.
					if (prefs.getString("recording_mode", "mode_auto").equalsIgnoreCase("mode_manually")) {
						beforeRecordAskPref.setEnabled(true);
					} else {
						beforeRecordAskPref.setEnabled(false);
					}
					return false;
				}
			});

			beforeRecordAskPref.setChecked(prefs.getBoolean("before_record_ask", false));
			beforeRecordAskPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					prefs.edit().putBoolean("before_record_ask", val).apply();
					return true;
				}
			});

			// Applies the same rule on first display.
			if (prefs.getString("recording_mode", "mode_auto").equalsIgnoreCase("mode_manually")) {
				beforeRecordAskPref.setEnabled(true);
			} else {
				beforeRecordAskPref.setEnabled(false);
			}

			final CustomSwitchPreference switchFilter = (CustomSwitchPreference) findPreference("switch_filter_");
			switchFilter.setChecked(prefs.getBoolean("switch_filter", false));
			switchFilter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					// Counts the stored filters on every flip. The value is stored only when
					// filters exist or the all-contacts filter flag is set. Otherwise turning the
					// switch on shows filter_does_not_work3 and leaves "switch_filter" unchanged,
					// while returning true still lets the widget toggle.
					int filterCount = FiltersManager.getDataSource(context).getCount();
					Logger.d("DEE_ count=" + filterCount);
					if (prefs.getBoolean("enable_filter_all_contacts_in_filter", false)
							|| filterCount > 0) {
						prefs.edit().putBoolean("switch_filter", val).apply();
					} else {
						if (val) {
							Toast.makeText(context, R.string.filter_does_not_work3, Toast.LENGTH_SHORT).show();
						}
					}

					Logger.d("DEE_ SWITCH_FILTER=" + prefs.getBoolean("switch_filter", false));
					return true;
				}
			});

			afterRecDurationPref = findPreference("after_rec_duration");
			afterRecDurationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent intent = new Intent(context, AfterRecDurationDialogActivity.class);
						startActivity(intent);
					} catch (Exception ex) {
						Logger.e(ex.getMessage());
					}
					return false;
				}
			});

			afterRecSizePref = findPreference("after_rec_size");
			afterRecSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent intent = new Intent(context, AfterRecSizeDialogActivity.class);
						startActivity(intent);
					} catch (Exception ex) {
						Logger.e(ex.getMessage());
					}
					return false;
				}
			});

			afterRecordPref = (ListPreference) findPreference("after_record");
			// "after_record_ask" disables the duration and size thresholds; any other stored value
			// is treated as automatic.
			if (prefs.getString("after_record", "after_record_auto").equalsIgnoreCase("after_record_ask")) {
				afterRecordPref.setSummary(R.string.ask_before_saving_record);
				afterRecordPref.setValue("after_record_ask");
				afterRecDurationPref.setEnabled(false);
				afterRecSizePref.setEnabled(false);
			} else {
				afterRecordPref.setSummary(R.string.save_records_automatically);
				afterRecordPref.setValue("after_record_auto");
				afterRecDurationPref.setEnabled(true);
				afterRecSizePref.setEnabled(true);
			}
			// Ask mode waits for the overlay check. Choosing automatic writes at once, re-enables
			// the thresholds and clears the overlay flag, which the recording mode listener also
			// writes.
			afterRecordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					if (newValue.toString().equalsIgnoreCase("after_record_ask")) {
						checkDrawOverlayPermission_after(context);
					} else {
						afterRecordPref.setSummary(R.string.save_records_automatically);
						afterRecordPref.setValue("after_record_auto");
						prefs.edit().putString("after_record", "after_record_auto").apply();
						prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
						afterRecDurationPref.setEnabled(true);
						afterRecSizePref.setEnabled(true);
					}

					return false;
				}
			});

			final CustomCheckBoxPreference recordingWhenIncommingCall = (CustomCheckBoxPreference) findPreference("rec_when_ringing");
			// Defaults to true.
			recordingWhenIncommingCall.setChecked(prefs.getBoolean("rec_when_ringing", true));
			recordingWhenIncommingCall.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean val = Boolean.parseBoolean(newValue.toString());
					prefs.edit().putBoolean("rec_when_ringing", val).apply();
					return true;
				}
			});

			// Asks for confirmation; OK writes the defaults and then recreates the activity, so
			// every widget is rebuilt from the stored values.
			CustomPreference resetRecordSettings = (CustomPreference) findPreference("reset_record_settings");
			resetRecordSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setCancelable(true);
					alertDialogBuilder.setTitle(R.string.attention);
					LinearLayout alertLayout = new LinearLayout(getActivity());
					alertLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					alertLayout.setOrientation(LinearLayout.HORIZONTAL);
					TextView tv = new TextView(getActivity());
					tv.setText(getActivity().getResources().getString(R.string.default_record_settings_sum) + "?");
					tv.setPadding(20, 20, 20, 20);
					tv.setGravity(Gravity.CENTER);

					tv.setTextColor(Color.BLACK);
					tv.setBackgroundColor(Color.WHITE);

					alertLayout.addView(tv);

					alertDialogBuilder.setView(alertLayout);

					alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setDefaultValues();
							refreshAllToDefaultValues();
							dialog.dismiss();
						}
					});
					final AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					// The buttons exist only after show(), so they are tinted here rather than on
					// the builder.
					alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
							ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorAccent));
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
							ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorAccent));
					return false;
				}
			});
		}

		/**
		 * Reads "switch_recording_exceptions" with a default of true.
		 */
		private void updateCheckException() {
			if (exceptionsPref != null) {
				exceptionsPref.setChecked(prefs.getBoolean("switch_recording_exceptions", true));
			}
		}

		/**
		 * Maps each known audio source constant to its label, falling back to source_default for
		 * anything else, and stores the number as the list's string value. Example: VOICE_CALL
		 * gives source_voice_call and the value String.valueOf(VOICE_CALL).
		 */
		private void setSummaryAudioSource(ListPreference audioSource, int audioSource_) {
			audioSource.setSummary(audioSource_ == Constants.AudioSource.MIC ? R.string.source_mic : audioSource_ == Constants.AudioSource.VOICE_CALL
					? R.string.source_voice_call : audioSource_ == Constants.AudioSource.VOICE_COMMUNICATION ? R.string.source_communication : 
					(audioSource_ == Constants.AudioSource.VOICE_DOWNLINK) ? R.string.source_downlink : (audioSource_ == Constants.AudioSource.VOICE_UPLINK) ? R.string.source_uplink : 
						(audioSource_ == Constants.AudioSource.VOICE_RECOGNITION) ? R.string.source_recognition : (audioSource_ == Constants.AudioSource.CAMCODER) ? R.string.source_camcoder : R.string.source_default);
			audioSource.setValue(String.valueOf(audioSource_));
		}

		/**
		 * Matches the format code case-insensitively. An unknown code shows the 3gp label but is
		 * still set as the list value unchanged.
		 */
		private void setSummaryRecFormat(ListPreference recordFormatPref, String val) {
			if (val.equalsIgnoreCase("3gp")) {
				recordFormatPref.setSummary(R.string.rf_3gp);
			} else if (val.equalsIgnoreCase("mp4")) {
				recordFormatPref.setSummary(R.string.rf_mp4);
			} else if (val.equalsIgnoreCase("amr")) {
				recordFormatPref.setSummary(R.string.rf_amr);
			} else if (val.equalsIgnoreCase("wav")) {
				recordFormatPref.setSummary(R.string.rf_wav);
			} else if (val.equalsIgnoreCase("pcm")) {
				recordFormatPref.setSummary(R.string.rf_pcm);
			} else if (val.equalsIgnoreCase("mp3")) {
				recordFormatPref.setSummary(R.string.rf_mp3);
			} else if (val.equalsIgnoreCase("def")) {
				recordFormatPref.setSummary(R.string.rf_default);
			} else {
				recordFormatPref.setSummary(R.string.rf_3gp);
			}
			recordFormatPref.setValue(String.valueOf(val));
		}

		/**
		 * setDefaultProfile writes through prefs before ed.apply() runs, so keys put on ed are
		 * committed after it.
		 */
		private void setDefaultValues() {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("recording_mode", "mode_auto");
			ed.putBoolean("before_record_ask", false);
			ed.putBoolean("switch_filter", false);
			ed.putInt("recorder_delay_in", PrefsConstants.REC_DELAY_IN_DEFAULT());
			ed.putInt("recorder_delay_out", PrefsConstants.REC_DELAY_OUT_DEFAULT());
			ed.putInt("auto_delete_record", 0);
			DeviceProfile.setDefaultProfile(prefs);
			ed.putBoolean("unsupported_full_device", false);
			ed.putBoolean("unsupported_full_device_settings", false);
			ed.putBoolean("audio_high_quality", false);
			ed.putBoolean("increase_volume_during_call", true);
			ed.putBoolean("rec_switch_speakerphone", false);
			ed.putString("after_record", "after_record_auto");
			ed.putInt("after_rec_duration", 0);
			ed.putInt("after_rec_size", 0);
			ed.putBoolean("skip_silence", false);
			ed.putInt("auto_delete_record", 0);
			ed.putBoolean("rec_when_ringing", true);
			ed.apply();
		}

		/**
		 * recreate rebuilds the activity and its fragments, so each onCreate re-reads every widget
		 * from prefs.
		 */
		private void refreshAllToDefaultValues() {
			getActivity().recreate();
		}

		/**
		 * Handles the return from the overlay settings screen by querying the permission again
		 * instead of using resultCode. Granted commits manual recording mode or ask-after-record
		 * mode, and refused falls back to automatic. Each request code touches only its own
		 * preference group, and below API 23 nothing changes.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (Settings.canDrawOverlays(context)) {
						recordingModePref.setSummary(R.string.recording_manually_sum);
						recordingModePref.setTitle(R.string.recording_manually);
						recordingModePref.setValue("mode_manually");
						prefs.edit().putString("recording_mode", "mode_manually").apply();
						prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
						recDelayInPref.setEnabled(false);
						recDelayOutPref.setEnabled(false);
						autoDeletePref.setEnabled(false);
						findPreference("before_record_ask").setEnabled(true);

					} else {
						recordingModePref.setSummary(R.string.recording_automatically_sum);
						recordingModePref.setTitle(R.string.recording_automatically);
						recordingModePref.setValue("mode_auto");
						prefs.edit().putString("recording_mode", "mode_auto").apply();
						prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
						recDelayInPref.setEnabled(true);
						recDelayOutPref.setEnabled(true);
						autoDeletePref.setEnabled(true);
						findPreference("before_record_ask").setEnabled(false);

					}
				}
			} else if (requestCode == Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW_AFTER) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (Settings.canDrawOverlays(context)) {
						afterRecordPref.setSummary(R.string.ask_before_saving_record);
						afterRecordPref.setValue("after_record_ask");
						prefs.edit().putString("after_record", "after_record_ask").apply();
						prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
						afterRecDurationPref.setEnabled(false);
						afterRecSizePref.setEnabled(false);

					} else {
						afterRecordPref.setSummary(R.string.save_records_automatically);
						afterRecordPref.setValue("after_record_auto");
						prefs.edit().putString("after_record", "after_record_auto").apply();
						prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
						afterRecDurationPref.setEnabled(true);
						afterRecSizePref.setEnabled(true);

					}
				}
			}
		}

		/**
		 * Same flow as checkDrawOverlayPermission, but for the after-record preference and with
		 * its own request code. On API 23 and up without the permission, it only launches the
		 * settings screen and returns, and the choice is settled in onActivityResult. With the
		 * permission, or below API 23 where Settings.canDrawOverlays does not exist, ask mode is
		 * stored at once and the thresholds are disabled.
		 */
		private void checkDrawOverlayPermission_after(Context context) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(context)) {
						Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
						startActivityForResult(i, Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW_AFTER);
						return;
					} else {
						afterRecordPref.setSummary(R.string.ask_before_saving_record);
						afterRecordPref.setValue("after_record_ask");
						prefs.edit().putString("after_record", "after_record_ask").apply();
						prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
						afterRecDurationPref.setEnabled(false);
						afterRecSizePref.setEnabled(false);
					}
				} else {
					afterRecordPref.setSummary(R.string.ask_before_saving_record);
					afterRecordPref.setValue("after_record_ask");
					prefs.edit().putString("after_record", "after_record_ask").apply();
					prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
					afterRecDurationPref.setEnabled(false);
					afterRecSizePref.setEnabled(false);
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}

		/**
		 * Requests overlay access for manual recording mode; the package: URI opens this app's own
		 * page in the overlay settings. The fragment's own startActivityForResult is used, so the
		 * result comes back to this fragment's onActivityResult.
		 */
		private void checkDrawOverlayPermission(Context context) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(context)) {
						Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
						startActivityForResult(i, Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW);

						return;
					} else {
						recordingModePref.setSummary(R.string.recording_manually_sum);
						recordingModePref.setTitle(R.string.recording_manually);
						recordingModePref.setValue("mode_manually");
						prefs.edit().putString("recording_mode", "mode_manually").apply();
						prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
						recDelayInPref.setEnabled(false);
						recDelayOutPref.setEnabled(false);
						autoDeletePref.setEnabled(false);
					}
				} else {
					recordingModePref.setSummary(R.string.recording_manually_sum);
					recordingModePref.setTitle(R.string.recording_manually);
					recordingModePref.setValue("mode_manually");
					prefs.edit().putString("recording_mode", "mode_manually").apply();
					prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
					recDelayInPref.setEnabled(false);
					recDelayOutPref.setEnabled(false);
					autoDeletePref.setEnabled(false);
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}

		/**
		 * Null means the stored value is read. "0" shows disabled; otherwise "$7" in the template
		 * is replaced. Example: an auto_delete_record of 30 gives the auto_delete_descr text with
		 * 30 in place of $7.
		 */
		private void updateAutoDelete(String autoDelete) {
			if (autoDelete == null) {
				autoDelete = String.valueOf(prefs.getInt("auto_delete_record", 0));
			}
			if (autoDelete.equalsIgnoreCase("0")) {
				autoDeletePref.setSummary(context.getResources().getString(R.string.disabled));
			} else {
				autoDeletePref.setSummary(context.getResources().getString(R.string.auto_delete_descr).replace("$7", "" + autoDelete));
			}
		}

		/**
		 * Same pattern with "$1"; an unset value falls back to
		 * PrefsConstants.REC_DELAY_OUT_DEFAULT().
		 */
		private void updateRecDelayOut(String recDelayOut) {
			if (recDelayOut == null) {
				recDelayOut = String.valueOf(prefs.getInt("recorder_delay_out", PrefsConstants.REC_DELAY_OUT_DEFAULT()));
			}
			if (recDelayOut.equalsIgnoreCase("0")) {
				recDelayOutPref.setSummary(context.getResources().getString(R.string.disabled));
			} else {
				recDelayOutPref.setSummary(context.getResources().getString(R.string.delay_recording_out_summary).replace("$1", "" + recDelayOut));
			}
		}

		/**
		 * Same pattern for the incoming delay, defaulting to
		 * PrefsConstants.REC_DELAY_IN_DEFAULT().
		 */
		private void updateRecDelayIn(String recDelayIn) {
			if (recDelayIn == null) {
				recDelayIn = String.valueOf(prefs.getInt("recorder_delay_in", PrefsConstants.REC_DELAY_IN_DEFAULT()));
			}
			if (recDelayIn.equalsIgnoreCase("0")) {
				recDelayInPref.setSummary(context.getResources().getString(R.string.disabled));
			} else {
				recDelayInPref.setSummary(context.getResources().getString(R.string.delay_recording_in_summary).replace("$1", "" + recDelayIn));
			}
		}

		/**
		 * A stored 0 shows disabled; any other byte count is formatted by getHumanSizeFromSize and
		 * placed at "$2". With a null argument the string comes from an int, so parseInt cannot
		 * fail.
		 */
		private void updateAfterRecSize(String afterRecSize) {
			if (afterRecSize == null) {
				afterRecSize = String.valueOf(prefs.getInt("after_rec_size", 0));
			}
			if (afterRecSize.equalsIgnoreCase("0")) {
				afterRecSizePref.setSummary(context.getResources().getString(R.string.disabled));
			} else {
				String size = FileUtils.getHumanSizeFromSize(Integer.parseInt(afterRecSize));
				afterRecSizePref.setSummary(context.getResources().getString(R.string.delete_records_less_than_bytes).replace("$2", "" + size));
			}
		}

		/**
		 * The seconds value is placed at "$2" without conversion.
		 */
		private void updateAfterRecDuration(String afterRecDuration) {
			if (afterRecDuration == null) {
				afterRecDuration = String.valueOf(prefs.getInt("after_rec_duration", 0));
			}
			if (afterRecDuration.equalsIgnoreCase("0")) {
				afterRecDurationPref.setSummary(context.getResources().getString(R.string.disabled));
			} else {
				afterRecDurationPref.setSummary(context.getResources().getString(R.string.delete_records_shorter_than_sec).replace("$2", "" + afterRecDuration));
			}
		}

		@Override
		public void onPause() {
			super.onPause();

			getActivity().overridePendingTransition(0, 0);
		}

		@Override
		public void onResume() {
			super.onResume();

			// All summaries are re-read on every resume, so values saved by the dialog activities
			// appear as soon as those activities close.
			updateAfterRecDuration(null);
			updateAfterRecSize(null);
			updateRecDelayOut(null);
			updateRecDelayIn(null);
			updateAutoDelete(null);
			updateCheckException();
		}

		@Override
		public void onStart() {
			super.onStart();
			Intent intent = new Intent(context, CallRecorderService.class);
			serviceBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void onStop() {
			super.onStop();
			// Unbinds only if onStart's bind was accepted, and resets the flag so a second onStop
			// does nothing.
			if (serviceBound) {
				getActivity().unbindService(serviceConnection);
				serviceBound = false;
			}
		}
	}

	/**
	 * PreferenceActivity calls this before creating a fragment named by a header or an intent
	 * extra. Only the two nested fragments are accepted, and any other name returns false.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected boolean isValidFragment(String fragmentName) {

		if (Prefs1Fragment.class.getName().equals(fragmentName)) {
			return true;
		} else if (Prefs2Fragment.class.getName().equals(fragmentName)) {
			return true;
		} else
			return false;
	}

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		headers = target;
		// Paid installs get a different header resource; onResume invalidates the headers, so this
		// runs again and picks up a change in paid state.
		loadHeadersFromResource(Utility.isPaid(getApplicationContext()) ? R.xml.preference_headers_paid : R.xml.preference_headers, target);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// invalidateHeaders makes the framework call onBuildHeaders again; a failure is only
			// logged.
			invalidateHeaders();
		} catch (Exception ex) {
			Logger.e(ex.getMessage());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up button behaves like back. Every item returns true, so no item reaches the
		// default menu handling.
		if (item.getItemId() == android.R.id.home) {
			moveToBack();
		}
		return true;
	}

	private void moveToBack() {
		// The keyboard is hidden first, so it does not stay on screen after leaving.
		Utility.hideKeyboard(this);
		onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event is intercepted; auto-repeat events from a held key go to
		// the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			moveToBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/Ubuntu-R.ttf");
		setTitle(R.string.action_settings);
		Utility.setActionBarBackgroundColor(getSupportActionBar(), getApplicationContext());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates settings_menu; its items are then consumed by onOptionsItemSelected, which acts
		// only on home.
		getMenuInflater().inflate(R.menu.settings_menu, menu);

		return true;
	}

}
