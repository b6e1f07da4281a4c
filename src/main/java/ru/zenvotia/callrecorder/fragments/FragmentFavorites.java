package ru.zenvotia.callrecorder.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputFilter;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callrecorder.MainActivity;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.adapters.ListAdaptRecordsFav;
import ru.zenvotia.callrecorder.databases.DBRecordsManagerFav;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.player.Player;
import ru.zenvotia.callrecorder.slidinguppanel.SlidingUpPanelLayout;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * Implements MainActivity.OnBackPressedListenerFav for onBackPressed; each ListAdaptRecordsFav
 * built in displayList receives this fragment, and the public click methods below work in that
 * adapter's positions.
 */
public class FragmentFavorites extends Fragment implements MainActivity.OnBackPressedListenerFav {

    RecyclerView recordList;
    /**
     * Replaced by a new instance on every displayList call, so a selection held by the previous
     * adapter no longer applies to the shown rows.
     */
    ListAdaptRecordsFav adapter;
    /**
     * Non-null only while the multi-select action mode runs; closeActionMode and
     * onDestroyActionMode set it back to null.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    SlidingUpPanelLayout slidingPanel;
    CoordinatorLayout mainLayout;
    protected TextView nameView;
    TextView contactNameView, contactNumberView, titleView;
    View playButton;
    View pauseButton;
    SeekBar seekBar;
    TextView runTimeView, totalTimeView, dateView, filepathView, sizeView;
    LinearLayout callButton, noteButton, deleteButton, noteLayout, contactNameLayout, anotherPlayerButton;
    TextView noteView;

    /**
     * True only after the panel has settled collapsed; every other panel event and
     * closePlayerPanelFav reset it, and onDestroyActionMode reads it to decide whether ending the
     * mode should also close the player.
     */
    private boolean collapsedPanel = false;
    /**
     * Set by a plain tap just before the panel expands, telling LoadingDisplayPlayerList to show
     * one record's details instead of a playlist; closePlayerPanelFav clears it.
     */
    private boolean itemClickedSingleFav;
    /**
     * True once LoadingDisplayPlayerList has filled the panel, so a second expansion does not
     * reload and restart playback; collapsing and hiding the panel reset it.
     */
    private boolean playerListDisplayedFav;
    /**
     * Adapter position of the record opened in the single view, -1 for none; it is reset to -1
     * after share, filter and delete actions and when a playlist opens.
     */
    private int singleSelectedFav = -1;
    /**
     * Positions played as the playlist; LoadingDisplayPlayerList replaces this with its own list
     * of selected positions, and closePlayerPanelFav empties whatever list it then holds.
     */
    private List<Integer> playlistPositionsFav = new ArrayList<Integer>();

    /**
     * Id of the loader that onPause destroys if the activity's loader manager holds one.
     */
    private static int LOADER_ID_FAVORITES = 2;
    private static String KEY_RECYCLER_STATE_FAVORITES = "key_recycler_state_favorites";
    /**
     * Static, so the saved scroll state lives on the class and survives a new fragment instance;
     * saveListState replaces it and restoreListState reads it.
     */
    private static Bundle mBundleRecyclerViewStateFav;

    AppCompatImageView filterButton, closeButton, shareButton, uploadButton;
    AppCompatSpinner directionSpinner, recordSpinner;
    TextView introView, totalCountView, totalSizeView;
    ScrollView playerScroll;
    ListView playlistView;
    RelativeLayout preloadLayout;
    MenuItem searchMenuItem;
    SearchView searchView;

    /**
     * Direction spinner position, read by readDBFav: 0 all calls, 1 incoming, 2 outgoing, matching
     * the order of the spinner items.
     */
    int filterMode = 0;
    /**
     * While true, the next onItemSelected of that spinner only records its choice without
     * re-reading the list, because setting a new adapter and selection makes the spinner report a
     * position by itself; the listener then sets it false.
     */
    boolean recordSpinnerInit = true, directionSpinnerInit = true;
    /**
     * Contact number chosen in the number spinner; null means all numbers.
     */
    String contactFilter;

    SharedPreferences userPrefs;
    SharedPreferences mainPrefs;

    private FragmentActivity mActivity;
    private Context mContext;

