/*
 * Shows the user's filter list in a RecyclerView and lets them add, delete, search and call
 * entries, and turn filtering on or off with a switch. displayList is the hub: it reads the
 * filters from FiltersManager, decides from the stored preferences whether the switch may be used,
 * and builds a new adapter and layout manager. Every add or delete path ends by calling it. Rows
 * are added through a floating button that opens a chooser: the contact picker, multi-select
 * dialogs over contacts or the call log, manual entry, or an "all contacts" footer row kept only
 * as a preference flag. Multi-select runs through one ActionMode, deletion runs on a worker thread
 * in DeletingFilter, and the scroll state is saved before and restored after each rebuild; for
 * unpaid users an interstitial ad is loaded and shown on a timer while the fragment is resumed.
 */
package ru.zenvotia.callrecorder.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.adapters.ListAdaptFilters;
import ru.zenvotia.callrecorder.adapters.ListViewAdapter;
import ru.zenvotia.callrecorder.databases.FiltersManager;
import ru.zenvotia.callrecorder.models.Contact;
import ru.zenvotia.callrecorder.models.Filters;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class FragmentFilters extends Fragment  {
	//AsyncTask
	private class DeletingFilter extends AsyncTask<Void, Void, Void> {
		FragmentActivity activity;
		ArrayList<Long> filterIds = new ArrayList<>();
		ProgressDialog progressDialog;

		DeletingFilter(FragmentActivity activity, ArrayList<Long> filterIds) {
			this.activity = activity;
			this.filterIds = filterIds;
		}

		@Override	
		protected Void doInBackground(Void... params) {
			try {
				// The try wraps the whole loop, so an exception on one id is logged and the ids
				// after it are skipped; ids deleted before it stay deleted.
				for(int i = 0; i < filterIds.size(); i++) {
					long filterId = filterIds.get(i);
					// Each id is wrapped in a new Filters object because the data source's delete
					// takes a Filters.
					Filters fl = new Filters(filterId);
					FiltersManager.getDataSource(activity.getApplicationContext()).delete(fl);
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
			return null;
		}

		@Override	
		protected void onPostExecute(Void result) {
			Logger.d("DDF_ onPostExecute");
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Ending the mode nulls actionMode through onDestroyActionMode, so the next tap on the
			// rebuilt list opens the per-number menu rather than toggling a row.
			closeActionMode();
			// When no filters remain, this rebuild also locks the switch off and shows the intro
			// text, unless the all-contacts flag is set.
			if(FiltersManager.getDataSource(activity.getApplicationContext()).readAllNumbersBlack().size() == 0) {
				displayList();
			}
			// The query is cleared before the rebuild, so the new adapter shows every remaining
			// row rather than a filtered subset.
			closeSearch();
			updateFilterList();
			// After the rebuild, on the layout manager it attached.
			restoreListState();
		}

		@Override	
		protected void onPreExecute() {
			Logger.d("DDF_ onPreExecute");

			try {
				// The back key can cancel the dialog but an outside touch cannot; cancelling only
				// hides the spinner and does not stop the deletion.
				progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				try {
					// A failure to make the window background transparent is logged and does not
					// stop the dialog from showing.
					progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				} catch (Exception e) {
					Logger.e(e.getMessage());
				}
				progressDialog.show();
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}

			// Captures the scroll position of the list as it is before the delete; this replaces
			// the shared static bundle.
			saveListState();
		}
	}

	/**
	 * Key under which the layout manager state is stored in mBundleRecyclerViewStateFilter.
	 */
	private static final String KEY_RECYCLER_STATE_FILTER = "key_recycler_state_filter";
	/**
	 * Static, so the saved scroll state is shared by every instance of this fragment and outlives
	 * any one view; it is null until the first save.
	 */
	private static Bundle mBundleRecyclerViewStateFilter;
	private static final int LOADER_ID_FILTERS = 3;

	/**
	 * The "user_prefs" file, read for switch_filter, switch_recording, switch_recording_exceptions
	 * and enable_filter_all_contacts_in_filter.
	 */
	SharedPreferences userprefs;
	/**
	 * True while there are no filters and the all-contacts flag is off. The switch listener
	 * ignores changes in that state, and displayList sets the flag again on every rebuild.
	 */
	boolean switchLocked;
	SwitchCompat filterSwitch;
	CardView filterSwitch_ll;
	TextView filter_intro;
	FloatingActionButton fab;
	CoordinatorLayout rl_main_fragmentfilter;
	/**
	 * The contacts or call-history dialog built last; its OK handler dismisses it.
	 */
	AlertDialog multiDialog = null;
	/**
	 * Parallel lists of the numbers and names checked in a multi-select dialog, where index h of
	 * one matches index h of the other; both dialogs clear and refill them.
	 */
	ArrayList<String> checkedNumbers = new ArrayList<>();
	ArrayList<String> checkedNames = new ArrayList<>();
	/**
	 * Adapter of whichever multi-select dialog was built last; it is cleared at the start of the
	 * next one.
	 */
	ListViewAdapter listAdapter = null;
	/**
	 * Application context set in onCreateView and used for resources, preferences and the
	 * database; dialogs are built on getActivity() instead.
	 */
	Context context;
	/**
	 * Ad timer, created in onResume for unpaid users and shut down and nulled in onPause.
	 */
	ScheduledExecutorService scheduler;
	/**
	 * Set when multi-select starts and reset to null by onDestroyActionMode or closeActionMode;
	 * while it is null, a row tap opens the per-number menu.
	 */
	private ActionMode actionMode;
	private ActionModeCallback actionModeCallback = new ActionModeCallback();

	//recyclerview
	RecyclerView recList;
	/**
	 * A new adapter is made on each displayList call, so positions and selection held by an older
	 * adapter are dropped.
	 */
	ListAdaptFilters adapter;
	/**
	 * Both are set in onCreateOptionsMenu and stay null until the options menu exists, which is
	 * why closeSearch checks them.
	 */
	SearchView searchView;
	MenuItem searchMenuItem;

	/**
	 * Finishing runs onDestroyActionMode, which clears the adapter selection and also nulls the
	 * field.
	 */
	private void closeActionMode() { 
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	/**
	 * Collapses the search item and empties the query. If the text changes, the empty query
	 * reaches onQueryTextChange, which filters the adapter with an empty string.
	 */
	private void closeSearch() {
		if(searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
		if(searchView != null) {
			searchView.setQuery("", false); //close searchview
			searchView.clearFocus();
		}
	}

	/**
	 * Runs on the thread pool executor, so the delete does not queue behind other AsyncTasks on
	 * the default serial executor.
	 */
	private void deleteFilters(final FragmentActivity activity, final ArrayList<Long> filterIds) {

		DeletingFilter deletingFilter = new DeletingFilter(activity, filterIds);
		deletingFilter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	} 

	/**
	 * Item 0 deletes this one filter through the same DeletingFilter path that multi-select uses;
	 * item 1 places a call to the number.
	 */
	private void displayContextMenu(final long filterId, final String filterNumber) {
		AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(filterNumber)
		.setItems(new String[]{context.getResources().getString(R.string.delete), context.getResources().getString(R.string.call)}, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int pos) {
				if(pos == 0) {
					ArrayList<Long> itemsIds = new ArrayList<>();
					itemsIds.add(filterId);
					deleteFilters(getActivity(), itemsIds);
				}
				if (pos == 1) {
					try {
						String uri = "tel: " + filterNumber ;
						Intent callback = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
						// On Android 6.0 and later without CALL_PHONE, the permission is requested
						// through the activity and no call is placed; the user must pick Call
						// again after granting it.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							String permission = Manifest.permission.CALL_PHONE;
							if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
								getActivity().requestPermissions(new String[]{permission}, Constants.PERM_CALL_PHONE);
								return;
							}
						}
						getActivity().startActivity(callback);
					} catch (Exception e) {
						Logger.e(e.getMessage());
					}
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertdi = builder.create();
		alertdi.show();
		// The button exists only after show(), so the colour is set afterwards.
		alertdi.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
	}

	/**
	 * Menu for the all-contacts footer row. Delete clears the flag and rebuilds the list, which
	 * drops the footer and can lock the switch again if no filters remain.
	 */
	private void displayFooterContextMenu() {
		try {
			AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
			String deleteText = context.getResources().getString(R.string.delete);
			builder.setTitle(getResources().getString(R.string.all_contacts))
					.setItems(new String[]{deleteText}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int pos) {
							if(pos == 0) {
								userprefs.edit().putBoolean("enable_filter_all_contacts_in_filter", false).apply();
								displayList();
							}
						}
					});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertdi = builder.create();
			alertdi.show();
			alertdi.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	/**
	 * Sets the switch state and lock from the data and the flag, then attaches a new adapter and
	 * layout manager. Callers that want the scroll position back call restoreListState afterwards.
	 */
	private void displayList() {
		Logger.d("DDS_ SSD_ filter displayList");
		try {
			List<Filters> filters = FiltersManager.getDataSource(context).readBlack(); //read from data base
			boolean noRecords = false;
			// A null list and an empty list are both treated as having no records.
			if (filters == null || filters.size() == 0) {
				noRecords = true;
				Logger.d("DDS_ filter size 0");
			}
			Logger.d("BBD_ FILTER_ALL_CONTACTS="+userprefs.getBoolean("enable_filter_all_contacts_in_filter",false));
			// Example: zero filters with the flag off locks the switch to off and shows the intro.
			// One filter, or the flag on, unlocks the switch and reapplies the stored
			// switch_filter value, which defaults to false.
			if (!noRecords || userprefs.getBoolean("enable_filter_all_contacts_in_filter",false)){
				// switchLocked is set before setFilterSwitch because setChecked may fire the
				// switch listener, which checks it.
				switchLocked = false;
				filterSwitch.setEnabled(true);
				Logger.d("DEE_ userprefs.getBoolean(PrefsConstants.SWITCH_FILTER,false)="+userprefs.getBoolean("switch_filter",false));
				Logger.d("DEE call 3");
				setFilterSwitch(userprefs.getBoolean("switch_filter",false));
				filter_intro.setVisibility(View.GONE);
			} else {
				// Locked first, so the setChecked(false) inside setFilterSwitch is not stored
				// again by the listener; the stored switch_filter becomes false.
				switchLocked = true;
				Logger.d("DEE call 2");
				setFilterSwitch(false);
				filterSwitch.setEnabled(false);
				filter_intro.setVisibility(View.VISIBLE);
			}
			adapter = new ListAdaptFilters(context, filters, this);
			// Because of the reverse layout, position 0 is laid out at the bottom edge.
			LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
			llm.setStackFromEnd(true);
			llm.setReverseLayout(true);
			// When recList is null, the adapter is kept in the field but is not attached to
			// anything.
			if (recList != null) {
				recList.setHasFixedSize(true);
				recList.setLayoutManager(llm);
				// The footer row exists only while the all-contacts flag is set.
				if(userprefs.getBoolean("enable_filter_all_contacts_in_filter",false)) {
					adapter.addFooter();
				}
				recList.setAdapter(adapter);
			} else {
				Logger.d("RRR_ recList null");
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}  

	/**
	 * Does nothing until a state has been saved, or when no layout manager is attached. It applies
	 * to whichever layout manager displayList attached last.
	 */
	private void restoreListState() {
		if(mBundleRecyclerViewStateFilter != null) {
			if(recList != null) {
				RecyclerView.LayoutManager layoutManager = this.recList.getLayoutManager();
				if(layoutManager != null) {
					layoutManager.onRestoreInstanceState(mBundleRecyclerViewStateFilter.getParcelable(KEY_RECYCLER_STATE_FILTER));
				}
			}
		}
	}

	/**
	 * Each save replaces the shared bundle with the current scroll state.
	 */
	private void saveListState() {
		if(recList != null) {
			mBundleRecyclerViewStateFilter = new Bundle();
			RecyclerView.LayoutManager layoutManager = recList.getLayoutManager();
			if(layoutManager != null) {
				Parcelable listState = layoutManager.onSaveInstanceState();
				mBundleRecyclerViewStateFilter.putParcelable(KEY_RECYCLER_STATE_FILTER, listState);
			}
		}
	} 

	/**
	 * Stores the value first, then updates the switch and swaps the notice: turning on dismisses
	 * the disabled notice and shows the enabled one, and turning off does the reverse. setChecked
	 * notifies the listener only on a real change, and the listener's second call finds the switch
	 * already in that state, so the re-entry stops there.
	 */
	private void setFilterSwitch(boolean value) {
		userprefs.edit().putBoolean("switch_filter", value).apply();
		if(value) {
			Logger.d("DEE_ true");
			filterSwitch.setChecked(true);
			if(filterDisabledSnackbar != null) {
				filterDisabledSnackbar.dismiss();
				filterDisabledSnackbar = null;
			}
			showFilterEnabledSnackBar();
		} else {
			Logger.d("DEE_ false");
			filterSwitch.setChecked(false);
			if(filterEnabledSnackbar != null) {
				filterEnabledSnackbar.dismiss();
				filterEnabledSnackbar = null;
			}
			showFilterDisabledSnackBar();
		}
	}

	/**
	 * Toggles one row and keeps the action mode in step with the count. Inside a mode, a count of
	 * 0 ends it; outside a mode, one is started only when the count exceeds 1. Example: a long
	 * press starts the mode first, toggling then gives count 1 and title "1", and toggling the row
	 * again gives 0 and finishes the mode.
	 */
	private void toggleSelection(int position) { 
		adapter.toggleSelection(position);
		int count = adapter.getSelectedItemCount();

		if (actionMode != null) {
			if (count == 0) {
				actionMode.finish();
				return;
			}
		} else {
			if (count <= 1) {
				return;
			}
			actionMode = getActivity().startActionMode(actionModeCallback);
		}
		// invalidate makes the mode prepare its menu again through onPrepareActionMode.
		actionMode.setTitle(String.valueOf(count));
		actionMode.invalidate();
	}

	private void updateFilterList() {  
		displayList();
	}

	/**
	 * Callback for the multi-select action mode, which offers Delete and Select all; opening the
	 * mode closes the search.
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		private final String TAG = ActionModeCallback.class.getSimpleName(); 

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.delete:
					ArrayList<Long> itemsIds = new ArrayList<>();
					// Positions are indices into the list the adapter shows.
					List<Integer> selectedItemPositions = adapter.getSelectedItems();
					List<Filters> values = adapter.getList();
					// Turns each selected position into its filter id, since DeletingFilter works
					// by id.
					for (int i = 0; i < selectedItemPositions.size(); i++) {
						itemsIds.add(values.get(selectedItemPositions.get(i)).getId());
					}
					deleteFilters(getActivity(), itemsIds);
					return true;
				case R.id.selectall:
					if(adapter != null) {
						int selectedPositionCount = adapter.getSelectedItemCount();
						int totalPositionCount = adapter.getSelectionItemCount();
						// Example: with 2 of 5 rows selected, the selection is cleared and
						// positions 0 to 4 are toggled, giving 5 and title "5". When all 5 are
						// already selected nothing changes, so Select all never deselects.
						if(selectedPositionCount != totalPositionCount) { //when not everything is selected -- select all
							adapter.clearSelection(); //clear to avoid duplicates
							for(int i = 0; i < adapter.getSelectionItemCount(); i++) {
								toggleSelection(i);
							}
						}
					}
					return true;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Clearing the search first means selections are made against the full list, and the
			// Delete branch maps them through getList.
			closeSearch();
			mode.getMenuInflater().inflate(R.menu.actionmode_filters, menu);
			return true;
		}

		/**
		 * However the mode ends, including the back key, the selection and the actionMode field
		 * are reset together.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if(adapter != null) {
				adapter.clearSelection();
			}
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}
	}

	/**
	 * Wires the add button once the activity exists. Each tap may show an ad, asks for the
	 * permissions the contact and call-history sources need, and then opens the chooser of add
	 * sources.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (interstitialAd != null){
					// Uses the stored application context when it is set, otherwise the
					// activity's, to check for an unpaid user; only then is a loaded ad shown.
					if(context != null ? !Utility.isPaid(context) : !Utility.isPaid(getActivity().getApplicationContext())) {
						if (interstitialAd.isLoaded()) {
							interstitialAd.show();
						}
					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						// When both permissions are missing they are requested together under one
						// code; otherwise each missing one is requested on its own. The chooser
						// below opens either way, without waiting for the answer.
						if (!EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS) && !EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_CALL_LOG)){
							String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG};
							EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_read_call_log_and_contacts),
									Constants.PERM_READ_CALL_LOG_AND_CONTACTS, perms);
						} else {
							if (!EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS)){
								EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_read_contacts),
										Constants.PERM_READ_CONTACTS, Manifest.permission.READ_CONTACTS);
							}
							if (!EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_CALL_LOG)){
								EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_read_call_log),
										Constants.PERM_READ_CALL_LOG, Manifest.permission.READ_CALL_LOG);
							}
						}
					} catch (Exception e) {
						Logger.e(e.getMessage());
					}
				}
				try {
					closeSearch();
					AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.add_to_filter);

					String addFromContacts = context.getResources().getString(R.string.add_from_contacts);
					String addMultiple = context.getResources().getString(R.string.add_multiple_contacts);
					String addFromHistory = context.getResources().getString(R.string.add_from_call_history);
					String addManually = context.getResources().getString(R.string.add_manually);
					String filterAllContactsText = context.getResources().getString(R.string.all_contacts);
					// The order fixes the meaning of pos below: 0 picker, 1 multiple contacts, 2
					// call history, 3 manual, 4 all contacts.
					String[] itemsList = new String[]{addFromContacts, addMultiple, addFromHistory, addManually, filterAllContactsText};
					// With the all-contacts flag already set, the last entry is left out, so pos 4
					// cannot occur.
					if (userprefs.getBoolean("enable_filter_all_contacts_in_filter",false)) {
						itemsList = new String[]{addFromContacts, addMultiple, addFromHistory, addManually};
					}
					builder.setItems(itemsList, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int pos) {
							if (pos == 0) {
								singleContactDialog();
							}
							if (pos == 1) {
								contactsDialog(getActivity());
							}
							if (pos == 2) {
								callHistoryDialog(getActivity());
							}
							if (pos == 3) {
								addManuallyDialog();
							}
							if (pos == 4) {
								addAllContactsDialog();
							}
						}
					});
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alertdi = builder.create();
					alertdi.show();
				} catch (Exception e) {
					Logger.e(e.getMessage());
				}
			}
		});
	}

	/**
	 * Handles only the contact picker result; other request codes and cancelled picks have no
	 * effect. It reads the picked contact's id and has-phone flag, then the phone rows for that
	 * id, and adds the number with the contact's display name.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case Constants.PICK_CONTACT:
				if (resultCode == Activity.RESULT_OK) {
					Cursor cursor = null;
					Cursor cursorphone = null;
					try {
						Uri uri = data.getData();
						if (uri != null) {
							cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
						}
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
								String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
								// A contact without a phone number leaves cursorphone null, and
								// nothing is added.
								if (hasPhone.equalsIgnoreCase("1")) {
									cursorphone = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
								}
								if (cursorphone != null) {
									// Only the first phone row is used, so a contact with several
									// numbers adds just one of them.
									cursorphone.moveToFirst();
									String contactNumber = cursorphone.getString(cursorphone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
									String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
									final String finalContactNumber = contactNumber;
									final String finalContactName = contactName;

									// A number that fails isValidPhoneNumber is not rejected
									// outright: the user can confirm, and the stripped form is
									// stored. Example: "(555) 123-4567" is stored as "5551234567".
									if (!Utility.isValidPhoneNumber(contactNumber)) {

										AlertDialog.Builder warning_dialog = new AlertDialog.Builder(getActivity());
										warning_dialog.setTitle(getActivity().getResources().getString(R.string.attention));
										TextView tx1 = new TextView(getActivity());
										tx1.setText(getActivity().getResources().getString(R.string.incorrect_format_number));
										tx1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.very_big));
										tx1.setPadding(12, 20, 12, 20);
										tx1.setGravity(Gravity.CENTER);
										tx1.setTextColor(Color.BLACK);
										tx1.setBackgroundColor(Color.WHITE);
										warning_dialog.setView(tx1);
										warning_dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										warning_dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// remove everything except numbers, +, # and *
												Utility.addDBFilter(context, finalContactNumber.trim().replaceAll("[^\\d+*#]", ""), finalContactName);
												// Both branches end in displayList, so the list
												// shows the new row whether or not the switch was
												// locked.
												if (switchLocked) {
													displayList();
												} else {
													updateFilterList();
												}
												// While switch_filter is off, any enabled notice is
												// dropped and the disabled notice is shown.
												if (!userprefs.getBoolean("switch_filter", false)) {
													if (filterEnabledSnackbar != null) {
														filterEnabledSnackbar.dismiss();
														filterEnabledSnackbar = null;
													}
													showFilterDisabledSnackBar();
												}
											}
										});
										AlertDialog alertdi = warning_dialog.create();
										alertdi.show();
										alertdi.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
										alertdi.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
									} else {
										// A valid number is stored exactly as the contacts
										// provider returned it, without stripping.
										Utility.addDBFilter(context, finalContactNumber, finalContactName);
										if (switchLocked) {
											displayList();
										} else {
											updateFilterList();
										}
										if (!userprefs.getBoolean("switch_filter", false)) {
											if (filterEnabledSnackbar != null) {
												filterEnabledSnackbar.dismiss();
												filterEnabledSnackbar = null;
											}
											showFilterDisabledSnackBar();
										}
									}
								}
							}
						}
					} catch (Exception e) {
						Logger.e(e.getMessage());
					} finally {
						// Both cursors are closed here on every path, including when a query or
						// column lookup throws.
						if (cursorphone != null && !cursorphone.isClosed()) {
							cursorphone.close();
						}
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the search item never exists.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.filters, menu);

		try {
			searchMenuItem = menu.findItem(R.id.action_search);
			searchView = (SearchView) searchMenuItem.getActionView();
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			}
			AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
			try {
				// Sets the private TextView field by reflection to give the search field its own
				// cursor drawable. If the field is absent, the error is logged and the default
				// cursor remains.
				Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
				mCursorDrawableRes.setAccessible(true);
				mCursorDrawableRes.set(searchTextView, R.drawable.cursor); //sets a custom cursor drawable for the search field
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
			// The search field is shown expanded rather than collapsed to an icon.
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				// Filters the current adapter on every text change, including the empty text set
				// by closeSearch; returning false leaves the default handling in place.
				public boolean onQueryTextChange(String newText) {
					// this is your adapter that will be filtered
					if(adapter != null) {
						adapter.filter(newText);
						adapter.notifyDataSetChanged();
					}
					return false;
				}

				// Returning false leaves the submit to the SearchView's own handling.
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
			});
		} catch  (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The application context, not the activity, is stored here and used below for preferences
		// and resources.
		context = getActivity().getApplicationContext();
		// The interstitial is created and starts loading only for unpaid users; for paid users
		// interstitialAd stays null, and the null checks skip it.
		if (!(Utility.isPaid(context))) {
			advertisement(context);
		}
		View rootView = inflater.inflate(R.layout.filter_layout, container, false);

		userprefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		filterSwitch = (SwitchCompat)rootView.findViewById(R.id.swFilter);
		Utility.setFont(context, filterSwitch);
		filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// While the switch is locked, the user's toggle is not stored; displayList keeps
				// the switch disabled and off in that state.
				if (!switchLocked) {
						setFilterSwitch(isChecked);
				}
			}
		});
		filterSwitch_ll = (CardView) rootView.findViewById(R.id.swFilter_ll);
		filter_intro = (TextView) rootView.findViewById(R.id.filter_intro);
		fab = (FloatingActionButton) rootView.findViewById(R.id.fabFilter);
		rl_main_fragmentfilter = (CoordinatorLayout) rootView.findViewById(R.id.rl_main_fragmentfilter);
		recList = (RecyclerView) rootView.findViewById(R.id.filtList);

		// Return the View you just created
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A tap on the footer opens its menu when no multi-select is active; during multi-select it
	 * ends the mode instead of selecting the footer.
	 */
	public void onFooterItemClickCustom() {
		Logger.d("LLG onFooterItemClickCustom");
		if (actionMode == null) {
			displayFooterContextMenu();
		} else {
			closeActionMode();
		}
	}

	/**
	 * multiSelect decides what a tap does outside a mode: false opens the per-number menu, true
	 * starts multi-select with this row. Inside a mode, every tap toggles the row.
	 */
	public void onListItemClickCustom(int pos, long filterId, String filterNumber, boolean multiSelect) {
		Logger.d("LLG onListItemClickCustom");
		if (actionMode == null) {
			Logger.d("LLG onListItemClickCustom here");
			if(!multiSelect) {
				displayContextMenu(filterId, filterNumber);
				return;
			} else {
				Logger.d("LLG onListItemClickCustom here 3");
				actionMode = getActivity().startActionMode(actionModeCallback);
				pos = shownPosition(filterId, pos);
			}
		} else {
			Logger.d("LLG onListItemClickCustom here 2");
		}
		toggleSelection(pos);
	}

	/**
	 * The position of the row with this id in the list the adapter shows now; the given position
	 * when no row has it.
	 */
	private int shownPosition(long filterId, int pos) {
		for (int i = 0; i < adapter.getSelectionItemCount(); i++) {
			// If several rows share the id, the last one found is used.
			if (adapter.getList().get(i).getId() == filterId) {
				pos = i;
			}
		}
		return pos;
	}

	public void onLongListItemClickCustom(int pos, long filterId) {

		if (actionMode == null) {
			actionMode = getActivity().startActionMode(actionModeCallback);
			// Starting the mode ends a search and shows every row again, so the row is found
			// there by its id.
			pos = shownPosition(filterId, pos);
		}
		// Inside an active mode, the given position is toggled as it is.
		toggleSelection(pos);

	}

	@Override
	public void onPause () {
		super.onPause();
		// Scroll state is saved before the search is closed, so it reflects the list the user was
		// looking at.
		saveListState();
		closeSearch();
		// The ad timer runs only while the tab is resumed; onResume starts a new one.
		if (scheduler != null) {
			// shutdownNow also interrupts a run in progress and drops pending runs.
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume(); 
		Logger.d("BBB_ NNM_ FragmentFilter onResume");
		// The order matters: the list is rebuilt before restoreListState, because displayList
		// attaches a new layout manager, and the saved state must be applied to that one.
		setIntroText();
		displayList();
		restoreListState();
		if (!(context != null ? Utility.isPaid(context) : Utility.isPaid(getActivity().getApplicationContext()))) {
			// The first show comes 30 seconds after resume and then every 196 seconds, for example
			// at 30, 226 and 422 s. Each run posts to the UI thread because the ad is shown there.
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.scheduleAtFixedRate(
					new Runnable() {
						public void run() {
							Logger.d("NNM_ helloworld");
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (interstitialAd != null && interstitialAd.isLoaded()) {
										interstitialAd.show();
									} else {
										Logger.d("TAG Interstitial not loaded");
									}
								}
							});
						}
					}, 30, 196, TimeUnit.SECONDS);
		}
	}

	/**
	 * Rebuilds the list from the database; the scroll state is not restored here.
	 */
	public void refreshList() { 
		Logger.d("SXC_ SSD_ refreshList");
		displayList();
	}

	/**
	 * With recording on, "%3" in the text becomes the exceptions phrase or a period, depending on
	 * switch_recording_exceptions; both preferences default to true. With recording off, a fixed
	 * message is shown instead.
	 */
	public void setIntroText() {
		try { 
			if(filter_intro != null) {
				if(userprefs.getBoolean("switch_recording",true)) {
					String intro_text = context.getResources().getString(R.string.filter_does_not_work);

					String exceptions = context.getString(R.string.comma_except_for_exceptions);
					String enabledJournal = intro_text.replace("%3", userprefs.getBoolean("switch_recording_exceptions",true) ? exceptions : '.' + "");
					filter_intro.setText(enabledJournal);
				} else {
					String recordingDisabledSting = context.getString(R.string.recording_calls_is_disabled);
					filter_intro.setText(recordingDisabledSting);
				}
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) { 
		super.setUserVisibleHint(isVisibleToUser);
		// Acts only when the fragment is on screen and is being hidden; the selection, action mode
		// and search are then all reset.
		if (isVisible() && !isVisibleToUser) {
			Logger.d("FFF BBB_ Not visible fragmentFilters.");
			if (adapter != null) {
				adapter.clearSelection();
			}
			closeActionMode();
			closeSearch();
		}
	}

	/**
	 * The entry is checked with isValidPhoneNumber. A valid entry is stored as typed, with the
	 * same text as its name. An invalid one can still be stored after confirmation, stripped to
	 * digits, +, * and #, with the raw text as its name; example: "abc 12-3" is stored as "123"
	 * named "abc 12-3".
	 */
	private void addManuallyDialog(){
		final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.add_manually);
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View customView = layoutInflater.inflate(R.layout.simple_layout, null);
		LinearLayout multiLinearLayout = (LinearLayout) customView.findViewById(R.id.simple_ll);
		final EditText contacts = (EditText) customView.findViewById(R.id.editText1);
		alert.setView(customView);
		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel needs no code, because the dialog's buttons dismiss it.
			public void onClick(DialogInterface dialog, int id) {
			}
		}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String EditTextValue = contacts.getText().toString();
				final String finalEditTextValue = EditTextValue;
				if(!Utility.isValidPhoneNumber(EditTextValue)){
					AlertDialog.Builder warning_dialog = new AlertDialog.Builder(getActivity());
					warning_dialog.setTitle(getActivity().getResources().getString(R.string.attention));
					TextView tx1 = new TextView(getActivity());
					tx1.setText(getActivity().getResources().getString(R.string.incorrect_format_number));
					tx1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.very_big));
					tx1.setPadding(12, 20, 12, 20);
					tx1.setGravity(Gravity.CENTER);
					tx1.setTextColor(Color.BLACK);
					tx1.setBackgroundColor(Color.WHITE);
					warning_dialog.setView(tx1);
					warning_dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					warning_dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Utility.addDBFilter(context, finalEditTextValue.trim().replaceAll("[^\\d+*#]", ""), finalEditTextValue);
							if(switchLocked) {
								displayList();
							} else {
								updateFilterList();
							}
							if(!userprefs.getBoolean("switch_filter",false)) {
								if(filterEnabledSnackbar != null) {
									filterEnabledSnackbar.dismiss();
									filterEnabledSnackbar = null;
								}
								showFilterDisabledSnackBar();
							}
						}
					});
					AlertDialog alertwd = warning_dialog.create();
					alertwd.show();
					alertwd.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
					alertwd.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
				} else {
					// Only the invalid-number path shows the disabled notice; this branch only
					// refreshes the list.
					Utility.addDBFilter(context, finalEditTextValue,finalEditTextValue);
					if(switchLocked) {
						displayList();
					} else {
						updateFilterList();
					}
				}
			}
		});
		AlertDialog alertdi = alert.create();
		alertdi.show();
		alertdi.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
		alertdi.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
	}

	private void singleContactDialog(){
		try {
			// The result arrives in onActivityResult under PICK_CONTACT.
			Intent intentContacts = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intentContacts, Constants.PICK_CONTACT);
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	private void addAllContactsDialog(){
		// The flag alone stands for all contacts, and no rows are written; displayList then
		// unlocks the switch and adds the footer.
		userprefs.edit().putBoolean("enable_filter_all_contacts_in_filter", true).apply();
		displayList();

	}

	/**
	 * Without READ_CONTACTS on Android 6.0 and later, the permission is requested and no dialog
	 * opens. Otherwise every phone row, sorted by display name, is listed once for each distinct
	 * number string, ready for checking.
	 */
	private void contactsDialog(FragmentActivity activity){
		try {
			final Context appContext = activity.getApplicationContext();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String[] permsRequested = {Manifest.permission.READ_CONTACTS};
				if (ActivityCompat.checkSelfPermission(appContext,
						Manifest.permission.READ_CONTACTS) !=
						PackageManager.PERMISSION_GRANTED) {
					activity.requestPermissions(permsRequested, Constants.PERM_READ_CONTACTS);
					return;
				}
			}
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setTitle(R.string.add_multiple_contacts);
			LinearLayout multiLinearLayout = new LinearLayout(activity);
			multiLinearLayout.setOrientation(LinearLayout.VERTICAL);
			multiLinearLayout.setPadding(12, 20, 12, 20);
			multiLinearLayout.setBackgroundColor(Color.WHITE);
			ListView lv=new ListView(activity);
			checkedNumbers.clear();
			checkedNames.clear();
			if(listAdapter != null) {
				listAdapter.clear();
			}

			// count stays -1 when the query fails or returns no rows; that selects the empty
			// message below and makes the OK handler add nothing.
			long count = -1;
			try {
				ArrayList<String> devnumbers = new ArrayList<>();
				ArrayList<String> devnames = new ArrayList<>();
				Cursor cursor = null;
				try {
					cursor = appContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							count = cursor.getCount();
							while (!cursor.isAfterLast()) {
								String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
								String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

								if(number != null && !"".equalsIgnoreCase(number.trim())) {
									// Duplicates are matched by exact string, so the same number
									// written in two ways appears twice; the first name met for a
									// number is kept.
									if(!devnumbers.contains(number)) {
										devnumbers.add(number);
										// A missing name falls back to the number, so devnumbers
										// and devnames stay the same length.
										if(name == null) {
											devnames.add(number);
										} else {
											devnames.add(name);
										}
									}
								}
								cursor.moveToNext();
							}
						}
					}
				} catch(Exception e) {
					Logger.e(e.getMessage());
				} finally {
					if (cursor != null && !cursor.isClosed()){
						cursor.close();
					}
				}
				// count is the raw row count, not the number of distinct entries.
				if(count > 0){
					ArrayList<Contact> listarray = new ArrayList<>();
					for(int f = 0; f < devnumbers.size(); f++) {
						listarray.add(new Contact(devnumbers.get(f), devnames.get(f)));
					}
					listAdapter = new ListViewAdapter(context, R.layout.simple_list_item_2, listarray);
					lv.setAdapter(listAdapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if(listAdapter != null) {
								listAdapter.toggleChecked(position);
							}
						}
					});
					multiLinearLayout.addView(lv);
				} else {
					final TextView tx1 = new TextView(activity);
					tx1.setText(activity.getResources().getString(R.string.no_contacts));
					tx1.setPadding(20, 20, 20, 20);
					tx1.setGravity(Gravity.CENTER);
					tx1.setTextColor(Color.BLACK);
					tx1.setBackgroundColor(Color.WHITE);
					multiLinearLayout.addView(tx1);
				}
			} catch(Exception e) {
				Logger.e(e.getMessage());
			}

			dialogBuilder.setView(multiLinearLayout);
			// Captured so the OK handler adds entries only when the list was shown.
			final long capturedCount = count;
			dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(listAdapter != null && capturedCount > 0) {
						// Checked items are read from the adapter when OK is tapped. Each number
						// is stripped to digits, +, * and # before storing, while names are kept
						// as they are.
						checkedNumbers = (ArrayList<String>) listAdapter.getCheckedItemsNumbers();
						checkedNames = (ArrayList<String>) listAdapter.getCheckedItemsNames();

						for(int h = 0; h < checkedNumbers.size(); h++){
							final String name = checkedNames.get(h);
							final String number = checkedNumbers.get(h).replaceAll("[^\\d+*#]", "");
							Utility.addDBFilter(context, number, name);
						}
						if(switchLocked) {
							displayList();
						} else {
							updateFilterList();
						}
					}
					// Dismissed on every OK, whether or not anything was added.
					if(multiDialog != null) {
						multiDialog.dismiss();
					}
					if(!userprefs.getBoolean("switch_filter",false)) {
						if(filterEnabledSnackbar != null) {
							filterEnabledSnackbar.dismiss();
							filterEnabledSnackbar = null;
						}
						showFilterDisabledSnackBar();
					}
				}
			});
			dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			multiDialog = dialogBuilder.create();
			multiDialog.show();
			multiDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
			multiDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	/**
	 * Follows the same flow as contactsDialog, but over the call log and with READ_CALL_LOG.
	 */
	private void callHistoryDialog(FragmentActivity activity) {
		try {
			final Context appContext = activity.getApplicationContext();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String[] permsRequested = {Manifest.permission.READ_CALL_LOG};
				if (ActivityCompat.checkSelfPermission(appContext,
						Manifest.permission.READ_CALL_LOG) !=
						PackageManager.PERMISSION_GRANTED) {
					activity.requestPermissions(permsRequested, Constants.PERM_READ_CALL_LOG);
					return;
				}
			}
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setTitle(R.string.add_from_call_history);
			LinearLayout multiLinearLayout = new LinearLayout(activity);
			multiLinearLayout.setOrientation(LinearLayout.VERTICAL);
			multiLinearLayout.setPadding(12, 20, 12, 20);
			multiLinearLayout.setBackgroundColor(Color.WHITE);
			ListView lv = new ListView(activity);
			checkedNumbers.clear();
			checkedNames.clear();
			if(listAdapter != null) {
				listAdapter.clear();
			}

			long count = -1;
			try {
				ArrayList<String> devnumbers = new ArrayList<>();
				ArrayList<String> devnames = new ArrayList<>();
				Cursor cursor = null;
				try {
					// Newest calls come first, so for a number seen several times the name kept is
					// the one from its latest call.
					cursor = appContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							count = cursor.getCount();
							while (!cursor.isAfterLast()) {
								String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
								String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));

								if(number != null && !"".equalsIgnoreCase(number.trim())) {
									if(!devnumbers.contains(number)) {
										devnumbers.add(number);
										if(name == null) {
											devnames.add(number);
										} else {
											devnames.add(name);
										}
									}
								}
								cursor.moveToNext();
							}
						}
					}
				} catch(Exception e) {
					Logger.e(e.getMessage());
				} finally {
					if (cursor != null && !cursor.isClosed()){
						cursor.close();
					}
				}
				if(count > 0) {
					ArrayList<Contact> listarray = new ArrayList<>();
					for(int f = 0; f < devnumbers.size(); f++) {
						listarray.add(new Contact(devnumbers.get(f), devnames.get(f)));
					}
					listAdapter = new ListViewAdapter(context, R.layout.simple_list_item_2, listarray);
					lv.setAdapter(listAdapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if(listAdapter != null)	{
								listAdapter.toggleChecked(position);
							}
						}
					});
					multiLinearLayout.addView(lv);
				} else {
					final TextView tx1 = new TextView(activity);
					// Shown when the call log is empty or could not be read.
					tx1.setText(activity.getResources().getString(R.string.empty_capital));
					tx1.setPadding(20, 20, 20, 20);
					tx1.setGravity(Gravity.CENTER);
					tx1.setTextColor(Color.BLACK);
					tx1.setBackgroundColor(Color.WHITE);
					multiLinearLayout.addView(tx1);
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}

			dialogBuilder.setView(multiLinearLayout);
			final long capturedCount = count;
			dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(listAdapter != null && capturedCount > 0) {
						checkedNumbers = (ArrayList<String>) listAdapter.getCheckedItemsNumbers();
						checkedNames = (ArrayList<String>) listAdapter.getCheckedItemsNames();

						for (int h = 0; h < checkedNumbers.size(); h++){
							final String name = checkedNames.get(h);
							final String number = checkedNumbers.get(h).replaceAll("[^\\d+*#]", "");
							Utility.addDBFilter(context, number, name);
						}
						if(switchLocked) {
							displayList();
						} else {
							updateFilterList();
						}
					}
					if(multiDialog != null) {
						multiDialog.dismiss();
					}
					if(!userprefs.getBoolean("switch_filter",false)) {
						if(filterEnabledSnackbar != null) {
							filterEnabledSnackbar.dismiss();
							filterEnabledSnackbar = null;
						}
						showFilterDisabledSnackBar();
					}
				}
			});
			dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			multiDialog = dialogBuilder.create();
			multiDialog.show();
			multiDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
			multiDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	//admob
	InterstitialAd interstitialAd;
	/**
	 * Each field holds its notice while that notice exists and is nulled when setFilterSwitch or
	 * an add path swaps it out; a non-null field blocks showing a second copy.
	 */
	private Snackbar filterEnabledSnackbar;
	private Snackbar filterDisabledSnackbar;
	/**
	 * Creates the interstitial on the given context and starts loading it; if this throws, the
	 * error is logged and the ad may never be shown.
	 */
	private void advertisement(Context context) {
		try {
			interstitialAd = new InterstitialAd(context);
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}
	/**
	 * Shown only while switch_recording is on (it defaults to true) and no enabled notice is held;
	 * it lasts LENGTH_LONG.
	 */
	private void showFilterEnabledSnackBar() {
		if(userprefs.getBoolean("switch_recording",true)) {
			if(filterEnabledSnackbar == null) {
				String textSnackBar = context.getResources().getString(R.string.filter_enabled_snackbar);
				filterEnabledSnackbar = Snackbar.make(rl_main_fragmentfilter, textSnackBar, Snackbar.LENGTH_LONG);
				filterEnabledSnackbar.setAction(android.R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						filterEnabledSnackbar.dismiss();
					}
				});
				filterEnabledSnackbar.show();
			}
		}
	}
	/**
	 * The "filter disabled" notice stays until OK is tapped or the filter is turned on. "%3" is
	 * filled as in setIntroText. When recording is off, it calls showRecordingDisabledSnackBar
	 * instead.
	 */
	private void showFilterDisabledSnackBar() {
		if(userprefs.getBoolean("switch_recording",true)) {
			if(filterDisabledSnackbar == null) {
				String textSnackBar = context.getResources().getString(R.string.filter_disabled_snackbar);
				String enabledJournal = textSnackBar.replace("%3", userprefs.getBoolean("switch_recording_exceptions",true) ? context.getString(R.string.comma_except_for_exceptions) : '.'+"");

					filterDisabledSnackbar = Snackbar.make(rl_main_fragmentfilter, enabledJournal, Snackbar.LENGTH_INDEFINITE);
					filterDisabledSnackbar.setAction(android.R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							filterDisabledSnackbar.dismiss();
						}
					});
					filterDisabledSnackbar.show();

			}
		} else {
			showRecordingDisabledSnackBar();
			return;
		}
	}

	private void showRecordingDisabledSnackBar() {
	}

}
