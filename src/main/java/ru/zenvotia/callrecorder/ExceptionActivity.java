/*
 * Shows the user's exception list of phone numbers and lets them add, call and delete entries; the
 * list comes from FiltersManager.getDataSource(...).readWhite() and is rebuilt by displayList
 * after every change. The floating button offers four ways to add: the system contact picker
 * (finished in onActivityResult), a multi-select list of contact phones, a multi-select list of
 * call-log numbers, or typed input. Each way normalises the number and stores it through
 * Utility.addDBException. A short tap on a row opens a delete/call menu, and a long tap starts an
 * ActionMode for bulk deletion, which runs in a background task. The two multi-select dialogs
 * share the listAdapter, currentDialog and selected* fields, so only one of them can be in use at
 * a time.
 */
package ru.zenvotia.callrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import ru.zenvotia.callrecorder.adapters.ListAdaptExceptions;
import ru.zenvotia.callrecorder.adapters.ListViewAdapter;
import ru.zenvotia.callrecorder.databases.FiltersManager;
import ru.zenvotia.callrecorder.models.Contact;
import ru.zenvotia.callrecorder.models.Exceptions;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class ExceptionActivity extends AppCompatActivity {

    /**
     * Non-null only while bulk selection is active; onDestroyActionMode sets it back to null, and
     * the row click handlers test it to choose between the context menu and toggling selection.
     */
    private ActionMode actionMode;
    /**
     * One callback instance is reused for every ActionMode this screen starts.
     */
    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    Context appContext;
    AppCompatActivity activity;
    SharedPreferences prefs;
    FloatingActionButton fab;
    TextView introText;
    RecyclerView recyclerView;
    ListAdaptExceptions exceptionsAdapter;

    /**
     * Not read or written anywhere in this class.
     */
    private CharSequence mTitle;
    /**
     * Recomputed in onRequestPermissionsResult for this screen's own request codes only; it starts
     * false.
     */
    private boolean permissionsGranted = false;
    /**
     * Holds the most recent multi-select dialog, so that its OK handler can dismiss it after the
     * picked numbers are stored.
     */
    AlertDialog currentDialog = null;
    /**
     * Filled on OK from the adapter's checked numbers; each index lines up with the same index in
     * selectedNames.
     */
    ArrayList<String> selectedNumbers = new ArrayList<>();
    ArrayList<String> selectedNames = new ArrayList<>();
    /**
     * Scroll state saved before a background delete and restored once the list has been rebuilt,
     * so the view does not jump back to the start.
     */
    private Parcelable recyclerViewState;

    /**
     * Adapter behind the contacts and call-history pickers; each picker clears it and then
     * replaces it with a new one.
     */
    ListViewAdapter listAdapter = null;


/**
 *  =========================================== MAIN OVERRIDABLE METHODS =======================================================
 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the recording switch, the add button and the list; ads are only requested when
        // Utility.isPaid reports false.
        super.onCreate(savedInstanceState);
        Utility.setActionBarBackgroundColor(getSupportActionBar(), getApplicationContext());
        setContentView(R.layout.exceptionlist_layout);

        activity = this;
        appContext = getApplicationContext();
        // Same preference file and key names that other parts of the app are expected to read;
        // renaming them would separate this switch from its readers.
        prefs = appContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

        if (!Utility.isPaid(appContext))
            advertisement(appContext);

        // Manage recording
        SwitchCompat swExceptions = (SwitchCompat) findViewById(R.id.swExceptions);
        // Defaults to true, so exception handling is on until the user switches it off.
        swExceptions.setChecked(prefs.getBoolean("switch_recording_exceptions", true));
        swExceptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // apply() writes asynchronously, which is why the UI thread does not block on each
                // toggle.
                prefs.edit().putBoolean("switch_recording_exceptions", isChecked).apply();
            }
        });

        // Set custom listener for FAB
        fab = (FloatingActionButton) findViewById(R.id.fabException);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions only exist from Android M on, so older devices go straight
                // to the add dialog.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        // When both permissions are missing, one combined request is made;
                        // otherwise each missing one is asked for on its own. Example: contacts
                        // granted and call log denied skips this branch, and only the call-log
                        // request runs below.
                        if (!EasyPermissions.hasPermissions(activity, Manifest.permission.READ_CONTACTS)
                                && !EasyPermissions.hasPermissions(activity, Manifest.permission.READ_CALL_LOG)) {
                            EasyPermissions.requestPermissions(activity, getString(R.string.rationale_read_call_log_and_contacts)
                                    , Constants.PERM_READ_CALL_LOG_AND_CONTACTS
                                    , Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
                        } else {
                            if (!EasyPermissions.hasPermissions(activity, Manifest.permission.READ_CONTACTS)) {
                                EasyPermissions.requestPermissions(activity, getString(R.string.rationale_read_contacts)
                                        , Constants.PERM_READ_CONTACTS, Manifest.permission.READ_CONTACTS);
                            }
                            if (!EasyPermissions.hasPermissions(activity, Manifest.permission.READ_CALL_LOG)) {
                                EasyPermissions.requestPermissions(activity, getString(R.string.rationale_read_call_log)
                                        , Constants.PERM_READ_CALL_LOG, Manifest.permission.READ_CALL_LOG);
                            }
                        }
                    } catch (Exception e) {Logger.e(e.getMessage());}
                }

                // The dialog opens right away and does not wait for the permission requests above;
                // each add path checks its own permission again before reading data.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.add_to_exception_list);
                    // The order of these labels is the contract for the which indices below: 0
                    // picker, 1 multiple contacts, 2 call history, 3 manual.
                    builder.setItems(new String[]{appContext.getResources().getString(R.string.add_from_contacts)
                            , appContext.getResources().getString(R.string.add_multiple_contacts)
                            , appContext.getResources().getString(R.string.add_from_call_history)
                            , appContext.getResources().getString(R.string.add_manually)}
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        singleContactDialog();
                                    }
                                    if (which == 1) {
                                        contactsDialog(activity);
                                    }
                                    if (which == 2) {
                                        callHistoryDialog(activity);
                                    }
                                    if (which == 3) {
                                        addManuallyDialog();
                                    }
                                }
                            });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }
        });

        introText = (TextView) findViewById(R.id.expt_intro);
        recyclerView = (RecyclerView) findViewById(R.id.exptList);
        // Must run after recyclerView and introText are looked up, because displayList uses both.
        displayList();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is intercepted; repeats from a held key fall through to the
        // default handling. Returning true consumes the key so the default back action does not
        // also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            moveToBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


/**
 * ======================================= BUSINESS METHODS ===============================================================
 */

    private void advertisement(Context context) {
        // Builds one interstitial and shows it as soon as it loads; any failure is only logged, so
        // the screen still works without ads.
        try {
            final InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    interstitialAd.show();
                }
                @Override public void onAdFailedToLoad(int i) {}
                @Override public void onAdLeftApplication() {}
                @Override public void onAdOpened() {}
                @Override public void onAdClosed() {}
            });
        } catch (Exception e) {Logger.e(e.getMessage());}
    }

    private void displayList(){
        // Re-read from the data source on every call, so the list always matches stored data after
        // an add or delete.
        List<Exceptions> exceptions = FiltersManager.getDataSource(appContext).readWhite();
        // The intro text is shown for both a null and an empty list and hidden otherwise.
        introText.setVisibility(exceptions == null || exceptions.size() == 0 ? View.VISIBLE : View.GONE);
        // Passing this lets the adapter call back into onListItemClickCustom and
        // onLongListItemClickCustom.
        exceptionsAdapter = new ListAdaptExceptions(appContext, exceptions, this);
        // With reverse layout the rows are laid out from the bottom edge upward, so adapter
        // position 0 sits lowest; positions still match the order that readWhite returns.
        LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true);
        llm.setStackFromEnd(true);
        llm.setReverseLayout(true);
        // A fresh adapter and layout manager replace the old ones on each call, which drops any
        // previous scroll position unless the caller restores it.
        if(recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(llm);
            recyclerView.setAdapter(exceptionsAdapter);
        }else{
            Logger.d("RRR_ recList null");
        }
    }

    /**
     * Deletes a batch of exception ids off the UI thread. It shows a spinner while running, then
     * rebuilds the list and restores the saved scroll position.
     */
    private class DeletingExceptions extends AsyncTask<Void, Void, Void> {

        /**
         * The initial empty list is replaced by the constructor argument.
         */
        ArrayList<Long> exceptionIds = new ArrayList<>();
        AppCompatActivity activity;
        ProgressDialog progressDialog;

        /**
         * The activity passed in is used as the window owner for the progress dialog.
         */
        DeletingExceptions(AppCompatActivity activity, ArrayList<Long> exceptionIds) {
            this.activity = activity;
            this.exceptionIds = exceptionIds;
        }

        @Override
        protected void onPreExecute() {
            Logger.d("DDF_ onPreExecute");
            try {
                // Non-cancelable so the user cannot work with the list while rows are being
                // removed.
                progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                try {
                    // A transparent window background leaves only the spinner visible.
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }

                progressDialog.show();
            } catch (Exception e) {Logger.e(e.getMessage());}

            // Saved here, before the list is rebuilt in onPostExecute, so that it can be
            // re-applied to the new layout manager.
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        @Override
        protected Void doInBackground(Void... params){
            try{
                // Rows are deleted one call at a time; because the try surrounds the loop, an
                // exception on one id skips all the ids after it.
                for (int i = 0; i < exceptionIds.size(); i++) {
                    // Only the id is filled in; the deletion is keyed by it.
                    FiltersManager.getDataSource(appContext).deleteExceptions(new Exceptions(exceptionIds.get(i)));
                }
            }catch (Exception e){Logger.e(e.getMessage());}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Logger.d("DDF_ onPostExecute");
            if (progressDialog.isShowing()){progressDialog.dismiss();}
            // Finishing the mode runs onDestroyActionMode, which clears the selection and nulls
            // actionMode.
            if (actionMode != null){actionMode.finish();}
            displayList();
            // Applied after displayList has installed the new layout manager; in the other order
            // the state would go to the layout manager that is being discarded.
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    /**
     * Starts the background delete; the ids are stored exception ids, not list positions.
     */
    private void deleteExceptions(AppCompatActivity activity, ArrayList<Long> exceptionIds) {
        new DeletingExceptions(activity, exceptionIds).execute();
    }

    /**
     * Per-row menu: index 0 deletes this one entry and index 1 calls the number.
     */
    private void displayContextMenu(long exId, String exNumber){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(exNumber);
        builder.setItems(new String[]{appContext.getResources().getString(R.string.delete)
                , appContext.getResources().getString(R.string.call)}
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A one-element batch goes through the same background path as bulk deletion.
                if(which==0){
                    ArrayList<Long> exIDs = new ArrayList<>();
                    exIDs.add(exId);
                    deleteExceptions(activity, exIDs);
                } // delete

                if(which==1){
                    try {
                        // For example exNumber "+123" gives the URI text "tel: +123".
                        String phone = "tel: " + exNumber;
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
                        // On M and above without CALL_PHONE, only the permission request is made
                        // and nothing is dialled; the user has to pick Call again once it is
                        // granted.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                                != PackageManager.PERMISSION_GRANTED){
                            activity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}
                                    , Constants.PERM_CALL_PHONE);
                            return;
                        }
                        activity.startActivity(callIntent); // Call
                    } catch (Exception e) {Logger.e(e.getMessage());}
                } // call
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The button only exists after show(), so it can be coloured only at this point.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(appContext.getResources().getColor(R.color.colorAccent));
    }

    /**
     * Opens the system contact picker; the chosen contact comes back to onActivityResult under
     * PICK_CONTACT.
     */
    private void singleContactDialog() {
        try{
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, Constants.PICK_CONTACT);
        }catch (Exception e){
            Logger.e(e.getMessage());
        }
    }

    /**
     * Lists every contact phone number with a checkbox-style toggle and stores the checked ones on
     * OK. Without READ_CONTACTS on M and above it only requests the permission and returns without
     * showing anything.
     */
    private void contactsDialog(final AppCompatActivity activity) {
        try {
            final Context context = activity.getApplicationContext();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED){
                activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, Constants.PERM_READ_CONTACTS);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.add_multiple_contacts);
            LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(12, 20, 12, 20);
            ll.setBackgroundColor(Color.WHITE);
            ListView lv = new ListView(activity);
            // The selection and any earlier adapter are reset, so checks from a previous picker
            // cannot carry over.
            selectedNumbers.clear();
            selectedNames.clear();
            if (listAdapter != null) {
                listAdapter.clear();
            }

            // Stays -1 when the query fails or returns no rows; the OK handler and the empty-state
            // text both depend on it being greater than zero.
            long cursorCount = -1;
            try {
                ArrayList<String> contacts = new ArrayList<String>();
                ArrayList<String> contactsNames = new ArrayList<String>();

                Cursor contactsCursor = null;
                try {
                    contactsCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                    // Sorted by display name, so the first phone row seen for a given number
                    // decides which name is shown for it.
                    if (contactsCursor != null && contactsCursor.moveToFirst()) {
                        // This is the raw row count before filtering, so it can be positive even
                        // if every number turns out blank.
                        cursorCount = contactsCursor.getCount();
                        while (!contactsCursor.isAfterLast()) {
                            String number = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String contactName = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            // Null and whitespace-only numbers are skipped.
                            if (number != null && !"".equalsIgnoreCase(number.trim())) {
                                // Duplicates are removed by exact string match only. For example
                                // "+1 555" and "+1555" both stay, while a second "+1555" is
                                // dropped.
                                if(!contacts.contains(number)){
                                    contacts.add(number);
                                    // A name is added with every number so that the two lists stay
                                    // index-aligned; a nameless contact shows its number instead.
                                    if (contactName == null)
                                        contactsNames.add(number);
                                    else
                                        contactsNames.add(contactName);
                                }
                            }
                            contactsCursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                } finally {
                    // Closed in finally so the cursor is released even when reading a column
                    // throws.
                    if (contactsCursor != null && !contactsCursor.isClosed()) {
                        contactsCursor.close();
                    }
                }

                // Each number is paired with the name at the same index to form the rows of the
                // list.
                if(cursorCount > 0) {
                    ArrayList<Contact> contactsFull = new ArrayList<>();
                    for (int i = 0; i < contacts.size(); i++) {
                        Contact newCont = new Contact(contacts.get(i), contactsNames.get(i));
                        contactsFull.add(newCont);
                    }

                    listAdapter = new ListViewAdapter(appContext, R.layout.simple_list_item_2, contactsFull);
                    lv.setAdapter(listAdapter);
                    // A tap flips the row's checked state in the adapter; nothing is stored until
                    // OK is pressed.
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            if (listAdapter != null) {
                                listAdapter.toggleChecked(position);
                            }
                        }
                    });

                    ll.addView(lv);
                }else{
                    TextView tv = new TextView(activity);
                    tv.setText(activity.getResources().getString(R.string.no_contacts));
                    tv.setPadding(20,20,20,20);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextColor(Color.BLACK);
                    tv.setBackgroundColor(Color.WHITE);
                    ll.addView(tv);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            // Copied into a final local so that the anonymous OK listener can read it.
            final long finalCursorCount = cursorCount;
            builder.setView(ll);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Nothing is stored when the list was empty or no adapter was built.
                    if (listAdapter != null && finalCursorCount > 0) {
                        // The adapter is expected to return numbers and names in matching order,
                        // because index i of one is paired with index i of the other.
                        selectedNumbers = (ArrayList<String>) listAdapter.getCheckedItemsNumbers();
                        selectedNames = (ArrayList<String>) listAdapter.getCheckedItemsNames();
                        for(int i = 0; i<selectedNumbers.size(); i++){
                            // Only digits, '+', '*' and '#' are kept. For example " +7 (912)
                            // 345-67-89 " becomes "+79123456789". The display name is stored
                            // unchanged.
                            Utility.addDBException(appContext, selectedNumbers.get(i).trim().replaceAll("[^\\d+*#]", ""), selectedNames.get(i));
                        }
                        // Refreshed once after the whole batch rather than once per number.
                        displayList();
                    }

                    if (currentDialog != null) {currentDialog.dismiss();}
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            // Kept in currentDialog so that the OK handler above can dismiss it.
            currentDialog = builder.create();
            currentDialog.show();
            currentDialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
            currentDialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
        } catch (Exception e) {Logger.e(e.getMessage());}
    }

    /**
     * Same flow as contactsDialog but reads the call log, which needs READ_CALL_LOG on M and
     * above.
     */
    private void callHistoryDialog(final AppCompatActivity activity) {
        try {
            final Context context = activity.getApplicationContext();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED){
                activity.requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, Constants.PERM_READ_CALL_LOG);
                return;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.add_from_call_history);
            LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(12, 20, 12, 20);
            ll.setBackgroundColor(Color.WHITE);
            // Stays -1 when the call log query fails or is empty, which makes OK store nothing and
            // shows the empty text.
            long cursorCount = -1;
            ListView lv = new ListView(activity);
            // Resetting these shared fields keeps checks made in the contacts picker out of this
            // list.
            selectedNumbers.clear();
            selectedNames.clear();
            if (listAdapter != null)
                listAdapter.clear();

            try {
                ArrayList<String> history = new ArrayList<String>();
                ArrayList<String> historyNames = new ArrayList<String>();
                Cursor callCursor = null;
                try {
                    // Newest calls come first, so the list is ordered by most recent call and each
                    // number appears at the position of its latest call.
                    callCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI
                            , null, null, null, CallLog.Calls.DATE + " DESC");
                    if (callCursor != null && callCursor.moveToFirst()) {
                        cursorCount = callCursor.getCount();
                        while (!callCursor.isAfterLast()) {
                            String number = callCursor.getString(callCursor.getColumnIndex(CallLog.Calls.NUMBER));
                            String name = callCursor.getString(callCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                            // Blank and null numbers are dropped and repeats are removed by exact
                            // string match, the same rules as the contacts list.
                            if(number!=null && !"".equalsIgnoreCase(number.trim())) {
                                if (!history.contains(number)) {
                                    history.add(number);
                                    // The cached caller name is used when present; otherwise the
                                    // number stands in as the label.
                                    if (name == null)
                                        historyNames.add(number);
                                    else
                                        historyNames.add(name);
                                }
                            }
                            callCursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                } finally {
                    if (callCursor != null && !callCursor.isClosed())
                        callCursor.close();
                }

                if(cursorCount > 0) {
                    ArrayList<Contact> contactsFull = new ArrayList<>();
                    for (int i = 0; i < history.size(); i++) {
                        Contact newCont = new Contact(history.get(i), historyNames.get(i));
                        contactsFull.add(newCont);
                    }

                    // Replaces the shared adapter, so the OK handler below reads checks from this
                    // list only.
                    listAdapter = new ListViewAdapter(appContext, R.layout.simple_list_item_2, contactsFull);
                    lv.setAdapter(listAdapter);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            if (listAdapter != null) {
                                listAdapter.toggleChecked(position);
                            }
                        }
                    });
                    ll.addView(lv);
                }else{
                    TextView tv = new TextView(activity);
                    tv.setText(activity.getResources().getString(R.string.empty_capital));
                    tv.setPadding(20,20,20,20);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextColor(Color.BLACK);
                    tv.setBackgroundColor(Color.WHITE);
                    ll.addView(tv);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            final long finalCursorCount = cursorCount;
            builder.setView(ll);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The same guard, normalisation and refresh as in the contacts picker.
                    if (listAdapter != null && finalCursorCount>0) {
                        selectedNumbers = (ArrayList<String>) listAdapter.getCheckedItemsNumbers();
                        selectedNames = (ArrayList<String>) listAdapter.getCheckedItemsNames();
                        for(int i = 0; i<selectedNumbers.size(); i++){
                            Utility.addDBException(appContext, selectedNumbers.get(i).trim().replaceAll("[^\\d+*#]", ""), selectedNames.get(i));
                        }
                        displayList();
                    }

                    if (currentDialog != null) currentDialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            });

            currentDialog = builder.create();
            currentDialog.show();
            currentDialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
            currentDialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
        } catch (Exception e) {Logger.e(e.getMessage());}
    }

    /**
     * Lets the user type a number. An entry that fails Utility.isValidPhoneNumber raises a
     * warning, but OK on that warning still stores it.
     */
    private void addManuallyDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.add_manually);

        // The layout must contain an EditText with id editText1, which is where the number is read
        // from.
        View layoutView = activity.getLayoutInflater().inflate(R.layout.simple_layout,null);
        final EditText numberInput = (EditText)layoutView.findViewById(R.id.editText1);

        builder.setView(layoutView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Read when OK is pressed, not when the dialog opens.
                final String phoneNumberInput = numberInput.getText().toString();

                // The warning path lets the user confirm a number the validator rejects instead of
                // blocking it.
                if(!Utility.isValidPhoneNumber(phoneNumberInput)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getResources().getString(R.string.attention));
                    TextView tv = new TextView(activity);
                    tv.setText(activity.getResources().getString(R.string.incorrect_format_number));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.very_big));
                    tv.setPadding(12, 20, 12, 20);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextColor(Color.BLACK);
                    tv.setBackgroundColor(Color.WHITE);
                    builder.setView(tv);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed text, without stripping, is kept as the entry's name,
                            // while the stored number keeps only digits, '+', '*' and '#'.
                            Utility.addDBException(appContext, phoneNumberInput.trim().replaceAll("[^\\d+*#]", ""), phoneNumberInput);
                            displayList();
                        }
                    });
                    final AlertDialog warningDialog = builder.create();
                    warningDialog.show();
                    warningDialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.colorAccent));
                    warningDialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.colorAccent));
                } else {
                    // A valid number is stored at once with the same normalisation.
                    Utility.addDBException(appContext, phoneNumberInput.trim().replaceAll("[^\\d+*#]", ""), phoneNumberInput);
                    displayList();
                }
            }
        });

        // Both buttons can only be coloured after show() has created them.
        AlertDialog phoneHistoryDialog = builder.create();
        phoneHistoryDialog.show();
        phoneHistoryDialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
        phoneHistoryDialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
    }

    /**
     * Shared by the hardware back key and the home arrow so that both close the keyboard first.
     */
    private void moveToBack(){
        Utility.hideKeyboard(this); // close keyboard
        onBackPressed();
        // Passing 0 for both animations makes the screen close without a transition.
        overridePendingTransition(0, 0); // no animation
    }