    /**
     * Set only in onCreate and cleared when used, so PreDisplayList runs once per fragment
     * instance even if onActivityCreated runs again for a new view.
     */
    boolean needsPreDisplay = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        needsPreDisplay = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favorites_layout, container, false);

        mActivity = getActivity();
        // The application context serves the database, resources, toasts and the startActivity
        // calls that add FLAG_ACTIVITY_NEW_TASK.
        mContext = mActivity.getApplicationContext();
        // userPrefs holds the sort key, the filter switch and the flag that marks PreDisplayList
        // as running.
        userPrefs = mActivity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        mainPrefs = mActivity.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);

        recordList = (RecyclerView) rootView.findViewById(R.id.cardListFav);
        filterButton = (AppCompatImageView) rootView.findViewById(R.id.filterButtonFav);
        shareButton = (AppCompatImageView) rootView.findViewById(R.id.shareButtonFav);
        uploadButton = (AppCompatImageView) rootView.findViewById(R.id.uploadButtonFav);
        closeButton = (AppCompatImageView) rootView.findViewById(R.id.closeButtonFav);
        introView = (TextView) rootView.findViewById(R.id.records_introFav);
        slidingPanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layoutFav);
        mainLayout = (CoordinatorLayout) rootView.findViewById(R.id.rl_main_fragmentfav);

        nameView = (TextView) rootView.findViewById(R.id.name);
        contactNameView = (TextView) rootView.findViewById(R.id.cname);
        contactNumberView = (TextView) rootView.findViewById(R.id.cnumber);
        titleView = (TextView) rootView.findViewById(R.id.title_name);
        playButton = rootView.findViewById(R.id.play);
        pauseButton = rootView.findViewById(R.id.pause);
        seekBar = (SeekBar) rootView.findViewById(R.id.media_seekbar);
        runTimeView = (TextView) rootView.findViewById(R.id.run_time);
        totalTimeView = (TextView) rootView.findViewById(R.id.total_time);
        anotherPlayerButton = (LinearLayout) rootView.findViewById(R.id.another_player);
        dateView = (TextView) rootView.findViewById(R.id.date);
        filepathView = (TextView) rootView.findViewById(R.id.filepath);
        sizeView = (TextView) rootView.findViewById(R.id.size);
        contactNameLayout = (LinearLayout) rootView.findViewById(R.id.cname_ll);
        callButton = (LinearLayout) rootView.findViewById(R.id.call_btn);
        noteButton = (LinearLayout) rootView.findViewById(R.id.note_btn);
        deleteButton = (LinearLayout) rootView.findViewById(R.id.deleteItem);
        playerScroll = (ScrollView) rootView.findViewById(R.id.scroll_player);
        playlistView = (ListView) rootView.findViewById(R.id.playlist_player);
        preloadLayout = (RelativeLayout) rootView.findViewById(R.id.preloadInPanel);
        noteLayout = (LinearLayout) rootView.findViewById(R.id.note_ll);
        noteView = (TextView) rootView.findViewById(R.id.note);

        totalCountView = (TextView) rootView.findViewById(R.id.totalCountsFav);
        totalSizeView = (TextView) rootView.findViewById(R.id.totalSizeFav);
        directionSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinnerDirectionFav);
        recordSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinnerRecordFav);

        return rootView;
    }

    /**
     * Offers four sort orders; the chosen index maps to the stored key under fav_tab_sorting: 0
     * none, 1 byname, 2 bytime, 3 bysize. After saving it rebuilds the menu, so
     * onCreateOptionsMenu shows the new title, and redisplays the list read with the new key; the
     * spinners are left as they are.
     */
    private void sortingDialog() {

        // One editor is created up front and reused by the click handler; apply writes to memory
        // at once, so the readDBFav that follows already sees the new key.
        final SharedPreferences.Editor editor = userPrefs.edit();

        final String[] values = {
                mContext.getString(R.string.do_not_sort),
                mContext.getString(R.string.sort_by_name),
                mContext.getString(R.string.sort_by_time),
                mContext.getString(R.string.sort_by_size)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.sorting);

        builder.setItems(values, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int pos) {
                if (pos == 0) {
                    editor.putString("fav_tab_sorting", "none").apply();
                }
                if (pos == 1) {
                    editor.putString("fav_tab_sorting", "byname").apply();
                }
                if (pos == 2) {
                    editor.putString("fav_tab_sorting", "bytime").apply();
                }
                if (pos == 3) {
                    editor.putString("fav_tab_sorting", "bysize").apply();
                }
                // request invalidate menu items
                getActivity().invalidateOptionsMenu();

                // The list is read with the current direction and contact filters, and displayList
                // builds a new adapter from it.
                List<Records> records = readDBFav();
                displayList(records);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialogSortings = builder.create();
        dialogSortings.show();
        // getButton is called after show() because the dialog creates its buttons when first
        // shown; before that it returns null.
        Button b = dialogSortings.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
    }

    /**
     * Inflates the favourites menu, wires the search field to the adapter's filter and titles the
     * sorting item after the stored key; each part has its own try, so a failure in one is logged
     * without stopping the other.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.favs, menu);

        // Associate searchable configuration with the SearchView
        try {
            searchMenuItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) searchMenuItem.getActionView();
            SearchManager searchManager =
                    (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            // Searchable info is set only when the system search service is available.
            if (null != searchManager)
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // change search cursor color
            try {
                // Reflection writes the custom cursor drawable into TextView's private
                // mCursorDrawableRes field; if the field cannot be found or set, the exception is
                // logged and the default cursor stays.
                AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
            // Keeps the search field expanded instead of showing only an icon.
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    closePlayerPanelFav();
                    if (adapter != null) {
                        adapter.filter(query);
                        adapter.notifyDataSetChanged();
                        if (totalCountView != null) {
                            totalCountView.setText(String.valueOf(adapter.getItemCount()));
                        }
                        if (totalSizeView != null) {
                            Logger.d("DDS_ listadaptrec.getmTotalSize()=" + adapter.getmTotalSize());
                            String totalSize = adapter.getmTotalSize();
                            // The size label keeps its old text when the adapter reports no total.
                            if (totalSize != null) {
                                totalSizeView.setText(totalSize);
                            }
                        }
                    }
                    // Returning false lets the SearchView carry on with its default handling, such
                    // as showing suggestions.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String arg0) {
                    // Returning false leaves the submit to the SearchView's default action.
                    return false;
                }
            });
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        // sorting menu title init
        try {
            // equalsIgnoreCase accepts any letter case; "none" or an unknown key falls back to the
            // plain sorting title.
            MenuItem menuItemSortings = menu.findItem(R.id.action_sortings);
            if (menuItemSortings != null) {
                if (userPrefs.getString("fav_tab_sorting", "none").equalsIgnoreCase("byname")) {
                    menuItemSortings.setTitle(R.string.sorted_by_name);
                }
                else if (userPrefs.getString("fav_tab_sorting", "none").equalsIgnoreCase("bytime")) {
                    menuItemSortings.setTitle(R.string.sorted_by_time);
                }
                else if (userPrefs.getString("fav_tab_sorting", "none").equalsIgnoreCase("bysize")) {
                    menuItemSortings.setTitle(R.string.sorted_by_size);
                } else {
                    menuItemSortings.setTitle(R.string.sorting);
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sorting item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_sortings:
                sortingDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the scroll position before the search and selection are closed, then destroys this
     * fragment's loader if one exists, drops recycled row views and closes the action mode, the
     * search and the player, so onResume starts from a plain list.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.d("FFF fragment record onPause");

        saveListState();

        Loader<List<Records>> loader = getActivity().getSupportLoaderManager().getLoader(LOADER_ID_FAVORITES);
        if (loader != null) {
            getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID_FAVORITES);
        }
        if (recordList != null) {
            // Clearing the pool makes the list create fresh row views later instead of reusing
            // recycled ones.
            recordList.getRecycledViewPool().clear();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        closeActionMode();
        closeSearch();
        closePlayerPanelFav();
    }

    /**
     * finish() runs ActionModeCallback.onDestroyActionMode, which clears the adapter selection and
     * closes the panel if it was collapsed.
     */
    private void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Collapses the search action view and empties its query without submitting it, then drops the
     * field's focus.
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
     * Public refresh: reads with the current filters, rebuilds both spinners with their init flags
     * set, and displays the result. The flags make the onItemSelected calls that follow the new
     * adapters skip a second read, and the number spinner's choices are rebuilt from the records
     * just read.
     */
    public void refreshList() {
        Logger.d("SXC_ SWE_F refreshList");
        List<Records> records = readDBFav();
        recordSpinnerInit = true;
        directionSpinnerInit = true;
        setSpinnerDirection();
        setSpinnerRecord(records);
        displayList(records);
    }

    /**
     * Applies the state saved by saveListState to the current layout manager; with nothing saved
     * it does nothing.
     */
    private void restoreListState() {
        // restore RecyclerView state
        if (mBundleRecyclerViewStateFav != null && recordList != null) {
            RecyclerView.LayoutManager layoutManager = recordList.getLayoutManager();
            if (layoutManager != null) {
                // Restore state
                Parcelable listState = mBundleRecyclerViewStateFav.getParcelable(KEY_RECYCLER_STATE_FAVORITES);
                layoutManager.onRestoreInstanceState(listState);
            }
        }
    }

    /**
     * Each call replaces the static bundle, so only the latest scroll state is kept; nothing is
     * written while the list view is absent.
     */
    private void saveListState() {
        if (recordList != null) {
            mBundleRecyclerViewStateFav = new Bundle();
            RecyclerView.LayoutManager layoutManager = recordList.getLayoutManager();
            if (layoutManager != null) {
                Parcelable listState = layoutManager.onSaveInstanceState();
                mBundleRecyclerViewStateFav.putParcelable(KEY_RECYCLER_STATE_FAVORITES, listState);
            }
        }
    }

    /**
     * Reads favorites for the current direction (filterMode), contact number (contactFilter, null
     * for all) and stored sort key. Returns null for any other filterMode.
     */
    private List<Records> readDBFav() {
        List<Records> records = null;
        if (filterMode == 0) {
            records = DBRecordsManagerFav.getDataSource(mContext).read(contactFilter,
                    userPrefs.getString("fav_tab_sorting", "none"));
        } else if (filterMode == 1) {
            records = DBRecordsManagerFav.getDataSource(mContext).readIn(contactFilter,
                    userPrefs.getString("fav_tab_sorting", "none"));
        } else if (filterMode == 2) {
            records = DBRecordsManagerFav.getDataSource(mContext).readOut(contactFilter,
                    userPrefs.getString("fav_tab_sorting", "none"));
        }
        return records;
    }

    /**
     * Runs the first display: the list is read before the spinners so setSpinnerRecord can build
     * the number choices from it, and the init flags, still true from their declaration, stop the
     * spinners' first selection events from reading it again. It then wires the panel events and
     * the four panel buttons.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.d("SWE_F onActivityCreated");
        List<Records> records = readDBFav();
        setSpinnerDirection();
        setSpinnerRecord(records);
        displayList(records);
        // Cleared before PreDisplayList starts, so a later onActivityCreated on the same instance
        // skips the cleanup.
        if (needsPreDisplay) {
            needsPreDisplay = false;
            preDisplayList();
        }

        // Panel events drive the player: expanding fills it, collapsing closes it after a single
        // tap or once a playlist was shown, and hiding marks the panel as no longer filled.
        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                collapsedPanel = false;
            }

            @Override
            public void onPanelCollapsed(View panel) {
                Logger.d("BBB_ onPanelCollapsed");
                collapsedPanel = true;
                // A collapsed single view is closed entirely; a collapsed playlist is closed too
                // and its displayed flag cleared, so the next expansion loads afresh.
                if (itemClickedSingleFav) {
                    closePlayerPanelFav();
                }
                if (playerListDisplayedFav) {
                    closePlayerPanelFav();
                    playerListDisplayedFav = false;
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
                Logger.d("BBB_ onPanelExpanded");
                collapsedPanel = false;
                if (!playerListDisplayedFav) {
                    displayPlayerListFav();
                }
                // displayPlayerListFav runs first, and AsyncTask calls onPreExecute inside
                // executeOnExecutor on this thread, so the selected positions are fetched before
                // ending the action mode clears the adapter's selection.
                closeActionMode();
            }

            @Override
            public void onPanelAnchored(View panel) {
                collapsedPanel = false;
                Logger.d("BBB_ onPanelAnchored");
            }

            @Override
            public void onPanelHidden(View panel) {
                Logger.d("BBB_ onPanelHidden");
                collapsedPanel = false;
                playerListDisplayedFav = false;
            }
        });

        // After choosing the filter list or the exception list, the distinct numbers of the
        // panel's rows are added with their contact names, the panel and action mode are closed
        // and the filters tab is refreshed; cancelling also closes the panel.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                // Read when the dialog opens; it only decides whether to remind the user to switch
                // the filter on after numbers are added to it.
                boolean filterEnabled = userPrefs.getBoolean("switch_filter", false);

                alert.setItems(new String[]{mContext.getResources().getString(R.string.add_to_filter),
                        mContext.getResources().getString(R.string.add_to_exception_list)},
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                List<Integer> positions = panelPositions();

                                List<Records> recordsList = adapter.getList();

                                ArrayList<String> numberList = new ArrayList<String>();
                                ArrayList<String> nameList = new ArrayList<String>();

                                if (which == 0) {
                                    for (int i = 0; i < positions.size(); i++) {
                                        String number = recordsList.get(positions.get(i)).getContactNumber();
                                        String name = recordsList.get(positions.get(i)).getContactName();
                                        // Deduplicated by number. numberList and nameList grow
                                        // together, so index i in both belongs to the same record.
                                        // Example: selected numbers A, B, A add A and B once each.
                                        if (!numberList.contains(number)) {
                                            numberList.add(number);
                                            nameList.add(name);
                                        }
                                    }
                                    for (int i = 0; i < numberList.size(); i++) {
                                        Utility.addDBFilter(mContext, numberList.get(i), nameList.get(i));
                                    }
                                    if (!filterEnabled) {
                                        Toast.makeText(mContext, R.string.don_not_forget_filter_tab_enable, Toast.LENGTH_LONG).show();
                                    }
                                } else if (which == 1) {
                                    // Same de-duplication as above, but the numbers go to the
                                    // exception list and no reminder is shown.
                                    for (int i = 0; i < positions.size(); i++) {
                                        String number = recordsList.get(positions.get(i)).getContactNumber();
                                        String name = recordsList.get(positions.get(i)).getContactName();
                                        if (!numberList.contains(number)) {
                                            numberList.add(number);
                                            nameList.add(name);
                                        }
                                    }
                                    for (int i = 0; i < numberList.size(); i++) {
                                        Utility.addDBException(mContext, numberList.get(i), nameList.get(i));
                                    }
                                }
                                dialog.dismiss();
                                closePlayerPanelFav();
                                singleSelectedFav = -1;
                                closeActionMode();

                                // Refreshes the filters tab so the numbers just added show there.
                                updateFragmentFilters();

                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                closePlayerPanelFav();
                                singleSelectedFav = -1;
                            }
                        });
                alert.create().show();
            }
        });

        // Upload works only for paid users with a cloud drive configured: the file paths of the
        // panel's rows are passed to Utility.uploadRecord and the panel stays open. Otherwise a
        // toast or the payment dialog is shown.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isPaid(mContext)) {
                    if (Utility.isSupportCloudDrive(userPrefs)) {
                        try {
                            List<Integer> positions;
                            final ArrayList<String> filePaths = new ArrayList<String>();
                            positions = panelPositions();

                            List<Records> recordList = adapter.getList();

                            for (int i = 0; i < positions.size(); i++) {
                                String filePath = recordList.get(positions.get(i)).getFilepath();
                                filePaths.add(filePath);
                            }

                            Utility.uploadRecord(mContext, filePaths);
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    } else {
                        Toast.makeText(mContext, R.string.cloud_services_not_configured, Toast.LENGTH_SHORT).show();
                    }
                } else {
                   Utility.payDialog(getActivity());
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final ArrayList<String> filePaths = new ArrayList<String>();

                    // get the selected records
                    List<Integer> positions;
                    positions = panelPositions();

                    List<Records> recordList = adapter.getList();

                    for (int i = 0; i < positions.size(); i++) {
                        String filePath = recordList.get(positions.get(i)).getFilepath();
                        filePaths.add(filePath);
                    }

                    // ACTION_SEND_MULTIPLE takes the URIs as a list under EXTRA_STREAM, so even a
                    // single record is sent as a one-element list.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    ArrayList<Uri> uris = new ArrayList<Uri>();

                    shareIntent.setType("audio/*");

                    for (int i = 0; i < filePaths.size(); i++) {
                        uris.add(Uri.fromFile(new File(filePaths.get(i))));
                    }

                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                    // The panel is closed before the chooser opens, which stops playback.
                    closePlayerPanelFav();
                    singleSelectedFav = -1;
                    Intent chooser = Intent.createChooser(shareIntent, "Share via");
                    // The chooser is started from the application context, which needs
                    // FLAG_ACTIVITY_NEW_TASK because it is not an activity.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(chooser);

                } catch (Exception e) {
                    Logger.e(e.getMessage());
                    try {
                        Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
                    } catch (Exception e1) {
                        Logger.e(e1.getMessage());
                    }
                }
            }
        });

        // Besides closing the panel and the action mode, it clears the adapter selection itself,
        // which matters when no action mode is running to clear it.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePlayerPanelFav();
                closeActionMode();
                if (adapter != null) {
                    adapter.clearSelection();
                }
            }
        });

    }

    /**
     * Flips one row and keeps the action mode in step with the count: a running mode ends at zero,
     * closing the panel, or shows the new count; without a mode one is started only from two rows
     * up. One selected row without a mode is the state a plain tap leaves before the panel plays
     * that row. Example: a plain tap on row 4 gives count 1 and no mode; with a mode running,
     * deselecting the last row gives 0 and ends it.
     */
    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();

        if (actionMode != null) {
            if (count == 0) {
                actionMode.finish();
                closePlayerPanelFav();
            } else {
                actionMode.setTitle(String.valueOf(count));
                // invalidate makes the mode run onPrepareActionMode again for the new count.
                actionMode.invalidate();
            }
        } else if (count > 1) {
            actionMode = getActivity().startActionMode(actionModeCallback);
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    /**
     * Deletes records by id off the UI thread while a spinner dialog shows: each record's file is
     * removed if it exists, then its database row. On the UI thread afterwards it closes the
     * action mode, search and panel, rebuilds the list with the current filters and restores the
     * scroll position. The whole loop shares one try, so an exception ends it and the remaining
     * ids are left as they are.
     */
    private class DeletingRecord extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progressDialog;
        ArrayList<Long> recordIds = new ArrayList<Long>();
        FragmentActivity activity;

        DeletingRecord(FragmentActivity activity, ArrayList<Long> recordIds) {
            this.activity = activity;
            // The list passed in replaces the empty list built by the field initializer.
            this.recordIds = recordIds;
        }

        @Override
        protected void onPreExecute() {
            Logger.d("DDF_ onPreExecute");
            try {
                progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
                // Back can cancel the dialog, but touching outside it does not.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                try {
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                progressDialog.show();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
            // The scroll position is saved before the rows change, for restoreListState at the
            // end.
            saveListState();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.d("DDF_ doInBackground");
            try {
                for (int i = 0; i < recordIds.size(); i++) {
                    // The path comes from the stored record for this id; a null path skips the
                    // file and still deletes the row.
                    String filepath = DBRecordsManagerFav.getDataSource(mContext).readRecord(recordIds.get(i)).getFilepath();
                    if (filepath != null) {
                        File file = new File(filepath);
                        if (file.exists()) {
                            // remove the recording file
                            file.delete();
                        }
                    }
                    DBRecordsManagerFav.getDataSource(mContext).delete(new Records(recordIds.get(i)));
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Logger.d("DDF_ onPostExecute");
            // The dialog may already be gone if the user cancelled it with back.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            closeActionMode();
            closeSearch();
            closePlayerPanelFav();
            // The list is re-read rather than edited in place, so the count, size and intro view
            // follow the database.
            List<Records> records = readDBFav();
            updateFavoritesList(records);
            restoreListState();
        }
    }


    /**
     * Drives the multi-select action mode: its menu deletes the chosen records or selects every
     * shown row, and ending it clears the selection.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Starting the mode closes the search first.
            closeSearch();
            mode.getMenuInflater().inflate(R.menu.actionmode_records, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.deleteRecord:
                    ArrayList<Long> recordIds = new ArrayList<Long>();
                    List<Integer> positions;
                    // get the selected records
                    positions = adapter.getSelectedItems();
                    // An empty selection falls back to the row opened in the single view; with
                    // neither, the id list stays empty and the task deletes nothing.
                    if (positions.size() == 0 && singleSelectedFav != -1) {
                        positions.add(singleSelectedFav);
                    }

                    List<Records> recordList = adapter.getList();

                    for (int i = 0; i < positions.size(); i++) {
                        long recordId = recordList.get(positions.get(i)).getId();
                        recordIds.add(recordId);
                    }
                    deleteRecords(getActivity(), recordIds);
                    closePlayerPanelFav();
                    singleSelectedFav = -1;
                    return true;

                // Select all acts only when some row is unselected: the selection is cleared and
                // every row toggled on through toggleSelection, which keeps the title in step.
                // Example: 5 rows with 2 selected end with 5 selected and the title "5"; if all 5
                // were already selected nothing changes.
                case R.id.selectall:
                    if (adapter != null) {
                        if (adapter.getSelectedItemCount() != adapter.getItemCount()) {
                            adapter.clearSelection();
                            for (int i = 0; i < adapter.getItemCount(); i++) {
                                toggleSelection(i);
                            }
                        }
                    }
                    return true;

                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Called however the mode ends: the selection is cleared and the field nulled, and the
            // player closes only if the panel sits collapsed, so an expanded panel stays open.
            if (adapter != null) {
                adapter.clearSelection();
            }
            if (actionMode != null) {
                actionMode = null;
            }
            if (collapsedPanel) {
                closePlayerPanelFav();
            }
        }
    }

    // delete the selected records and their files
    private void deleteRecords(FragmentActivity activity, ArrayList<Long> recordIds) {
        DeletingRecord deletingRecord = new DeletingRecord(activity, recordIds);
        deletingRecord.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the page
     * position; the page at position 2 is cast to FragmentFilters and refreshed.
     */
    private void updateFragmentFilters() {
        Logger.d("SXC_ updateFragmentFavorites");
        FragmentFilters fragment =
                (FragmentFilters) mActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        fragment.refreshList();
    }

    private void updateFragmentRecords() {
        Logger.d("SXC_ updateFragmentFavorites");
        FragmentRecords fragment =
                (FragmentRecords) mActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        fragment.refreshList();
    }

    private void updateFavoritesList(List<Records> records) {
        displayList(records);
    }

    /**
     * Sets the totals, then shows the intro when there is no list, or when the list is empty while
     * all directions are shown; an empty incoming or outgoing result still gets an adapter, so the
     * old rows are replaced by none. Each call builds a new adapter and layout manager.
     */
    private void displayList(List<Records> records) {
        Logger.d("SDT_ SWE_F fav displayList");
        updateTotal(records);
        if (records == null || (records.size() == 0 && filterMode == 0)) {
            introView.setVisibility(View.VISIBLE);
        } else {
            introView.setVisibility(View.GONE);
            adapter = new ListAdaptRecordsFav(mContext, records, this);
            // The reverse layout puts position 0 at the bottom, so the last record in the list is
            // drawn at the top.
            LinearLayoutManager llm = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL,
                    true);
            llm.setStackFromEnd(true);
            llm.setReverseLayout(true);
            if (recordList != null ) {
                // setHasFixedSize tells the view its size does not depend on the adapter's
                // contents, so adapter changes skip a full re-measure.
                recordList.setHasFixedSize(true);
                recordList.setLayoutManager(llm);
                recordList.setAdapter(adapter);
            } else {
                Logger.d("RRR_ recListFav null");
            }
        }
    }

    /**
     * The count label gets the list size first, so it is set even when the size sum fails. Each
     * record's size string is parsed as a long and summed; an unparsable value throws, and the
     * whole size row is hidden instead of showing a partial sum. Example: sizes "1024" and "2048"
     * sum to 3072 bytes, which FileUtils.getHumanSizeFromSize formats.
     */
    private void updateTotal(List<Records> records) {
        int s = records.size();
        totalCountView.setText(String.valueOf(s));

        long totalS = 0;

        try {
            for (int i = 0; i < s; i++) {
                totalS = totalS + Long.valueOf(records.get(i).getFilesize());
            }
            Logger.d("ASD_ totalS=" + FileUtils.getHumanSizeFromSize(totalS));
            totalSizeView.setText(FileUtils.getHumanSizeFromSize(totalS));
        } catch (Exception e) {
            Logger.e(e.getMessage());
            if (getView() != null) {
                LinearLayout ll = (LinearLayout) getView().findViewById(R.id.totalSizeFav_ll);
                ll.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Three cases: a multi-select tap starts the mode if needed, toggles the row and collapses the
     * panel; a plain tap with no mode selects that one row, marks single mode and expands the
     * panel, where onPanelExpanded plays it; a plain tap during the mode toggles and collapses
     * like a multi-select tap.
     */
    public void onListItemClickCustom(int position, long id, boolean multiSelect) {
        if (multiSelect) {
            if (actionMode == null) {
                actionMode = getActivity().startActionMode(actionModeCallback);
                // Starting the mode can change the shown rows, so the row is looked up again by
                // id, as in onLongListItemClickCustom.
                position = shownPosition(id, position);
            }
            toggleSelection(position);
            if (slidingPanel != null) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        } else if (actionMode == null) {
            if (slidingPanel != null) {
                // With nothing selected before, this leaves one row and no action mode, which
                // LoadingDisplayPlayerList reads as the single record to open.
                toggleSelection(position);
                itemClickedSingleFav = true;
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        } else {
            toggleSelection(position);
            if (slidingPanel != null) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
    }

    /**
     * The rows a panel button acts on, as adapter positions: the multi-selected ones, else the
     * record last opened in the player (singleSelectedFav is -1 when there is none), else the
     * playlist's.
     */
    private List<Integer> panelPositions() {
        // Example: no selection and singleSelectedFav 3 gives [3]; no selection, -1 and a playlist
        // of rows 1 and 4 gives [1, 4]; two selected rows are returned as they are.
        List<Integer> positions = adapter.getSelectedItems();
        if (positions.size() == 0 && singleSelectedFav != -1) {
            positions.add(singleSelectedFav);
        } else if (positions.size() == 0) {
            positions.addAll(playlistPositionsFav);
        }
        return positions;
    }

    /**
     * The position of the row with this id in the list the adapter shows now; the given position
     * when no row has it.
     */
    private int shownPosition(long id, int position) {
        // The scan covers every row and keeps the last match; an id present once gives its index,
        // e.g. id 42 at index 7 returns 7.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getList().get(i).getId() == id) {
                position = i;
            }
        }
        return position;
    }

    /**
     * A long press collapses the panel and works in the action mode, starting it if none runs; on
     * an already selected row it deselects that row.
     */
    public void onLongListItemClickCustom(int position, long id) {
        if (slidingPanel != null) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
            // Starting the mode ends a search and shows every row again, so the row is found there
            // by its id.
            position = shownPosition(id, position);
        }
        toggleSelection(position);
    }

    /**
     * Pauses, then releases the shared Player; an exception from either is logged and swallowed,
     * so callers carry on.
     */
    private void stopPlayerPlayFav() {
            try {
                Player.getInstance().pause();
                Player.getInstance().release();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
    }

    /**
     * Stops playback, empties the playlist and hides the panel, then resets the single-tap flag,
     * shows the preloader again for the next opening and drops the keep-screen-on flag set by
     * displayPlayerListFav. singleSelectedFav is left for the callers to reset.
     */
    private void closePlayerPanelFav() {
        stopPlayerPlayFav();
        playlistPositionsFav.clear();

        try {
            if (slidingPanel != null) {
                if (!(slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    // If the panel is still mid-drag after asking for HIDDEN, forceHidePanel hides
                    // it at once.
                    if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING) {
                        try {
                            slidingPanel.forceHidePanel();
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    }
                }
                // Reset whether or not the panel was already hidden.
                collapsedPanel = false;
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        itemClickedSingleFav = false;
        preloadLayout.setVisibility(View.VISIBLE);

        // allow the screen to turn off again
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Get notified from the onBackPressed event
    @Override
    public void onBackPressed() { // listen HW buttons events
        // Back first closes an open panel; only with the panel hidden, or with no panel, does it
        // finish the activity.
        if (slidingPanel != null) {
            if (!(slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)) {
                closePlayerPanelFav();
            } else {
                getActivity().finish();
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Called on expansion: saves the scroll position, keeps the screen on for playback and starts
     * the task that fills the panel.
     */
    private void displayPlayerListFav() {
        saveListState();

        // keep the screen on while the player panel is open
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadDisplayPlayerList();
    }

    private void loadDisplayPlayerList() {
        LoadingDisplayPlayerList loadingDisplayPlayerList = new LoadingDisplayPlayerList(getActivity());
        loadingDisplayPlayerList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies the selected records into parallel lists, where index k of every list belongs to
     * selectedPositions.get(k), then fills the panel on the UI thread. With one selection from a
     * plain tap it shows that record's details and actions; otherwise the titles become a playlist
     * that starts with the first. Without an adapter selectedPositions stays null and the copy's
     * exception is logged.
     */
    private class LoadingDisplayPlayerList extends AsyncTask<Void, Void, Void> {

        FragmentActivity activity;
        ArrayList<String> contactNames = new ArrayList<String>();
        ArrayList<String> contactNumbers = new ArrayList<String>();
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<String> filePaths = new ArrayList<String>();
        final ArrayList<String> durations = new ArrayList<String>();
        ArrayList<String> datetimes = new ArrayList<String>();
        ArrayList<String> filesizes = new ArrayList<String>();
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<String> notes = new ArrayList<String>();
        List<Integer> selectedPositions;

        LoadingDisplayPlayerList(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            Logger.d("DDF_ onPreExecute");
            try {
                if (adapter != null) {
                    // Read on the UI thread before the background copy starts.
                    selectedPositions = adapter.getSelectedItems();
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Records are looked up by adapter position, so they come from the same list the
                // positions were taken from.
                List<Records> records = adapter.getList();

                for (int i = 0; i < selectedPositions.size(); i++) {
                    contactNames.add(records.get(selectedPositions.get(i)).getContactName());
                    contactNumbers.add(records.get(selectedPositions.get(i)).getContactNumber());
                    titles.add(records.get(selectedPositions.get(i)).getName());
                    filePaths.add(records.get(selectedPositions.get(i)).getFilepath());
                    durations.add(records.get(selectedPositions.get(i)).getDuration());
                    datetimes.add(records.get(selectedPositions.get(i)).getDatetime());
                    ids.add(records.get(selectedPositions.get(i)).getId());
                    notes.add(records.get(selectedPositions.get(i)).getNote());
                    filesizes.add(records.get(selectedPositions.get(i)).getFilesize());
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Logger.d("SSX_ onPostExecute");
            if (adapter != null) {
                playerScroll.fullScroll(ScrollView.FOCUS_UP);
                // The selection is cleared once copied. singleSelectedFav keeps the opened row, and
                // playlistPositionsFav the playlist's rows, so share, upload, filter and delete can
                // still act on them.
                adapter.clearSelection();

                if (itemClickedSingleFav) {
                    // A plain tap leaves one selected row, so index 0 of each list is the tapped
                    // record.
                    singleSelectedFav = selectedPositions.get(0);
                    Logger.d("SSX_ single");
                    playerScroll.setVisibility(View.VISIBLE);
                    playlistView.setVisibility(View.GONE);

                    final String filepath = filePaths.get(0);
                    final String duration = durations.get(0);
                    final String datetime = datetimes.get(0);
                    String size = filesizes.get(0);
                    String contactNumber = contactNumbers.get(0);
                    String contactName = contactNames.get(0);
                    String title = titles.get(0);
                    final long id = ids.get(0);
                    final String note = notes.get(0);

                    // playFile receives the play and pause buttons, seek bar and time labels to
                    // drive them for this record.
                    Utility.playFile(mContext, id, filepath, duration, playButton, pauseButton, seekBar, runTimeView, totalTimeView);

                    // Opens the file in another audio app through ACTION_VIEW, after stopping the
                    // built-in player so the two do not play at once.
                    anotherPlayerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Player.getInstance().pause();
                                Player.getInstance().release();
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // need calls from not activity
                                File file = new File(filepath);
                                intent.setDataAndType(Uri.fromFile(file), "audio/*");
                                mContext.startActivity(intent);
                            } catch (Exception e) {
                                Logger.e(e.getMessage());
                                try {
                                    Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
                                } catch (Exception e1) {
                                    Logger.e(e1.getMessage());
                                }
                            }
                        }
                    });

                    // A missing number or name shows the "unknown" text; when name and number
                    // match, including when both are unknown, the separate name row is hidden.
                    if (contactNumber == null) {
                        contactNumber = mContext.getResources().getString(R.string.unknown);
                    }
                    if (contactName == null) {
                        contactName = mContext.getResources().getString(R.string.unknown);
                    }
                    contactNameView.setText(contactName);
                    contactNumberView.setText(contactNumber);
                    if (contactName.equalsIgnoreCase(contactNumber)) {
                        contactNameLayout.setVisibility(View.GONE);
                    } else {
                        contactNameLayout.setVisibility(View.VISIBLE);
                    }
                    // A blank note, spaces only, hides the note row and empties its text.
                    if (!note.trim().equalsIgnoreCase("")) {
                        noteLayout.setVisibility(View.VISIBLE);
                        noteView.setText(note);
                    } else {
                        noteLayout.setVisibility(View.GONE);
                        noteView.setText("");
                    }
                    titleView.setText(title);
                    nameView.setText(title);
                    filepathView.setText(filepath);
                    dateView.setText(Utility.getFormattedDate(mContext, datetime));
                    // The size string is parsed as a number of bytes before formatting.
                    sizeView.setText(FileUtils.getHumanSizeFromSize(Long.parseLong(size)));

                    // Anonymous listener classes need a final local, so the possibly replaced
                    // number is copied.
                    final String contactNumberFinal = contactNumber;

                    // Calls the number directly; on Android 6 and later without CALL_PHONE
                    // granted, the permission is requested under Constants.PERM_CALL_PHONE and
                    // this tap ends without calling.
                    callButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String number = "tel: " + contactNumberFinal;
                                Intent myCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) !=
                                                PackageManager.PERMISSION_GRANTED) {
                                    activity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, Constants.PERM_CALL_PHONE);
                                    return;
                                }
                                activity.startActivity(myCallIntent);
                            } catch (Exception e) {
                                Logger.e(e.getMessage());
                            }
                        }
                    });
                    // Opens an editor prefilled with this record's note, limited to 300 characters
                    // and four lines with the cursor at the end; saving writes the new note for
                    // this record's id.
                    noteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                            alert.setTitle(activity.getResources().getString(R.string.edit_note));
                            LinearLayout dialog_layout = new LinearLayout(activity);
                            final EditText edittext = new EditText(activity);
                            edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
                            edittext.setTextColor(Color.BLACK);
                            edittext.setLines(4);
                            edittext.setText(note);
                            edittext.setSelection(edittext.getText().length());
                            // setBackground needs API 16; older versions use
                            // setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                edittext.setBackground(ContextCompat.getDrawable(activity.getApplicationContext(),
                                        R.drawable.note_field));
                            } else {
                                edittext.setBackgroundDrawable(ContextCompat.getDrawable(activity.getApplicationContext(),
                                        R.drawable.note_field));
                            }
                            edittext.setGravity(Gravity.TOP);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            // The margins are in pixels, 20 on each side.
                            lp.rightMargin = 20;
                            lp.leftMargin = 20;
                            edittext.setLayoutParams(lp);
                            dialog_layout.addView(edittext);
                            alert.setView(dialog_layout);
                            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String newNote = edittext.getText().toString();

                                    // update list
                                    DBRecordsManagerFav.getDataSource(mContext).updateNote(new Records(id, newNote, "note"));
                                    // The list is read and displayed again, which builds a new
                                    // adapter, and the panel's note row is updated to the new
                                    // text.
                                    List<Records> records = readDBFav();
                                    updateFavoritesList(records);
                                    if (!newNote.trim().equalsIgnoreCase("")) {
                                        noteLayout.setVisibility(View.VISIBLE);
                                        noteView.setText(newNote);
                                    } else {
                                        noteLayout.setVisibility(View.GONE);
                                        noteView.setText("");
                                    }
                                }
                            });
                            alert.create().show();
                        }
                    });

                    // Deletes the selected rows, or else the opened one, through DeletingRecord
                    // and closes the panel; unlike panelPositions it does not fall back to the
                    // playlist.
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<Long> recordIds = new ArrayList<Long>();
                            List<Integer> positions = adapter.getSelectedItems();

                            if (positions.size() == 0 && singleSelectedFav != -1) {
                                positions.add(singleSelectedFav);
                            }

                            List<Records> recordsList = adapter.getList();

                            for (int i = 0; i < positions.size(); i++) {
                                long recordId = recordsList.get(positions.get(i)).getId();
                                recordIds.add(recordId);
                            }
                            deleteRecords(getActivity(), recordIds);
                            closePlayerPanelFav();
                            singleSelectedFav = -1;
                        }
                    });

                } else { // while multiselection

                    try {
                        // In playlist mode no single row is kept, so panelPositions falls back to
                        // these playlist positions.
                        singleSelectedFav = -1;
                        playlistPositionsFav = selectedPositions;
                        playerScroll.setVisibility(View.GONE);
                        playlistView.setVisibility(View.VISIBLE);
                        titleView.setText(titles.get(0));
                        // The first title starts playing at once.
                        Utility.playFile(mContext, ids.get(0), filePaths.get(0), durations.get(0), playButton, pauseButton, seekBar, runTimeView, totalTimeView);
                        // This local adapter hides the fragment's adapter field inside this block.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                                R.layout.playlist_player_item, R.id.text1, titles);
                        playlistView.setAdapter(adapter);
                        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                                stopPlayerPlayFav();
                                titleView.setText(titles.get(position));
                                Utility.playFile(mContext, ids.get(position), filePaths.get(position), durations.get(position), playButton, pauseButton, seekBar, runTimeView, totalTimeView);
                            }
                        });
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
                // Marks the panel as filled, so re-expansion skips loading, and hides the
                // preloader that closePlayerPanelFav showed.
                playerListDisplayedFav = true;
                preloadLayout.setVisibility(View.GONE);

            } else {
                Logger.d("RRR_ listadaptrec null");
            }
        }
    }

    /**
     * The pager calls this when tabs switch; when this tab's view is on screen and the user moves
     * away, the selection, action mode, search and player are all closed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible is false before the view is attached or while hidden, so calls that come
        // before the view exists do nothing.
        if(isVisible()){
            if(!isVisibleToUser) {
                Logger.d("FFF Not visible fragment favorite");
                if (adapter != null) {
                    adapter.clearSelection();
                }
                closeActionMode();
                closeSearch();
                closePlayerPanelFav();
            }
        }
    }

    /**
     * Starts with no action mode and a closed panel, then restores the scroll position saved in
     * onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d("FFF_ SDT_ fragment fav onResume");

        closeActionMode();
        closePlayerPanelFav();

        // restore RecyclerView state
        restoreListState();
    }

    private void preDisplayList() {
        PreDisplayList preDisplayList = new PreDisplayList(getActivity());
        // Runs the file check on the thread pool so it does not wait behind other AsyncTasks.
        preDisplayList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes favourites whose recording file is gone: a preference flag marks the run, all
     * favourites are read without a contact filter, rows with missing files are deleted and their
     * names collected, and the list is read again with the current filters. Afterwards the flag is
     * cleared and, if anything was removed, a snackbar lists the names and the list is
     * redisplayed.
     */
    private class PreDisplayList extends AsyncTask<Void, Void, Void> {

        FragmentActivity activity;
        boolean startedFlag;
        String removedFileNames = "";
        List<Records> records;

        PreDisplayList(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            Logger.d("DDF_ SDT_ onPreExecute");
            // read state - is asynctask already started
            startedFlag = userPrefs.getBoolean("predisplaylist_fav_started", false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.d("SDT_ doInBackground");
            // With the flag already set, the cleanup is skipped but the list is still read.
            if (!startedFlag) {
                // change the state while started
                userPrefs.edit().putBoolean("predisplaylist_fav_started", true).apply();
                try {
                    ArrayList<Long> toRemoveRecordIds = new ArrayList<Long>();
                    ArrayList<String> toRemoveRecordNames = new ArrayList<String>();
                    String sort = userPrefs.getString("fav_tab_sorting", "none");
                    List<Records> recordsList = DBRecordsManagerFav.getDataSource(mContext).read(null, sort);

                    for (int i = 0; i < recordsList.size(); i++) {
                        File recordFile = new File(recordsList.get(i).getFilepath());
                        // A row counts as missing only when nothing exists at its stored path.
                        if (!recordFile.exists()) {
                            toRemoveRecordIds.add(recordsList.get(i).getId());
                            toRemoveRecordNames.add(recordsList.get(i).getName());
                        }
                    }
                    for (int i = 0; i < toRemoveRecordIds.size(); i++) {
                        DBRecordsManagerFav.getDataSource(mContext).delete(new Records(toRemoveRecordIds.get(i)));
                        try {
                            // Each removed name is followed by a space and a line break, so the
                            // snackbar shows one name per line.
                            removedFileNames = removedFileNames + toRemoveRecordNames.get(i) + " \n";
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }
            records = readDBFav();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Logger.d("SDT_ onPostExecute");
            // The flag is cleared even when the cleanup was skipped.
            userPrefs.edit().putBoolean("predisplaylist_fav_started", false).apply();
            try {
                // With nothing removed, the list read in the background is not shown, since
                // displayList already ran before this task started.
                if (!removedFileNames.equalsIgnoreCase("")) {
                    final Snackbar snackbar = Snackbar.make(mainLayout, mContext.getResources().getString(R.string.following_files_have_been_removed)
                            + " \n" + removedFileNames, Snackbar.LENGTH_INDEFINITE);
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    // Allows up to 100 lines so a long list of names is not cut short.
                    textView.setMaxLines(100);
                    snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                    updateFavoritesList(records);
                }
            } catch (Exception e) {
                Logger.e("ASD_ " + e.getMessage());
            }
        }
    }

    private void refreshSpinnerRecord(List<Records> records) {
        Logger.d("SWE_F refreshSpinnerRecord");
        final String allNumbers = mContext.getResources().getString(R.string.all_numbers);
        final ArrayList<String> contactList = new ArrayList<String>();
        for (int i = 0; i < records.size(); i++) {
            String number = records.get(i).getContactNumber();
            if (!contactList.contains(number)) {
                contactList.add(number);
            }
        }
        contactList.add(0, allNumbers);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(mContext, R.layout.simple_spinner_item,
                        contactList);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        recordSpinner.setAdapter(adapter);
        recordSpinner.setPrompt(allNumbers);
        recordSpinner.setSelection(0);
    }

    /**
     * Fills the direction spinner with all, incoming and outgoing, whose positions are the
     * filterMode values readDBFav understands. Example: choosing incoming sets filterMode 1, so
     * readDBFav calls readIn, and the list is redisplayed unless this is the spinner's first
     * selection event.
     */
    private void setSpinnerDirection() {
        final String allStr = mContext.getResources().getString(R.string.all);
        final String incomingStr = mContext.getResources().getString(R.string.incoming);
        final String outgoingStr = mContext.getResources().getString(R.string.outgoing);
        final String[] directions = {allStr, incomingStr, outgoingStr};
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(mContext, R.layout.simple_spinner_item,
                        directions);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        directionSpinner.setAdapter(adapter);
        if (directionSpinnerInit) {
            directionSpinner.setPrompt(allStr);
            recordSpinner.setSelection(0);
        }
        directionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Any choice ends the search first.
                closeSearch();
                filterMode = pos;
                directionSpinner.setPrompt(directions[pos]);
                if (!directionSpinnerInit) {
                    List<Records> records = readDBFav();
                    displayList(records);
                }
                directionSpinnerInit = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    /**
     * Builds the number choices from the records passed in: each distinct number in order of first
     * appearance, with the all-numbers entry put at index 0, so position k above 0 is
     * contactList.get(k). Example: numbers A, B, A give [all, A, B], and choosing position 2 sets
     * contactFilter to B.
     */
    private void setSpinnerRecord(List<Records> records) {
        Logger.d("SWE_F setSpinnerRecord");
        final String allNumbers = mContext.getResources().getString(R.string.all_numbers);
        final ArrayList<String> contactList = new ArrayList<String>();
        for (int i = 0; i < records.size(); i++) {
            String number = records.get(i).getContactNumber();
            if (!contactList.contains(number)) {
                contactList.add(number);
            }
        }
        contactList.add(0, allNumbers);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(mContext, R.layout.simple_spinner_item,
                        contactList);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        recordSpinner.setAdapter(adapter);
        if (recordSpinnerInit) {
            recordSpinner.setPrompt(allNumbers);
            recordSpinner.setSelection(0);
        }
        recordSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                closeSearch();
                // Position 0 clears the number filter, and the prompt is then set to null.
                contactFilter = position == 0 ? null : contactList.get(position);
                recordSpinner.setPrompt(contactFilter);
                Logger.d("SSD_ SWE_F isInitSpinnerRecord=" + recordSpinnerInit);
                // Outside the first event, the list is read with the new number and displayed; the
                // choices themselves stay as built from the earlier list.
                if (!recordSpinnerInit) {
                    List<Records> records = readDBFav();
                    displayList(records);
                }
                recordSpinnerInit = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }
}
