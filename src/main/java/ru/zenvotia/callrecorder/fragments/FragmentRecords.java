/*
 * Lists call recordings from the records database in a RecyclerView, narrowed by a direction
 * spinner, a contact-number spinner and a search query, and drives a sliding panel that plays one
 * record or a playlist of several. Row clicks and action mode set the adapter's selection.
 * Expanding the panel runs LoadingDisplayPlayerList, which copies the selected rows and then
 * clears the selection, so the panel buttons work from selectedPosition or playlistPositions
 * through panelPositions. After onCreate, PreDisplayList syncs the database with the recording
 * folder, and RefreshContactsNames then rewrites stale contact names and broadcasts a change. The
 * receiver registered here answers that broadcast by rereading the database.
 */
package ru.zenvotia.callrecorder.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.zenvotia.callrecorder.MainActivity;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.adapters.ListAdaptRecords;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.dialogs.DirectoryChooserDialog;
import ru.zenvotia.callrecorder.encryption.EncryptAudioFile;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.player.Player;
import ru.zenvotia.callrecorder.recorder.RecordVoiceManager;
import ru.zenvotia.callrecorder.slidinguppanel.SlidingUpPanelLayout;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.StorageUtils;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * MainActivity forwards back presses through OnBackPressedListener. onBackPressed closes an open
 * panel first, cancels a running preload second, and finishes the activity otherwise.
 */