/**
 * ==================================== METHODS FOR MULTIPLE SELECTION =====================================
 */


    /**
     * Toggle the selection state of an item.
     * If the item was the last one in the selection and is unselected, the selection is stopped.
     *
     * @param position Position of the item to toggle the selection state
     */
    private void toggleSelection(int position) {
        // The adapter holds the selection state; this method only keeps the ActionMode title in
        // step with it.
        exceptionsAdapter.toggleSelection(position);
        int count = exceptionsAdapter.getSelectedItemCount();
        if (actionMode != null) {
            // With a mode active, the title shows the current count, for example "3" after three
            // rows are picked.
            if (count == 0){ actionMode.finish(); }else {
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        } else {
            // With no mode active, one is started only once more than one row is selected; a
            // single selection here does not start a mode.
            if (count > 1){
                actionMode = startActionMode(actionModeCallback);
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        }
    }

    /**
     * Define elements of ActionMode behaviour
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu provides the delete and select-all actions handled below.
            mode.getMenuInflater().inflate(R.menu.actionmode_filters, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    // Selected list positions are turned into stored ids, because deletion is
                    // keyed by id.
                    ArrayList<Long> forDelete = new ArrayList<>();
                    List<Integer> selectedItemNumbers = exceptionsAdapter.getSelectedItems();
                    // Read again so that a position can be mapped to its row; this relies on
                    // readWhite returning the same order the adapter was built from.
                    List<Exceptions> exceptions = FiltersManager.getDataSource(appContext).readWhite();
                    for (int i = 0; i < selectedItemNumbers.size(); i++) {
                        // For example selected positions [0, 2] take the ids of the first and
                        // third rows.
                        forDelete.add(exceptions.get(selectedItemNumbers.get(i)).getId());
                    }
                    deleteExceptions(activity, forDelete);
                    return true;

                case R.id.selectall:
                    // Acts as a toggle: when not every row is selected, all rows are selected;
                    // when all already are, the mode ends.
                    if (exceptionsAdapter.getSelectedItemCount() != exceptionsAdapter.getItemCount()) {
                        // Clearing first ensures that toggling each position afterwards selects
                        // it; without it, already-selected rows would be deselected.
                        exceptionsAdapter.clearSelection();
                        for (int i = 0; i < exceptionsAdapter.getItemCount(); i++) {
                            // Each call also refreshes the title, so it ends at the full item
                            // count.
                            toggleSelection(i);
                        }
                    }else{
                        actionMode.finish();
                        exceptionsAdapter.clearSelection();
                    }
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework that the menu needed no update.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every way of leaving the mode, whether Back, finish() after a delete or select-all,
            // clears the selection here.
            exceptionsAdapter.clearSelection();
            // Nulling it sends the next short tap back to the context menu instead of toggling
            // selection.
            actionMode = null;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the contact picker are handled; others are ignored.
        switch (requestCode) {
            case Constants.PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    Cursor cursor = null;
                    Cursor phones = null;
                    String phoneNumber = null;

                    try {
                        // The URI identifies the contact that was picked; a null URI leaves the
                        // cursor null and nothing happens.
                        Uri contactData = data.getData();
                        if (contactData != null) {
                            cursor = activity.getContentResolver().query(contactData, null, null, null, null);
                        }

                        if (cursor != null && cursor.moveToFirst()) {
                            // The contact id is needed to find that contact's phone rows in a
                            // second query.
                            String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                            String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                            // The provider reports "1" when the contact has at least one number;
                            // contacts without one are skipped without a message.
                            if (hasNumber.equalsIgnoreCase("1")) {
                                // Queries only this contact's phone rows, with the id bound as a
                                // selection argument.
                                phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                                        , null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);

                                if(phones != null){
                                    // Only the first phone row is used, so a contact with several
                                    // numbers adds just one of them.
                                    phones.moveToFirst();
                                    phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                                    // As in manual entry, an invalid number shows a warning whose
                                    // OK still stores the number with the contact's name.
                                    if(!Utility.isValidPhoneNumber(phoneNumber)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(activity.getResources().getString(R.string.attention));
                                        TextView tv = new TextView(activity);
                                        tv.setText(activity.getResources().getString(R.string.incorrect_format_number));
                                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.very_big));
                                        tv.setPadding(12, 20, 12, 20);
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setTextColor(Color.BLACK);
                                        tv.setBackgroundColor(Color.WHITE);
                                        builder.setView(tv);
                                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        // Copied into a final local so that the anonymous OK
                                        // listener can capture it.
                                        final String number = phoneNumber;
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Utility.addDBException(appContext, number.trim().replaceAll("[^\\d+*#]", ""), contactName);
                                                displayList();
                                            }
                                        });
                                        final AlertDialog dialog = builder.create();
                                        dialog.show();
                                        dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
                                        dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
                                    }else{
                                        // A valid number is stored right away under the contact's
                                        // display name.
                                        Utility.addDBException(appContext, phoneNumber.trim().replaceAll("[^\\d+*#]", ""), contactName);
                                        displayList();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    } finally {
                        // Both cursors are closed whatever path was taken, including when an
                        // exception is thrown midway.
                        if (cursor!=null && !cursor.isClosed()) {cursor.close();}
                        if (phones!=null && !phones.isClosed()) {phones.close();}
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow behaves like Back.
        if (id == android.R.id.home) {
            moveToBack();
        }
        // Every item is reported as handled, including ids other than home.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Calling super also passes the result to other listeners, such as fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each result of this screen's requests sets the flag: 83 (contacts), 85 (CALL_PHONE),
        // 86 (call log) and 90 (contacts and call log). It holds only when every permission asked
        // was granted; otherwise the no-permissions dialog opens.
        switch (requestCode) {
            case Constants.PERM_READ_CONTACTS: case Constants.PERM_CALL_PHONE: case Constants.PERM_READ_CALL_LOG: case Constants.PERM_READ_CALL_LOG_AND_CONTACTS: {
                // An empty result array, which is what a cancelled request returns, leaves the
                // flag false.
                permissionsGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                    }
                }
            }
        }

        // This check runs for every request code, so a code outside the list above is judged by
        // the flag's last value.
        if (!permissionsGranted) {
            Utility.dialogNoPermissions(this);
        }
    }

    /**
     * Called by the list adapter. Without an active mode, a short tap opens the context menu and a
     * long tap starts the mode; while a mode is active, every tap toggles the row.
     */
    public void onListItemClickCustom(int position, long exId, String exNumber, boolean isLongClick) {
        // Click event for single list row
        if (actionMode == null) {
            if (!isLongClick) {
                displayContextMenu(exId, exNumber);
                return;
            }else{
                // The mode is started before the toggle, so the first long-pressed row is selected
                // with a count of 1, which toggleSelection alone would not start a mode for.
                actionMode = startActionMode(actionModeCallback);
            }
        }
        toggleSelection(position);
    }

    /**
     * Always starts or continues selection mode and then toggles the row; it never opens the
     * context menu.
     */
    public void onLongListItemClickCustom(int position, long id) {
        if (actionMode == null) {
            actionMode = startActionMode(actionModeCallback);
        }
        toggleSelection(position);
    }
}