public class FragmentRecords extends Fragment implements
		MainActivity.OnBackPressedListener {

	/**
	 * Application context cached in onCreateView. It is used for database access, toasts and
	 * receiver registration, and for starting activities, which therefore need
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	private Context mContext;
	private FragmentActivity mActivity;
	RecyclerView recyclerList;
	TextView introText;
	CoordinatorLayout mainLayout;
	RelativeLayout preloadLayout;
	AppCompatImageView favButton;
    AppCompatImageView uploadButton;
	AppCompatImageView shareButton;
	AppCompatImageView filterButton;
    AppCompatImageView closeButton;
	SlidingUpPanelLayout slidingPanel;
	SharedPreferences userPrefs;
	SharedPreferences mainPrefs;
	TextView titleText;
	protected TextView nameText;
	TextView contactNameText;
	TextView contactNumberText;
	TextView dateText;
	TextView totalTimeText;
	TextView runTimeText;
	TextView filepathText;
	TextView noteText;
	TextView sizeText;
	LinearLayout cnameLayout;
	LinearLayout noteLayout;
	LinearLayout anotherPlayerLayout;
	LinearLayout callButtonLayout;
	LinearLayout noteButtonLayout;
	LinearLayout deleteButtonLayout;
	ListView playerList;
	ScrollView playerScroll;
    CardView filterEnableCard;
	AppCompatSpinner recordSpinner;
	AppCompatSpinner directionSpinner;
	SeekBar progressSeekBar;
	View playButton;
	View pauseButton;
    TextView totalCountText;
    TextView totalSizeText;
    /**
     * Contact number chosen in the number spinner, or null for its first "all" entry. readDB
     * passes it to every database read.
     */
    String selectedNumber;
    String favoritesFolder;
    /**
     * Adapter position of the record opened alone in the panel, or -1 when there is none.
     * LoadingDisplayPlayerList sets it, and each panel action resets it to -1 after acting.
     */
    int selectedPosition = -1;
    /**
     * Adapter positions behind a multi-record playlist in the panel. panelPositions falls back to
     * these, and closePlayerPanel clears them.
     */
    List<Integer> playlistPositions = new ArrayList<>();
    FloatingActionButton dialButton;

	ListAdaptRecords recordsAdapter;

	/**
	 * Static, so the saved scroll state is shared by every instance of this fragment and outlives
	 * the view. saveListState writes it and restoreListState reads it.
	 */
	private static Bundle mBundleRecyclerViewState;
	private static String KEY_RECYCLER_STATE_RECORDS = "key_recycler_state_records";

	/**
	 * True once LoadingDisplayPlayerList has filled the panel. The panel listener uses it to skip
	 * reloading on expand and to close the panel on collapse.
	 */
	private boolean playerListDisplayed;
	/**
	 * True only while the panel rests collapsed. onDestroyActionMode closes the panel only in that
	 * state.
	 */
	private boolean collapsedPanel = false;
	/**
	 * Marks that the panel was opened by a single click, so the loader shows one record's details
	 * instead of a playlist.
	 */
	private boolean itemClickedSingle;

	private ActionMode actionMode;
	BroadcastReceiver recordsChangedReceiver;
	MenuItem searchMenuItem;
	SearchView searchView;
	PreDisplayList preDisplayTask;

	/**
	 * Both flags start true so that the first onItemSelected call after a spinner's listener is
	 * set does not reread the database. Each flag turns false after that first call.
	 */
	boolean initSpinnerRecord = true;
	boolean initSpinnerDirection = true;
	/**
	 * Lets onResume skip restoreListState on the first resume, when the list was just built.
	 */
	private boolean initActivityCreated = true;

	private ActionModeCallback actionModeCallback = new ActionModeCallback();

	/**
	 * Set in onCreate and cleared on the first onActivityCreated. onActivityCreated can run again
	 * for the same instance when its view is rebuilt, and this limits the preload to one run.
	 */
	boolean runPreload = false;
	/**
	 * 0 shows all records, 1 incoming and 2 outgoing. These values match the direction spinner's
	 * positions and the branches in readDB.
	 */
	int directionFilter = 0;

	/**
	 * True while PreDisplayList runs. During that time onBackPressed cancels the task instead of
	 * finishing the activity.
	 */
	boolean preloading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		runPreload = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.d("SWE_ SSM_ onActivityCreated");

        // readDB also applies the auto-delete preference, so old records are pruned before the
        // first display.
        List<Records> recordsList = readDB();

        setSpinnerDirection();
		// The number spinner is built from the same list, so its entries are the numbers of the
		// records shown.
		setSpinnerRecord(recordsList);

        // Set up RecyclerView
		displayList(recordsList);

		if (runPreload) {
			runPreload = false;
			// The list is already shown from the database. The preload then syncs files in the
			// background and redraws only if something changed.
			preDisplayList(recordsList);
		} else {
			Logger.d("QAX_ runPreload false");
		}

		// Any ACTION_DATABASE_RECORDS_CHANGED broadcast, including the one from
		// RefreshContactsNames, rereads with the current filters and rebuilds both spinners and
		// the list. The receiver is registered per view and removed in onDestroyView.
		recordsChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.d("SWE_D reive broadcast action=" + intent.getAction());
				List<Records> recordsList = readDB();
				updateList(recordsList);
			}
		};
		mContext.registerReceiver(recordsChangedReceiver, new IntentFilter(
				Constants.ACTION_DATABASE_RECORDS_CHANGED));

		slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View view, float v) {
				collapsedPanel = false;
			}

			@Override
			public void onPanelCollapsed(View view) {
				Logger.d("BBB_ onPanelCollapsed");
				collapsedPanel = true;
				// A panel opened by a single click closes fully when collapsed, and so does a
				// loaded playlist, which also has to reload on its next expand.
				if(itemClickedSingle){
					closePlayerPanel();
				}
				if(playerListDisplayed){
					closePlayerPanel();
					playerListDisplayed = false;
				}
			}

			@Override
			public void onPanelExpanded(View view) {
				Logger.d("BBB_ onPanelExpanded");
				collapsedPanel = false;
				// Expanding loads the player only if it is not loaded yet. displayPlayerList runs
				// before closeActionMode, and AsyncTask runs onPreExecute synchronously inside
				// executeOnExecutor, so the selection is read before ending the mode clears it.
				if(!playerListDisplayed) {
					displayPlayerList();
				}
				closeActionMode();
			}

			@Override
			public void onPanelAnchored(View panel) {
				Logger.d("BBB_ onPanelAnchored");
				collapsedPanel = false;
			}

			@Override
			public void onPanelHidden(View panel) {
				Logger.d("BBB_ onPanelHidden");
				collapsedPanel = false;
				playerListDisplayed = false;
			}
		});

		// Offers two actions for the panel's records. Item 0 adds each record's number and name to
		// the filter list, and item 1 adds them to the exception list. Both paths end by closing
		// the panel and action mode.
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				// Read when the dialog opens. The reminder toast appears only if the filter switch
				// is off at that time.
				final boolean filterEnabled = userPrefs.getBoolean("switch_filter",  false);
				String[] items = {mContext.getResources().getString(R.string.add_to_filter), mContext.getResources().getString(R.string.add_to_exception_list)};
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Adapter positions serve as indexes into the list the adapter shows,
						// after any search.
						List<Integer> selectedPositions = panelPositions();
						List<Records> records = recordsAdapter.getList();
						if (i == 0) {
							for (int c = 0; c < selectedPositions.size(); c++) {
								String cnum = records.get(selectedPositions.get(c)).getContactNumber();
								String cname = records.get(selectedPositions.get(c)).getContactName();
								Utility.addDBFilter(mContext, cnum, cname);
							}
							if(!filterEnabled){
								Toast.makeText(mContext, R.string.don_not_forget_filter_tab_enable, Toast.LENGTH_LONG).show();
							}
						} else if(i == 1) {
							for (int c = 0; c < selectedPositions.size(); c++) {
								String cnum = records.get(selectedPositions.get(c)).getContactNumber();
								String cname = records.get(selectedPositions.get(c)).getContactName();
								Utility.addDBException(mContext, cnum, cname);
							}
						}
						dialogInterface.dismiss();
						closePlayerPanel();
						// Reset so that a later panel action does not fall back to the record just
						// handled.
						selectedPosition = -1;
						closeActionMode();
					}
				});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								closePlayerPanel();
								selectedPosition = -1;
							}
						}
				);
				builder.create().show();
			}
		});

		// Moves the panel's records into a favorites folder. The stored folder defaults to the
		// application folder on external storage. Unless "don't ask" is set, a dialog lets the
		// user confirm or change the path first; otherwise the records move straight to the stored
		// folder.
		favButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String appFolder = mContext.getResources().getString(R.string.application_folder);
				final SharedPreferences prefs = mActivity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
				favoritesFolder = prefs.getString("favorities_folder", Environment.getExternalStorageDirectory() + File.separator + appFolder);
				boolean dontAsk = prefs.getBoolean("dontask_favorities_folder", false);
				if(!dontAsk) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					View promptsView = inflater.inflate(R.layout.path_layout, null);
					builder.setView(promptsView);

					Button btn0 = (Button) promptsView.findViewById(R.id.sdcard0);
					final Button btn1 = (Button) promptsView.findViewById(R.id.sdcard1);
					try {
						// Both storage shortcuts start hidden and are shown below only when
						// StorageUtils reports more than one volume.
						btn0.setVisibility(View.GONE);
						btn1.setVisibility(View.GONE);
					} catch (Exception m) {
						Logger.e(m.getMessage());
					}
					final EditText pathInput = (EditText) promptsView.findViewById(R.id.editText1);
					final List<StorageUtils.StorageInfo> storageList = new ArrayList<>(StorageUtils.getStorageList());
					Logger.d("CDX_ getExternalStorageDirectories length=" + storageList.size());
					for (StorageUtils.StorageInfo info : storageList) {
						Logger.d("CDX_ getExternalStorageDirectories=" + info.getDisplayName());
					}

					Logger.d("CDX_ Environment.getExternalStorageDirectory()= " + Environment.getExternalStorageDirectory());
					if (storageList.size() > 1){
						try{
							btn0.setVisibility(View.VISIBLE);
							btn1.setVisibility(View.VISIBLE);
							// The first shortcut points at primary external storage and the second
							// at the second entry of storageList, each followed by the application
							// folder name.
							btn0.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									favoritesFolder = Environment.getExternalStorageDirectory() + File.separator + appFolder;
									pathInput.setText(favoritesFolder);
									pathInput.setSelection(pathInput.length());
								}
							});
							btn1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(storageList != null){
										StorageUtils.StorageInfo info = storageList.get(1);
										favoritesFolder = info.getDisplayPath() + File.separator + appFolder;
										pathInput.setText(favoritesFolder);
										pathInput.setSelection(pathInput.length());
									}
								}
							});
						} catch (Exception m) {
							Logger.e(m.getMessage());
						}
					}

					TextView title = (TextView) promptsView.findViewById(R.id.textView1);
					builder.setCancelable(false);
					builder.setTitle(mActivity.getResources().getString(R.string.add_to_favorites));
					title.setText(mActivity.getResources().getString(R.string.path_to_folder));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.very_big));

					CheckBox chkAutoPath = (CheckBox) promptsView.findViewById(R.id.chkAutoPath);
					chkAutoPath.setVisibility(View.VISIBLE);
					// The "don't ask" preference is written as soon as the box changes, even if
					// the dialog is then cancelled.
					chkAutoPath.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							prefs.edit().putBoolean("dontask_favorities_folder", b).apply();
						}
					});

					final Button browseButton = (Button) promptsView.findViewById(R.id.button1);
					browseButton.setText(R.string.browse);
					browseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							String state = Environment.getExternalStorageState();
							if (Environment.MEDIA_MOUNTED.equals(state)) {

								// The chooser opens at the path typed so far. A chosen directory
								// replaces both the input and favoritesFolder.
								DirectoryChooserDialog directoryChooserDialog =
										new DirectoryChooserDialog(getActivity(),
												new DirectoryChooserDialog.ChosenDirectoryListener() {
													@Override
													public void onChosenDir(String chosenDir) {
														favoritesFolder = chosenDir;
														pathInput.setText(chosenDir);
														pathInput.setSelection(pathInput.length());
													}
												});
								directoryChooserDialog.setNewFolderEnabled(true);
								directoryChooserDialog.chooseDirectory(pathInput.getText().toString().trim());

							} else {
								Logger.e("SD card is not available");
								try {
									Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
								} catch (Exception e) {
									Logger.e(e.getMessage());
								}
							}
						}
					});

					builder.setNegativeButton(android.R.string.cancel, null);
					// Only an existing directory is accepted. It becomes the new stored default
					// and is passed to saveToFavorites; any other path just shows a toast.
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							String path = pathInput.getText().toString();
							File fold = new File(path);
							try {
								if (fold.isDirectory()) {
									prefs.edit().putString("favorities_folder", path).apply();
									saveToFavorites(path);
								} else {
									Toast toast = Toast.makeText(mContext, "Folder " + fold + " doesn't exist", Toast.LENGTH_LONG);
									toast.show();
								}
							} catch (Exception e) {
								Logger.e(e.getLocalizedMessage());
								try {
									Toast.makeText(mContext, mContext.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
								} catch (Exception n) {
									Logger.e(n.getMessage());
								}
							}
						}
					});

					AlertDialog addDialog = builder.create();
					addDialog.show();
				}else{
					saveToFavorites(favoritesFolder);
				}
			}
		});

        // Uploading needs a paid state and a configured cloud drive. When both hold, the file
        // paths of the panel's records go to Utility.uploadRecord.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("DDF_ here");
                if(!Utility.isPaid(mContext)){
                    Utility.payDialog(getActivity());
                } else if(!Utility.isSupportCloudDrive(userPrefs)) {
                    Toast.makeText(mContext, R.string.cloud_services_not_configured, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        ArrayList<String> filePaths = new ArrayList<>();
                        List<Integer> selectedPositions = panelPositions();
                        List<Records> records = recordsAdapter.getList();
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            String filepath = records.get(selectedPositions.get(i)).getFilepath();
                            filePaths.add(filepath);
                        }

                        Logger.d("SWD_ filepaths=" + filePaths.toString());
                        Utility.uploadRecord(mContext, filePaths);
                    } catch (Exception m) {
                        Logger.e(m.getMessage());
                    }
                }
            }
        });

		// Shares every panel record in one ACTION_SEND_MULTIPLE intent with file URIs. The panel
		// is closed before the chooser opens, and NEW_TASK is needed because mContext is an
		// application context.
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					ArrayList<String> filePaths = new ArrayList<>();
					List<Integer> selectedPositions = panelPositions();
					List<Records> records = recordsAdapter.getList();
					for (int i = 0; i < selectedPositions.size(); i++) {
						String filepath = records.get(selectedPositions.get(i)).getFilepath();
						filePaths.add(filepath);
					}
			        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			        ArrayList<Uri> files = new ArrayList<>();
			        shareIntent.setType("audio/*");
			        for(int q = 0; q < filePaths.size(); q++){
			        	File file = new File(filePaths.get(q));
			            files.add(Uri.fromFile(file));
			        }

			        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

					closePlayerPanel();
					selectedPosition = -1;

			        Intent intent = Intent.createChooser(shareIntent, "Share via");
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        mContext.startActivity(intent);
				}catch (Exception m){
					Logger.e(m.getMessage());
					try{
						Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
					} catch (Exception n){
						Logger.e(n.getMessage());
					}
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePlayerPanel();
				if(recordsAdapter != null){
					recordsAdapter.clearSelection();
				}
				closeActionMode();
			}
		});

		// ACTION_DIAL opens the dialer with no number. On M and later a missing CALL_PHONE
		// permission is requested, but the dialer opens either way.
		dialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent dialIntent = new Intent(Intent.ACTION_DIAL);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						int hasCallPhonePerm = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
						if (hasCallPhonePerm != PackageManager.PERMISSION_GRANTED) {
							getActivity().requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
									Constants.PERM_CALL_PHONE);
						}
					}
					getActivity().startActivity(dialIntent);
				} catch (Exception m) {
					Logger.e(m.getMessage());
				}
			}
		});

	}

	/**
	 * Finishing the mode calls onDestroyActionMode, which clears the adapter selection and may
	 * close a collapsed panel.
	 */
	private void closeActionMode(){
		if(actionMode != null){
			actionMode.finish();
			actionMode = null;
		}
	}

	/**
	 * Stops playback, drops the playlist and hides the panel. If the panel is still DRAGGING after
	 * the state change, forceHidePanel hides it. The preload overlay is shown again so the next
	 * open shows it until loading finishes, and keep-screen-on from displayPlayerList is removed.
	 * selectedPosition is left for callers to reset.
	 */
	private void closePlayerPanel() {
		Logger.d("BBB_ SSD_ closePlayerPanel");
		stopPlayerPlay();
		playlistPositions.clear();
		try{
			if(slidingPanel != null){
				if(slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
					slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
				}
				if(slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING){
					try{
						slidingPanel.forceHidePanel();
					} catch (Exception r){
						Logger.e(r.getMessage());
					}
				}
				collapsedPanel = false;
			}else{
				Logger.d("BBB_ SSD_ mPanel null");
			}
		} catch (Exception e){
			Logger.e(e.getMessage());
		}
		itemClickedSingle = false;
		preloadLayout.setVisibility(View.VISIBLE);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

    /**
     * Builds a new adapter on every call, which drops any selection and search filter. The intro
     * text and dial button replace the list for a null list, or for an empty list under the "all"
     * direction filter. An empty incoming or outgoing list still gets an adapter so the spinners
     * stay usable. Totals update for any non-null list.
     */
    private void displayList(List<Records> recordsList) {
		Logger.d("DDS_ SSD_ SWE_ SDF SSV_ records displayList");
        int listSize = 0;
        if(recordsList == null){
            Logger.d("DDS_ records null");
        } else {
            listSize = recordsList.size();
        }
		if(recordsList != null && listSize == 0){
			Logger.d("DDS_ records size 0");
		}
        if(recordsList != null){
            updateTotal(recordsList);
        }
        if(recordsList != null && (listSize != 0 || directionFilter != 0)){
            introText.setVisibility(View.GONE);
            dialButton.setVisibility(View.GONE);
            recordsAdapter = new ListAdaptRecords(mContext, recordsList, this);
            // Reverse layout lays adapter position 0 out at the bottom of the list.
            LinearLayoutManager lm = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, true);
			lm.setStackFromEnd(true);
			lm.setReverseLayout(true);
			if(recyclerList != null){
				recyclerList.setHasFixedSize(true);
				recyclerList.setLayoutManager(lm);
				recyclerList.setAdapter(recordsAdapter);
			}else{
				Logger.d("RRR_ recList null");
			}
        } else {
            introText.setVisibility(View.VISIBLE);
            dialButton.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Saves the scroll position and keeps the screen on while the panel is open. closePlayerPanel
	 * clears that flag.
	 */
	private void displayPlayerList() {
		Logger.d("WYR_ DDS_ displayPlayerList");
		saveListState();
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		loadDisplayPlayerList();
	}

	private void loadDisplayPlayerList(){
		new LoadingDisplayPlayerList(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The task is kept in a field so that onDestroy and onBackPressed can cancel it.
	 */
	private void preDisplayList(List<Records> recordsList) {
		Logger.d("QAX_ preDisplayList");
		preDisplayTask = new PreDisplayList(getActivity(), recordsList);
		preDisplayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	/**
	 * Prunes records older than the auto-delete setting when it is positive; for example, a value
	 * of 30 calls deleteRecordsAfterXDays("30"). It then reads by direction filter and
	 * selectedNumber. A directionFilter outside 0 to 2 returns null.
	 */
	private List<Records> readDB() {
		int daysDelete = userPrefs.getInt("auto_delete_record", 0);
		if(daysDelete > 0){
			String daysLimit = String.valueOf(daysDelete);
			DBRecordsManager.getDataSource(mContext).deleteRecordsAfterXDays(daysLimit);
		}
		List<Records> records = null;
		if (directionFilter == 0) {
			records = DBRecordsManager.getDataSource(mContext).read(selectedNumber);
		} else if (directionFilter == 1) {
			records = DBRecordsManager.getDataSource(mContext).readIn(selectedNumber);
		} else if (directionFilter == 2) {
			records = DBRecordsManager.getDataSource(mContext).readOut(selectedNumber);
		}
		return records;
	}

	private void refreshContactsNames(List<Records> recordsList) {
		Logger.d("QAX_ refreshContactsNames");
		new RefreshContactsNames(getActivity(), recordsList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Applies the shared saved state to whichever layout manager the list has now. This only works
	 * after displayList has attached one.
	 */
	private void restoreListState() {
		if (mBundleRecyclerViewState != null && recyclerList != null) {
			RecyclerView.LayoutManager layoutManager =  recyclerList.getLayoutManager();
			if(layoutManager != null){
				Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE_RECORDS);
				layoutManager.onRestoreInstanceState(listState);
			}
		} else {
			Logger.d("SSD_ restore null");
		}
	}

	private void saveListState() {
		if(recyclerList != null){
			if(mBundleRecyclerViewState == null) {
				mBundleRecyclerViewState = new Bundle();
			}
			RecyclerView.LayoutManager layoutManager =  recyclerList.getLayoutManager();
			if(layoutManager != null){
				Parcelable listState = layoutManager.onSaveInstanceState();
				mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE_RECORDS, listState);
			}
		}
	}

	/**
	 * For each panel record, moves the file into the folder and renames the first "re" in its name
	 * to "fa"; for example, "re_x.amr" becomes "fa_x.amr". It then adds a favorites entry with the
	 * record's metadata. The source rows are deleted with their files kept, since the files were
	 * already moved.
	 */
	private void saveToFavorites(String favoritesFolder) {
			List<Integer> selectedPositions = panelPositions();
			ArrayList<Long> recordIds = new ArrayList<>();
			List<Records> records = recordsAdapter.getList();
			for (int i = 0; i < selectedPositions.size(); i++) {
				String filepath = records.get(selectedPositions.get(i)).getFilepath();
				File file = new File(filepath);
				String pathToFolder = file.getParent();
				String oldFileName = file.getName();
				String newFileName = oldFileName.replaceFirst("re", "fa");
				FileUtils.moveFile(pathToFolder, oldFileName, favoritesFolder, newFileName, getContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE));
				// Strips the last extension, so "fa_x.amr" gives the record name "fa_x".
				String recordName = newFileName.replaceFirst("[.][^.]+$", "");
				Utility.addRecordFav(mContext, recordName, favoritesFolder
						+ File.separator + newFileName,
						records.get(selectedPositions.get(i)).getContactNumber(),
						records.get(selectedPositions.get(i)).getContactName(),
						records.get(selectedPositions.get(i)).getDatetime(),
						records.get(selectedPositions.get(i)).getDuration(),
						records.get(selectedPositions.get(i)).getDirection(),
						records.get(selectedPositions.get(i)).getNote(),
						records.get(selectedPositions.get(i)).getFilesize(),
						records.get(selectedPositions.get(i)).getCrypt());
				recordIds.add(records.get(selectedPositions.get(i)).getId());
			}
			deleteRecords(getActivity(), recordIds, true);
			closePlayerPanel();
			selectedPosition = -1;
			// Asks the favorites page to reread its list so the moved records appear there.
			updateFragmentFavorites();
	}

	/**
	 * Spinner positions 0, 1 and 2 become directionFilter. Each selection closes the search,
	 * because displayList rebuilds the adapter, and the number spinner is not rebuilt.
	 */
	private void setSpinnerDirection() {
		String allText = mContext.getResources().getString(R.string.all);
		String[] directions = new String[]{
				allText,
				mContext.getResources().getString(R.string.incoming),
				mContext.getResources().getString(R.string.outgoing)
		};
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext,
				R.layout.simple_spinner_item, directions);
		dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		directionSpinner.setAdapter(dataAdapter);
		if(initSpinnerDirection){
			directionSpinner.setPrompt(allText);
			directionSpinner.setSelection(0);
		}
		directionSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						closeSearch();
						directionFilter = pos;
						directionSpinner.setPrompt(directions[pos]);
						if (!initSpinnerDirection) {
							Logger.d("SWE_ here 2");
							List<Records> recordsList = readDB();
							displayList(recordsList);
						}
						initSpinnerDirection = false;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}

	/**
	 * Collects the distinct numbers in list order and puts "all" at index 0. For example, records
	 * numbered A, B, A give ["all", A, B], and picking index 2 sets selectedNumber to B. The
	 * listener keeps this list, so positions match the entries shown.
	 */
	private void setSpinnerRecord(List<Records> recordsList) {
		Logger.d("SWE_ setSpinnerRecord");
		String allText = mContext.getResources().getString(
				R.string.all_numbers);
		// Creating adapter for spinner
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < recordsList.size(); i++) {
			String contactNumber = recordsList.get(i).getContactNumber();
			if (!numbers.contains(contactNumber)) {
				numbers.add(contactNumber);
			}
		}
		numbers.add(0, allText);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext, R.layout.simple_spinner_item, numbers);
		dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		recordSpinner.setAdapter(dataAdapter);
		if(initSpinnerRecord){
			recordSpinner.setPrompt(allText);
			recordSpinner.setSelection(0);
		}
		recordSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						closeSearch();
						selectedNumber = pos == 0 ? null : numbers.get(pos);
						// Position 0 leaves selectedNumber null, so the prompt is cleared and
						// readDB reads every number.
						recordSpinner.setPrompt(selectedNumber);
						Logger.d("SWE_ isInitSpinnerRecord=" + initSpinnerRecord);
						if (!initSpinnerRecord) {
							Logger.d("SWE_ here 1");
							List<Records> records = readDB();
							displayList(records);
						}
						initSpinnerRecord = false;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}

	/**
	 * Only caches the context, preferences and views. Listeners are attached in onActivityCreated,
	 * once these views exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d("SSM_ onCreateView");

		mActivity = getActivity();
		mContext = mActivity.getApplicationContext();
		userPrefs = mActivity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		mainPrefs = mActivity.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);

		View view = inflater.inflate(R.layout.records_layout, container, false);
		recyclerList  = (RecyclerView) view.findViewById(R.id.cardList);

        favButton = (AppCompatImageView) view.findViewById(R.id.favButton);
		filterButton = (AppCompatImageView) view.findViewById(R.id.filterButton);
        shareButton = (AppCompatImageView) view.findViewById(R.id.shareButton);
        closeButton = (AppCompatImageView) view.findViewById(R.id.closeButton);
        uploadButton = (AppCompatImageView) view.findViewById(R.id.uploadButton);
        
        introText = (TextView) view.findViewById(R.id.records_intro);

		slidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
		mainLayout = (CoordinatorLayout) view.findViewById(R.id.rl_main_fragmentrecord);

		nameText = (TextView) view.findViewById(R.id.name);
		contactNameText = (TextView) view.findViewById(R.id.cname);
		contactNumberText = (TextView) view.findViewById(R.id.cnumber);
		titleText = (TextView) view.findViewById(R.id.title_name);
		playButton = view.findViewById(R.id.play);
		pauseButton = view.findViewById(R.id.pause);
		progressSeekBar = (SeekBar) view.findViewById(R.id.media_seekbar);
		runTimeText = (TextView) view.findViewById(R.id.run_time);
		totalTimeText = (TextView) view.findViewById(R.id.total_time);
		anotherPlayerLayout = (LinearLayout) view.findViewById(R.id.another_player);
		dateText = (TextView) view.findViewById(R.id.date);
		filepathText = (TextView) view.findViewById(R.id.filepath);
		sizeText = (TextView) view.findViewById(R.id.size);
		cnameLayout = (LinearLayout) view.findViewById(R.id.cname_ll);
		callButtonLayout = (LinearLayout) view.findViewById(R.id.call_btn);
		noteButtonLayout = (LinearLayout) view.findViewById(R.id.note_btn);
		deleteButtonLayout = (LinearLayout) view.findViewById(R.id.deleteItem);
		playerScroll = (ScrollView) view.findViewById(R.id.scroll_player);
		playerList = (ListView) view.findViewById(R.id.playlist_player);
		preloadLayout = (RelativeLayout) view.findViewById(R.id.preloadInPanel);

		noteLayout = (LinearLayout) view.findViewById(R.id.note_ll);
		noteText = (TextView) view.findViewById(R.id.note);

        totalCountText = (TextView) view.findViewById(R.id.totalCounts);
        totalSizeText = (TextView) view.findViewById(R.id.totalSize);
        directionSpinner = (AppCompatSpinner) view.findViewById(R.id.spinnerDirection);
        recordSpinner = (AppCompatSpinner) view.findViewById(R.id.spinnerRecord);
        filterEnableCard = (CardView) view.findViewById(R.id.filterEnable_cv);
		dialButton = (FloatingActionButton) view.findViewById(R.id.fabRecord);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.d("SSM_ onCreateOptionsMenu");
		inflater.inflate(R.menu.records, menu);
		searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchMenuItem.getActionView();
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		}
		// Uses reflection to set the search field's cursor drawable through TextView's private
		// mCursorDrawableRes field. Any failure is logged and the default cursor stays.
		try {
			AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
		searchView.setIconifiedByDefault(false);
		// Each keystroke closes the panel and filters the adapter. The count and size shown are
		// taken from the filtered adapter instead of the database. Returning false leaves default
		// handling to SearchView.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
				closePlayerPanel();
				if(recordsAdapter != null){
					recordsAdapter.filter(newText);
					recordsAdapter.notifyDataSetChanged();
					if(totalCountText != null){
						totalCountText.setText(String.valueOf(recordsAdapter.getItemCount()));
					}
					if(totalSizeText != null){
						String size = recordsAdapter.getmTotalSize();
						if(size != null) {
							totalSizeText.setText(size);
						} else {
							Logger.d("ASD_ size null");
						}
					} else {
						Logger.d("ASD_ totalSize null");
					}
				}
				return false;
			}

			public boolean onQueryTextSubmit(String query) {
				return false;
			}
		});
	}

	/**
	 * A cancelled AsyncTask skips onPostExecute, so neither the preload's list update nor its
	 * contact-name refresh runs.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d("FFF SSM_ fragment record ondestroy");
		if(preDisplayTask != null){
			preDisplayTask.cancel(true);
			preloading = false;
		}
	}

	@Override
	public void onBackPressed() {
		Logger.d("HGF_ onBackPressed");
        // A null panel counts as hidden, so back then goes to the preload check or finishes the
        // activity.
        if(slidingPanel == null || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN){
			if(preloading){
				Logger.d("HGF_ here");
				if(preDisplayTask != null){
					preDisplayTask.cancel(true);
					preloading = false;
				}
			} else {
				getActivity().finish();
			}
        }else{
            closePlayerPanel();
        }
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.d("SSM_ onDestroyView");
		// Pairs with the registration in onActivityCreated, which runs once per view.
		if (recordsChangedReceiver != null) {
			Logger.d("SWE_D unregister broadcast");
			mContext.unregisterReceiver(recordsChangedReceiver);
		}
	}

	/**
	 * A multi-select click (on the contact icon) starts action mode and collapses the panel. A
	 * single click outside action mode selects one row and expands the panel, which loads the
	 * player. A click inside action mode toggles the row and collapses.
	 */
	public void onListItemClickCustom(int position, long id, boolean multiSelect) {
		if (multiSelect) {
			if (actionMode == null) {
				actionMode = getActivity().startActionMode(actionModeCallback);
				// Same remapping by id as in onLongListItemClickCustom.
				position = shownPosition(id, position);
			}

			toggleSelection(position);
			if(slidingPanel == null){
				return;
			}
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		} else {
			if (actionMode == null) {
				if(slidingPanel == null){
					return;
				}
				toggleSelection(position);

				itemClickedSingle = true;

				slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
			} else {
				toggleSelection(position);
				if(slidingPanel == null){
					return;
				}
				slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			}
		}
	}

	/**
	 * Collapses the search action view and empties the query without submitting it.
	 */
	private void closeSearch() {
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
		if (searchView != null) {
			searchView.setQuery("", false);
			searchView.clearFocus();
		}
	}

	/**
	 * The rows a panel button acts on, as adapter positions: the multi-selected ones, else the
	 * record opened in the panel (selectedPosition is -1 when there is none), else the playlist's.
	 */
	private List<Integer> panelPositions() {
		// Selected rows take priority. With none selected, a single opened record is used, then
		// the playlist, and an empty list results when none of these exist.
		List<Integer> selectedPositions = recordsAdapter.getSelectedItems();
		if(selectedPositions.size() == 0 && selectedPosition != -1){
			selectedPositions.add(selectedPosition);
		} else if(selectedPositions.size() == 0){
			selectedPositions.addAll(playlistPositions);
		}
		return selectedPositions;
	}

	/**
	 * The position of the row with this id in the list the adapter shows now; the given position
	 * when no row has it.
	 */
	private int shownPosition(long id, int position) {
		// Scans the whole list, so if ids repeat, the last match wins.
		for (int i = 0; i < recordsAdapter.getItemCount(); i++) {
			if (recordsAdapter.getList().get(i).getId() == id) {
				position = i;
			}
		}
		return position;
	}

	public void onLongListItemClickCustom(int position, long id) {
		// Collapsing first means a later collapse-driven end of the mode can close the panel
		// through collapsedPanel.
		if(slidingPanel != null) {
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
		if (actionMode == null) {
			actionMode = getActivity().startActionMode(actionModeCallback);
			// Starting the mode ends a search and shows every row again, so the row is found
			// there by its id.
			position = shownPosition(id, position);
		}
		toggleSelection(position);
	}

	/**
	 * Copies the selected rows into parallel lists with one index per row, so index 0 is the first
	 * selected record everywhere.
	 */
	private class LoadingDisplayPlayerList extends AsyncTask<Void, Void, Void> {

		List<Integer> selectedPositions;
		ArrayList<String> contactNames = new ArrayList<>();
		ArrayList<String> contactNumbers = new ArrayList<>();
		final ArrayList<String> recordNames = new ArrayList<>();
		final ArrayList<String> filePaths = new ArrayList<>();
		final ArrayList<String> durations = new ArrayList<>();
		ArrayList<String> dates = new ArrayList<>();
		ArrayList<String> fileSizes = new ArrayList<>();
		ArrayList<Long> recordIds = new ArrayList<>();
		ArrayList<String> notes = new ArrayList<>();

		FragmentActivity activity;

		LoadingDisplayPlayerList(FragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			Logger.d("DDF_ onPreExecute");
			try {
				if(recordsAdapter != null) {
					// Selection is read on the UI thread before the background read. onPostExecute
					// then clears it, so later panel actions rely on selectedPosition or
					// playlistPositions.
					selectedPositions = recordsAdapter.getSelectedItems();
				}
			}catch (Exception e){
				Logger.e(e.getMessage());
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the adapter list off the UI thread. Any exception, such as a position past the
			// end, is logged and leaves the lists partly filled, and onPostExecute checks
			// filePaths for emptiness.
			try{
				List<Records> records = recordsAdapter.getList();
				for (int i = 0; i < selectedPositions.size(); i++) {
					String contactName = records.get(selectedPositions.get(i)).getContactName();
					contactNames.add(contactName);
					String contactNumber = records.get(selectedPositions.get(i)).getContactNumber();
					contactNumbers.add(contactNumber);
					String recordName = records.get(selectedPositions.get(i)).getName();
					recordNames.add(recordName);
					String filePath = records.get(selectedPositions.get(i)).getFilepath();
					filePaths.add(filePath);
					String duration = records.get(selectedPositions.get(i)).getDuration();
					durations.add(duration);
					String timeMillis = records.get(selectedPositions.get(i)).getDatetime();
					dates.add(timeMillis);
					long recordId = records.get(selectedPositions.get(i)).getId();
					recordIds.add(recordId);
					String note = records.get(selectedPositions.get(i)).getNote();
					notes.add(note);
					fileSizes.add(records.get(selectedPositions.get(i)).getFilesize());
				}
			} catch (Exception e){
				Logger.e(e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Logger.d("DDF_ onPostExecute");
			try{
					if(recordsAdapter != null) {
						// Scrolls the details to the top and clears the adapter selection. From
						// here on, panel actions rely on selectedPosition or playlistPositions.
						playerScroll.fullScroll(ScrollView.FOCUS_UP);
						recordsAdapter.clearSelection();
						if (selectedPositions.size() > 0 && filePaths.size() > 0) {
							// A single-click open shows one record's details and plays it.
							// Otherwise the selected records become a playlist starting with the
							// first.
							if (itemClickedSingle) {
									selectedPosition = selectedPositions.get(0);
									playerScroll.setVisibility(View.VISIBLE);
									playerList.setVisibility(View.GONE);
									String filePath = filePaths.get(0);
									Utility.playFile(mContext, recordIds.get(0), filePath,
											durations.get(0), playButton, pauseButton,
											progressSeekBar, runTimeText,
											totalTimeText);
									// Releases this app's player before handing the file to
									// another audio app through ACTION_VIEW.
									anotherPlayerLayout.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											try {
												Player.getInstance().pause();
												Player.getInstance().release();
											} catch (Exception e) {
												Logger.e(e.getMessage());
											}

											try {
												Intent intent = new Intent();
												intent.setAction(android.content.Intent.ACTION_VIEW);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent.setDataAndType(Uri.fromFile(new File(filePath)), "audio/*");
												mContext.startActivity(intent);
											} catch (Exception e) {
												Logger.e(e.getMessage());
												try {
													Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
												} catch (Exception n) {
													Logger.e(n.getMessage());
												}
											}
										}
									});

									final String contactNumber = contactNumbers.get(0);
									String contactName = contactNames.get(0);
									String recordName = recordNames.get(0);
									final long recId = recordIds.get(0);
									String fileSize = fileSizes.get(0);
									final String note = notes.get(0);
									final String cnum;
									final String cname;
									// A null number or name is shown as "unknown". When the name
									// equals the number, ignoring case, the name row is hidden.
									if (contactNumber == null) {
										cnum = mContext.getResources().getString(R.string.unknown);
									} else {
										cnum = contactNumber;
									}
									if (contactName == null) {
										cname = mContext.getResources().getString(R.string.unknown);
									} else {
										cname = contactName;
									}
									contactNameText.setText(cname);
									contactNumberText.setText(cnum);

									if (cname.equalsIgnoreCase(cnum)) {
										cnameLayout.setVisibility(View.GONE);
									} else {
										cnameLayout.setVisibility(View.VISIBLE);
									}

									// A blank or whitespace-only note hides the note row.
									if (!note.trim().equalsIgnoreCase("")) {
										noteLayout.setVisibility(View.VISIBLE);
										noteText.setText(note);
									} else {
										noteLayout.setVisibility(View.GONE);
										noteText.setText("");
									}
									titleText.setText(recordName);
									nameText.setText(recordName);
									filepathText.setText(filePath);
									dateText.setText(Utility.getFormattedDate(mContext, dates.get(0)));
									// The stored size is parsed as a byte count. A non-numeric
									// size throws, and the outer handler logs it before the
									// listeners below are set.
									sizeText.setText(FileUtils.getHumanSizeFromSize(Long.parseLong(fileSize)));

									final String dialNumber = cnum;

									// ACTION_CALL needs CALL_PHONE. On M and later without it, the
									// permission is requested and this click places no call.
									callButtonLayout.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											try {
												String rawContact = "tel: " + dialNumber;
												Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(rawContact));
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
													int hasCallPhonePerm = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
													if (hasCallPhonePerm != PackageManager.PERMISSION_GRANTED) {
														activity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
																Constants.PERM_CALL_PHONE);
														return;
													}
												}
												activity.startActivity(callIntent);
											} catch (Exception e) {
												Logger.e("ERR_ :" + e.getMessage());
											}
										}
									});

									// Edits the note in a dialog with a 300-character limit.
									// Saving updates the row by id, redraws the list without
									// rebuilding the spinners, and refreshes the note shown in the
									// panel.
									noteButtonLayout.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											AlertDialog.Builder builder = new AlertDialog.Builder(activity);
											builder.setTitle(activity.getResources().getString(R.string.edit_note));

											LinearLayout container = new LinearLayout(activity);

											final EditText input = new EditText(activity);
											input.setFilters(new InputFilter[]{
													new InputFilter.LengthFilter(300)});
											input.setTextColor(Color.BLACK);
											input.setLines(4);
											input.setText(note);
											input.setSelection(input.getText().length());
											if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												input.setBackground(activity.getResources().getDrawable(R.drawable.note_field));
											} else {
												input.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.note_field));
											}
											input.setGravity(Gravity.TOP);
											LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
													ViewGroup.LayoutParams.MATCH_PARENT,
													ViewGroup.LayoutParams.MATCH_PARENT
											);
											params.rightMargin = 20;
											params.leftMargin = 20;
											input.setLayoutParams(params);
											container.addView(input);
											builder.setView(container);
											builder.setNegativeButton(android.R.string.cancel,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													});
											builder.setPositiveButton(R.string.save,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															String note = input.getText().toString();
															Records record = new Records(recId, note, "note");
															DBRecordsManager.getDataSource(mContext).updateNote(record);
															List<Records> recordsList = readDB();
															// The list is redrawn without rebuilding
															// the spinners.
															redrawList(recordsList);
															if (!note.trim().equalsIgnoreCase("")) {
																noteLayout.setVisibility(View.VISIBLE);
																noteText.setText(note);
															} else {
																noteLayout.setVisibility(View.GONE);
																noteText.setText("");
															}
														}
													});
											AlertDialog alertDialog = builder.create();
											alertDialog.show();
										}
									});

									// The selection was cleared above, so this normally deletes
									// the opened record through selectedPosition. Files are
									// deleted with their rows.
									deleteButtonLayout.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											ArrayList<Long> recordIds = new ArrayList<>();
											List<Integer> selectedPositions = recordsAdapter.getSelectedItems();
											if(selectedPositions.size()==0 && selectedPosition !=-1){
												selectedPositions.add(selectedPosition);
											}
											List<Records> records = recordsAdapter.getList();
											for (int i = 0; i < selectedPositions.size(); i++) {
												recordIds.add(records.get(selectedPositions.get(i)).getId());
											}
											deleteRecords(getActivity(), recordIds, false);
											closePlayerPanel();
											selectedPosition = -1;
										}
									});

								} else {
									try {
										// Kept for the panel buttons, as selectedPosition is in
										// the single case.
										selectedPosition = -1;
										playlistPositions = selectedPositions;
										playerScroll.setVisibility(View.GONE);
										playerList.setVisibility(View.VISIBLE);
										titleText.setText(recordNames.get(0));
										Utility.playFile(mContext, recordIds.get(0), filePaths.get(0),
												durations.get(0), playButton, pauseButton,
												progressSeekBar, runTimeText,
												totalTimeText);
										ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext,
												R.layout.playlist_player_item, R.id.text1, recordNames);
										playerList.setAdapter(adapter);
										// The list adapter was built from recordNames, so a
										// clicked position indexes the same record in every
										// parallel list.
										playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent,
																	View view, int position, long id) {
												stopPlayerPlay();
												titleText.setText(recordNames.get(position));
												Utility.playFile(mContext, recordIds.get(position), filePaths.get(position),
														durations.get(position), playButton, pauseButton,
														progressSeekBar, runTimeText, totalTimeText);
											}
										});
									} catch (Exception e) {
										Logger.e(e.getMessage());
									}

								}

						} else {
							closePlayerPanel();
						}

						// Marking the list as loaded stops a second expand from loading again, and
						// hiding the overlay reveals the panel content.
						playerListDisplayed = true;
						preloadLayout.setVisibility(View.GONE);
					} else {
						Logger.d("RRR_ listadaptrec null");
					}

			} catch (Exception m){
				Logger.e(m.getMessage());
			}
		}
	}

	private void deleteRecords(FragmentActivity activity, ArrayList<Long> recordIds, boolean onlyRecord) {
		new DeletingRecord(activity, recordIds, onlyRecord).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Deletes rows by id in the background. When keepFiles is false it also deletes each record's
	 * file at the path stored in the database.
	 */
	private class DeletingRecord extends AsyncTask<Void, Void, Void> {

		ProgressDialog progressDialog;
		ArrayList<Long> recordIds = new ArrayList<>();
		boolean keepFiles = false;
		FragmentActivity activity;

		DeletingRecord(FragmentActivity activity, ArrayList<Long> recordIds, boolean onlyRecord) {
			this.activity = activity;
			this.recordIds = recordIds;
			this.keepFiles = onlyRecord;
		}

		@Override
		protected void onPreExecute() {
			Logger.d("DDF_ onPreExecute");
			try{
				progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				try {
					progressDialog.getWindow()
							.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}catch (Exception e){
					Logger.e(e.getMessage());
				}
				progressDialog.show();
			} catch (Exception e){
				Logger.e(e.getMessage());
			}
			// Saves the scroll position before the rows go, so onPostExecute can restore it after
			// the redraw.
			saveListState();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Logger.d("DDF_ doInBackground");
			for (int i = 0; i < recordIds.size(); i++) {
				String filepath = DBRecordsManager.getDataSource(mContext)
						.getRecordPath(recordIds.get(i));
				// The path is read before the row is deleted, because once the row is gone the
				// path cannot be found.
				if (!keepFiles && filepath != null) {
					File file = new File(filepath);
					if (file.exists()) {
						file.delete();
					}
				}
				DBRecordsManager.getDataSource(mContext).delete(
								new Records(recordIds.get(i)));
			}
			return null;
		}

		/**
		 * Ends selection, search and panel before rereading and redrawing, then restores the saved
		 * scroll position onto the new layout manager.
		 */
		@Override
		protected void onPostExecute(Void result) {
			Logger.d("DDF_ onPostExecute");
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			closeActionMode();
			closeSearch();
			closePlayerPanel();
			List<Records> recordsList = readDB();
			redrawList(recordsList);
			restoreListState();
		}

	}

	/**
	 * Syncs the database with the recording folder. It removes rows whose file is gone or whose
	 * name does not start with "re", and adds files that match the naming pattern. The
	 * "predisplaylist_started" preference is set while the sync runs and cleared in onPostExecute.
	 * When the task starts with it already set, the sync is skipped and only the database is read.
	 */
	class PreDisplayList extends AsyncTask<String, Integer, Void> {

		ProgressDialog progressDialog;
		FragmentActivity activity;
		String removedNames = "";
		boolean hasNewRecords = false;
		boolean finished = false;
		boolean wasStarted;
		List<Records> records;
		List<Records> readRecords;

		PreDisplayList(FragmentActivity activity, List<Records> records) {
			this.activity = activity;
			this.records = records;
			try{
				progressDialog = new ProgressDialog(activity);
			}catch (Exception e){
				Logger.e(e.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			Logger.d("QAX_ DDF_ onPreExecute");
			preloading = true;
			wasStarted = userPrefs.getBoolean("predisplaylist_started",false);
		}

		@Override
		protected Void doInBackground(String... params) {

			Logger.d("QAX_ doInBackground");

			try {
				// The progress dialog appears only if the task is still running after 4 seconds.
				// For example, a sync that finishes in 2 seconds shows no dialog, because finished
				// is already true.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						publishProgress(4);
					}
				}, 4000);
			}catch (Exception e){
				Logger.e(e.getMessage());
			}
			if(!wasStarted) {
				userPrefs.edit().putBoolean("predisplaylist_started", true).apply();

					// Remove records whose file doesn't exist
					// or whose file name doesn't start with "re"

					try {
						List<String> removedNamesList = new ArrayList<>();
						List<Long> removedRecordsList = new ArrayList<>();
						// Collects first and deletes second, so the list being scanned is not
						// changed during the scan.
						for (int n = 0; n < records.size(); n++) {
							String rpath = records.get(n).getFilepath();
							File f = new File(rpath);
							if (!f.exists() || !f.getName().trim().startsWith("re")) {
								removedNamesList.add(records.get(n).getName());
								removedRecordsList.add(records.get(n).getId());
							}
						}
						for (int g = 0; g < removedRecordsList.size(); g++) {
							DBRecordsManager.getDataSource(mContext).delete(
									new Records(removedRecordsList.get(g)));
							try {
								// Each removed name is followed by " \n", which puts one name per
								// line in the snackbar.
								removedNames += removedNamesList.get(g) + " \n";
							} catch (Exception e) {
								Logger.e(e.getMessage());
							}
						}
					} catch (Exception e) {
						Logger.e(e.getMessage());
					}

				// The cutoff is today's midnight minus the auto-delete days. For example, 7 days
				// subtracts 604,800,000 ms. It stays -1 when auto-delete is off, and then no file
				// is deleted below.
				try {
					Calendar calendar = Calendar.getInstance();
					int curYear = calendar.get(Calendar.YEAR);
					int curMonth = calendar.get(Calendar.MONTH);
					int curDay = calendar.get(Calendar.DATE);
					calendar.clear();
					calendar.set(curYear, curMonth, curDay);
					long curTime = calendar.getTimeInMillis();
					int daysDelete = userPrefs.getInt("auto_delete_record", 0);
					long difTime = -1;
					if (daysDelete > 0) {
						difTime = TimeUnit.DAYS.toMillis(daysDelete);
					}
					if (difTime > 0) {
						difTime = curTime - difTime;
					}
					List<String> uniqueNames;
					List<String> allRecords = new ArrayList<>();
					uniqueNames = DBRecordsManager.getDataSource(mContext)
							.readAllNames();
					String folder = userPrefs.getString("recording_folder", Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ mContext.getResources().getString(R.string.application_folder));
					File dir = new File(folder);
					File[] dirFiles = dir.listFiles();
					if (dirFiles != null) {
						for (File file : dirFiles) {
							allRecords.add(file.getName().trim());
						}
					}
					for (int i = 0; i < allRecords.size(); i++) {
						String recordName = allRecords.get(i);
						// Strips the extension and considers only files whose name is not already
						// a record in the database.
						String newname = recordName.replaceFirst("[.][^.]+$", "");
						if (!uniqueNames.contains(newname)) {
							// The name must split on "c" into exactly five parts with "re" first.
							// The parts are read as a time stamp, a direction of i or o, a number,
							// and a crypt mode of e or d. Any other shape skips the file.
							String[] allProps = newname.split("c");
							if (allProps.length != 5
									|| !allProps[0].trim().equalsIgnoreCase("re")) {
								continue;
							}
							boolean containsAll = true;
							long datetime = 0;
							String duration = null;
							String direction = "";
							// get datetime; a short or non-numeric stamp skips only this file
							try {
								// Requires at least ten leading digits in the stamp. A shorter or
								// non-numeric stamp skips the file.
								int year = Integer.parseInt("20"
										+ allProps[1].substring(0, 2));
								int month = Integer.parseInt(allProps[1]
										.substring(2, 4));
								int day = Integer.parseInt(allProps[1]
										.substring(4, 6));
								int hour = Integer.parseInt(allProps[1]
										.substring(6, 8));
								int mins = Integer.parseInt(allProps[1]
										.substring(8, 10));

								calendar = Calendar.getInstance();
								calendar.set(year, month, day, hour, mins, 0);
							} catch (NumberFormatException | IndexOutOfBoundsException e) {
								continue;
							}

							// The stamp parsed as yyMMddHHmmss supplies the stored datetime. A
							// parse failure keeps the file out of the database.
							SimpleDateFormat parser = new SimpleDateFormat(
									"yyMMddHHmmss",
									Locale.getDefault());
							try {
								Date date = parser.parse(allProps[1]);
								datetime = date.getTime();
							} catch (ParseException e) {
								containsAll = false;
								Logger.e(e.getMessage());
							}

							// get direction
							String dire = allProps[2];
							if (dire.equalsIgnoreCase("i")) {
								direction = "in";
							} else if (dire.equalsIgnoreCase("o")) {
								direction = "out";
							} else {
								containsAll = false;
							}

							// get number
							String number = allProps[3];
							// Mode "e" is read only once the encryption key has been entered,
							// through a decoded copy played in MediaPlayer. Mode "d" is read
							// through MediaMetadataRetriever. Any other mode leaves duration null,
							// which keeps the file out.
							String cryptMode = allProps[4];
							try {
								if (cryptMode.equalsIgnoreCase("e") && userPrefs.getBoolean("encrypted_file_key_entered", false)) {
									try {
										String s = EncryptAudioFile.decodeFile(mContext, folder + File.separator + recordName);
										MediaPlayer mp = new MediaPlayer();
										try {
											mp.setDataSource(s);
											mp.prepare();
										} catch (IOException e) {
											Logger.e("GRE_" + e.getMessage());
										}
										int durationMs = mp.getDuration();
										// Gives minutes and seconds with hours dropped. For
										// example, 125,000 ms gives withZero(2) + ":" +
										// withZero(5), and 3,725,000 ms gives 62 minutes, shown as
										// 2.
										int secondsF = (durationMs / 1000) % 60;
										duration = Utility.withZero(((durationMs / 1000) / 60) % 60) + ":" + Utility.withZero(secondsF);
									} catch (Exception e) {
										Logger.e(e.getMessage());
										containsAll = false;
									}
								} else if (cryptMode.equalsIgnoreCase("d")) {
									Uri uriFile = Uri.parse(folder + File.separator + recordName);
									MediaMetadataRetriever mmr = new MediaMetadataRetriever();
									mmr.setDataSource(mContext, uriFile);
									int durationMs = Integer.parseInt(mmr
											.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
									int secondsF = (durationMs / 1000) % 60;
									duration = Utility.withZero(((durationMs / 1000) / 60) % 60) + ":" + Utility.withZero(secondsF);
								}
							} catch (Exception e) {
								containsAll = false;
							}

							if (duration == null) {
								containsAll = false;
							}
							String fileSize = String.valueOf(FileUtils.getFolderSize(new File(folder + File.separator + recordName)));

							if (containsAll) {
								hasNewRecords = true;
								// With auto-delete on, a file dated on or before the cutoff day is
								// deleted from disk instead of being added. Otherwise the file is
								// added as a new record.
								if (difTime > 0) {
									Logger.d("SVT_ datetime=" + datetime);
									Logger.d("SVT_ difTime=" + String.valueOf(difTime));
									Calendar calendar1 = Calendar.getInstance();
									calendar1.setTimeInMillis(datetime);
									int curYear1 = calendar1.get(Calendar.YEAR);
									int curMonth1 = calendar1.get(Calendar.MONTH);
									int curDay1 = calendar1.get(Calendar.DATE);
									calendar1.clear();
									calendar1.set(curYear1, curMonth1, curDay1);
									long dateFile = calendar1.getTimeInMillis();
									Logger.d("SVT_ dateFile="
											+ String.valueOf(dateFile));
									if (dateFile <= difTime) {
										Logger.d("SVT_ folder + File.separator + fileName="
												+ folder + File.separator + recordName);
										File file = new File(folder
												+ File.separator + recordName);
										if (file.exists()) {
											file.delete();
										}
									} else {
										Utility.addRecord(mContext, newname, folder
												+ File.separator + recordName,
												number, String.valueOf(datetime),
												duration, direction, fileSize, cryptMode);
									}
								} else {
									Utility.addRecord(mContext, newname, folder
											+ File.separator + recordName,
											number, String.valueOf(datetime),
											duration, direction, fileSize, cryptMode);
								}
							}
						}
					}
				} catch (Exception e) {
					Logger.e("VEF_ " + e.getMessage());
				}

			}
			// Read here so that onPostExecute can update the UI without touching the database on
			// the main thread.
			readRecords = readDB();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Logger.d("QAX_ DDF_ SDF_ onPostExecute");

			finished = true;

			if(progressDialog != null){
				progressDialog.dismiss();
			}

			// Cleared so the next preload runs the sync again.
			userPrefs.edit().putBoolean("predisplaylist_started", false).apply();

			try{

				if (!removedNames.equalsIgnoreCase("")) {
					String text = mContext.getResources().getString(R.string.following_files_have_been_removed) + " \n" + removedNames;
					// The snackbar stays until dismissed and allows up to 100 lines, enough to
					// list many removed names.
					final Snackbar snackbar = Snackbar.make(mainLayout, text, Snackbar.LENGTH_INDEFINITE);
					TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
					tv.setMaxLines(100);
					snackbar.setAction(android.R.string.ok,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									snackbar.dismiss();
								}
							});
					snackbar.show();
				}

				// The list is rebuilt only when the sync added or removed something.
				if (hasNewRecords || !removedNames.equalsIgnoreCase("")) {
					updateList(readRecords);
				}

			} catch (Exception e){
				Logger.e("ASD_ " + e.getMessage());
			}

			preloading = false;

			// Runs after each completed preload. When a name changes, it broadcasts, and the
			// receiver then rereads and redraws.
			refreshContactsNames(readRecords);

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				// Skipped once onPostExecute has run, so a late timer tick does not reopen the
				// dialog.
				if(!finished) {
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getResources().getString(
							R.string.please_wait));
					progressDialog.show();
				}
			} catch (Exception jk){
				Logger.e(jk.getMessage());
				try{
					if(progressDialog != null){
						progressDialog.dismiss();
					}
				} catch (Exception h){
					Logger.e("ERRO_ " + h.getMessage());
				}
			}
		}
	}

	private class ActionModeCallback implements ActionMode.Callback {

		private final String TAG = ActionModeCallback.class.getSimpleName();

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			closeSearch();
			mode.getMenuInflater().inflate(R.menu.actionmode_records, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.selectall:
					if(recordsAdapter != null) {
						// Acts only when not every row is selected. It clears the selection, then
						// toggles each row so toggleSelection keeps the title count; for example,
						// 5 rows with 2 selected end with 5 selected.
						if (recordsAdapter.getSelectedItemCount() != recordsAdapter.getItemCount()) {
							recordsAdapter.clearSelection();
							for (int n = 0; n < recordsAdapter.getItemCount(); n++) {
								toggleSelection(n);
							}
						}
					}
					return true;
				case R.id.deleteRecord:
					ArrayList<Long> recordIds = new ArrayList<>();
					List<Integer> selectedPositions = recordsAdapter.getSelectedItems();
					// Falls back to the opened record when nothing is selected. Unlike
					// panelPositions, it does not use the playlist.
					if(selectedPositions.size()==0 && selectedPosition !=-1){
						selectedPositions.add(selectedPosition);
					}
					List<Records> records = recordsAdapter.getList();
					for (int i = 0; i < selectedPositions.size(); i++) {
						recordIds.add(records.get(selectedPositions
								.get(i)).getId());
					}
					deleteRecords(getActivity(), recordIds, false);
					closePlayerPanel();
					selectedPosition = -1;
					return true;
				default:
					return false;
			}
		}

		/**
		 * Clears the selection and the mode field. The panel is closed only if it rests collapsed,
		 * so expanding the panel, which also ends the mode, keeps the player open.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if(recordsAdapter != null) {
				recordsAdapter.clearSelection();
			}
			if(actionMode != null){
				actionMode = null;
			}
			if(collapsedPanel){
				closePlayerPanel();
			}

		}
	}

	/**
	 * Outside action mode, a second selected row starts the mode, while a single selection stays
	 * in single mode with no title. Inside the mode, clearing the last row ends the mode and
	 * closes the panel. The title shows the selected count.
	 */
	private void toggleSelection(int position) {
		recordsAdapter.toggleSelection(position);
		int count = recordsAdapter.getSelectedItemCount();

		if (actionMode != null) {
			if (count == 0) {
				actionMode.finish();
				closePlayerPanel();
				return;
			}
		} else {
			if(count > 1) {
				actionMode = getActivity().startActionMode(actionModeCallback);
			}else{
				return;
			}
		}

		actionMode.setTitle(String.valueOf(count));
		actionMode.invalidate();
	}

	/**
	 * Pauses and then releases the shared player. Errors, for example from a player that is not
	 * playing, are logged.
	 */
	private void stopPlayerPlay() {
		try {
			Player.getInstance().pause();
			Player.getInstance().release();
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.d("SSM_ onStart");
	}

	/**
	 * Clears the recorded-call notice, ends any action mode and closes the panel. It restores the
	 * scroll position on every resume except the first, then refreshes the banner.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.d("BBB_ FFF SSD_ SWE_ SSM_ fragment record onResume");

		RecordVoiceManager.hideRecordedNotice(mContext);

		if(actionMode != null){
			actionMode.finish();
			actionMode = null;
		}

		closePlayerPanel();

		if (!initActivityCreated) {
			restoreListState();
		}
        updateHead();
        initActivityCreated = false;
	}

	/**
	 * Public entry point that rereads the database and rebuilds the spinners and the list with the
	 * current filters.
	 */
	public void refreshList() {
		Logger.d("SSD_ records refreshList");
		List<Records> recordsList = readDB();
		updateList(recordsList);
	}

	private void updateList(List<Records> recordsList) {
		setSpinnerDirection();
		Logger.d("SWE_ setSpinnerRecord here 1");
		setSpinnerRecord(recordsList);
        Logger.d("SWE_ here 7");
		displayList(recordsList);
	}

	/**
	 * Redraws only the list, leaving both spinners and their current selections alone.
	 */
	private void redrawList(List<Records> recordsList) {
		displayList(recordsList);
	}

    /**
     * Looks up pager page 1 by the tag FragmentPagerAdapter gives its pages. If that page does not
     * exist yet, the null lookup throws, and the error is logged.
     */
    private void updateFragmentFavorites() {
        Logger.d("SXC_ updateFragmentFavorites");
        try {
            FragmentFavorites fragment = (FragmentFavorites) mActivity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
            fragment.refreshList();
        } catch (Exception m) {
            Logger.e(m.getMessage());
        }
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the fragment stops being the visible page, selection, action mode, search and panel
		// are all closed.
		if(isVisible() && !isVisibleToUser) {
			Logger.d("FFF BBB_ SSM_ Not visible fragment.");

			if (recordsAdapter != null) {
				recordsAdapter.clearSelection();
			}

			closeActionMode();
			closeSearch();
			closePlayerPanel();

		}
	}

	public void updateHead(){
        if(filterEnableCard != null) {
            // "Recording disabled" takes precedence over "filter enabled". With neither set, the
            // banner is hidden, and switch_recording counts as on when unset.
            if (!userPrefs.getBoolean("switch_recording", true)) {
                filterEnableCard.setVisibility(View.VISIBLE);
                View v = getView();
                if(v != null) {
                    TextView txt = (TextView) v.findViewById(R.id.filterEnable_txt);
                    txt.setText(R.string.recording_calls_is_disabled);
                    Utility.setFontBold(mContext, txt);
                } else {
                    Logger.d("SXC_ view null");
                }
            } else if (userPrefs.getBoolean("switch_filter", false)) {
                filterEnableCard.setVisibility(View.VISIBLE);
                View v = getView();
                if(v != null) {
                    TextView txt = (TextView) v.findViewById(R.id.filterEnable_txt);
                    txt.setText(R.string.filter_enabled);
                    Utility.setFont(mContext, txt);
                }
            } else {
                filterEnableCard.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Sums the size strings as byte counts; for example, "1024" and "2048" give 3072 for
	 * getHumanSizeFromSize. A non-numeric size hides the size row instead of showing a partial
	 * total.
	 */
	private void updateTotal(List<Records> recordsList) {
		int listSize = recordsList.size();
		totalCountText.setText(String.valueOf(listSize));
		long totalSizeLong = 0;
		try {
			for (int f = 0; f < listSize; f++) {
				totalSizeLong = totalSizeLong + Long.valueOf(recordsList.get(f).getFilesize());
			}
			totalSizeText.setText(FileUtils.getHumanSizeFromSize(totalSizeLong));
		}catch (Exception e){
			Logger.e(e.getMessage());
			if(getView() != null) {
				LinearLayout lay = (LinearLayout) getView().findViewById(R.id.totalSize_ll);
				lay.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static, and holds only the application context, so it keeps no reference to the fragment or
	 * its views.
	 */
	private static class RefreshContactsNames extends AsyncTask<Void, Void, Void> {

		boolean hasUpdates = false;
		private Context mContext;
		List<Records> records;

		RefreshContactsNames(FragmentActivity activity, List<Records> records) {
			this.mContext = activity.getApplicationContext();
			this.records = records;
		}

		@Override
		protected void onPreExecute() {
			Logger.d("QAX_ refresh contacts DDF_ onPreExecute");
		}

		@Override
		protected Void doInBackground(Void... params) {
			Logger.d("QAX_ refresh contacts DDF_ doInBackground");

			if (records != null) {

				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					tm.getSimCountryIso().toUpperCase(Locale.getDefault());
				}

				for (int i = 0; i < records.size(); i++) {
					String contactNumber = records.get(i).getContactNumber();
					String contactNameOld = records.get(i).getContactName();

					String newContactName = Utility.getContactName(mContext,
							contactNumber);

					// Each name that differs from the lookup, ignoring case, is written back by
					// id, and all changes lead to a single broadcast.
					if (!newContactName.equalsIgnoreCase(contactNameOld)) {
						Records record = new Records(records.get(i).getId(),
								newContactName, "cname");
						DBRecordsManager.getDataSource(mContext).updateName(record);
						hasUpdates = true;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Logger.d("DDF_ onPostExecute");
			// The fragment's receiver picks this up and reloads the list with the new names.
			if (hasUpdates) {
				Intent intent = new Intent();
				intent.setAction(Constants.ACTION_DATABASE_RECORDS_CHANGED);
				mContext.sendBroadcast(intent);
			}
		}

	}
}
