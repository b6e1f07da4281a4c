/*
 * Main screen of the call recorder: a toolbar, a side drawer, and a three-page ViewPager with
 * sliding tabs for the records, favorites and filter pages. onCreate starts the recording service,
 * builds the drawer and pager, and shows a banner ad and a purchase button when Utility.isPaid is
 * false. onStart checks permissions and binds the service, and onStop unbinds it. Two preference
 * files hold shared state: "user_prefs" in settings and "main_prefs" in settingsPro. The record
 * switch, the page fragments and the bound service are kept in step through those preferences and
 * through fragments looked up by their pager tag.
 */
package ru.zenvotia.callrecorder;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import ru.zenvotia.callrecorder.adapters.CustomDrawerAdapter;
import ru.zenvotia.callrecorder.fragments.FragmentFilters;
import ru.zenvotia.callrecorder.fragments.FragmentRecords;
import ru.zenvotia.callrecorder.models.DrawerItem;
import ru.zenvotia.callrecorder.receivers.NetworkConnectionReceiver;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.RecordUtility;
import ru.zenvotia.callrecorder.utils.Utility;
import ru.zenvotia.callrecorder.widgets.SlidingTabLayout;

/**
 * Also receives EasyPermissions results, which come back through onPermissionsGranted and
 * onPermissionsDenied after onRequestPermissionsResult forwards them.
 */
public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    private CharSequence mTitle;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ViewPager mViewPager;
    Toolbar toolbar;
    List<DrawerItem> drawer_items;
    Context appContext;
    CustomDrawerAdapter drawer_adapter;
    TabsPagerAdapter pagerAdapter;
    SharedPreferences settings;
    SharedPreferences settingsPro;
    /**
     * Set by the drawer toggle's open and close callbacks; onBackPressed reads it to decide
     * whether a back press only closes the drawer.
     */
    boolean drawerOpened = false;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every use must
     * check for null.
     */
    private CallRecorderService myService;
    /**
     * True from a successful bindService in onStart until onStop unbinds; it guards against
     * unbinding twice.
     */
    private boolean mBounded;
    SwitchCompat recordSwitch;
    /**
     * Both this and networkReceiver are created only on API 24 (N) and above, and stay null on
     * older releases.
     */
    IntentFilter connectivityFilter;
    NetworkConnectionReceiver networkReceiver;

    /**
     * Holds the most recent permanently-denied dialog built by dialogPermissionMain.
     */
    AlertDialog permissionDialog;

    /**
     * Implemented by pager pages that take over the back press; onBackPressed checks this
     * interface before OnBackPressedListenerFav, so a page implementing both gets only this
     * callback.
     */
    public interface OnBackPressedListener {
        void onBackPressed();
    }

    public interface OnBackPressedListenerFav {
        void onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Logger.d("FFG_  HGF_ mainactivity onbackpressed");

        // A back press with the drawer open only closes the drawer, and the method returns before
        // the pager page is asked.
        if(mDrawerLayout != null && drawerOpened) {
            mDrawerLayout.closeDrawers();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // The page the pager shows owns the back press when it implements a listener.
        // super.onBackPressed is then not called, so that fragment alone decides whether anything
        // closes.
        Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.pager + ":" + mViewPager.getCurrentItem());
        // When no fragment is registered under that tag, the lookup returns null, neither
        // instanceof matches, and the activity's default back handling runs.
        if (fragment instanceof OnBackPressedListener) {
            ((OnBackPressedListener) fragment).onBackPressed();
        } else if (fragment instanceof OnBackPressedListenerFav) {
            ((OnBackPressedListenerFav) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView, or the views would
        // inflate with the manifest theme.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // Enabled before setContentView so that vector drawables referenced from the layout
        // resolve on older API levels.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_main);

        settings = getSharedPreferences("user_prefs", MODE_PRIVATE);
        settingsPro = getSharedPreferences("main_prefs", MODE_PRIVATE);
        appContext = getApplicationContext();

        advertisement(appContext);

        // Start CallRecorderService here and call bindService from onStart
        Utility.startService(appContext);

        // The service is started without binding here; binding is deferred to onStart, so onStop
        // can release it each time the activity leaves the screen.
        Utility.controlConnectivityNetvork(appContext, settings);

        // On Android N and later, manifest-declared receivers no longer get CONNECTIVITY_CHANGE,
        // so a receiver is built here and registered in onResume and unregistered in onPause
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityFilter = new IntentFilter();
            connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            networkReceiver = new NetworkConnectionReceiver();
        }

        Utility.firstTimeLaunch(appContext, settingsPro);

        Utility.initEverytime(this, settings, settingsPro);

        // check license account
            if(settingsPro.getBoolean("license_account_run_checking_procedure", true)) {
                // Runs only while "license_account_run_checking_procedure" is true, and true is
                // the default. onDestroy writes false to that key, so the check runs on the first
                // onCreate but not after a later destroy.
                Utility.checkLic(appContext);
                boolean isPro = Utility.isPaid(appContext);
                Utility.checkLicAccount(this, settingsPro, isPro);
            }

        mTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        // The ListView position of each entry is its index here plus one, because a header view is
        // added at position 0; SelectItem switches on these indexes, so inserting or reordering
        // entries shifts every case.
        drawer_items = new ArrayList<>();
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.tabs)));
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.title_records), R.drawable.ic_rec_tab_icon_2));
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.title_favorites), R.drawable.ic_star_border_black_24dp));
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.title_filter), R.drawable.ic_filter_list_black_24dp));
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.action_settings)));
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.general), R.drawable.ic_settings_black_24dp));
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.record), R.drawable.ic_settings_voice_black_24px));
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.cloud_storage), R.drawable.ic_cloud_black_24px));
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.exception_list), R.drawable.ic_list_black_24dp));
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.other)));
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.about_app), R.drawable.ic_info_outline_black_24dp));
        drawer_items.add(new DrawerItem(appContext.getResources().getString(R.string.rate_app), R.drawable.ic_thumb_up_black_24dp));


        ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
        View header = getLayoutInflater().inflate(R.layout.custom_drawer_header, mDrawerList, false);
        // Passing false for isSelectable means a tap on the header does not reach
        // DrawerItemClickListener, so position - 1 never becomes -1 there.
        mDrawerList.addHeaderView(header, null, false);

        drawer_adapter = new CustomDrawerAdapter(this, R.layout.custom_drawer_item, drawer_items);

        mDrawerList.setAdapter(drawer_adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        recordSwitch = (SwitchCompat) findViewById(R.id.record_calls);
        // This listener fires on user taps and also when onResume calls setChecked with a value
        // that differs from the current one. In both cases the new state is applied to recording,
        // saved, and pushed to the filter and records pages.
        recordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Utility.enableRecording(MainActivity.this, b);
                settings.edit().putBoolean("switch_recording", b).apply();
                updateFragmentFilters();
                updateFragmentRecord();
                // The service may not be bound yet, so the notification refresh is skipped until
                // onServiceConnected has run.
                if(myService != null)
                    myService.refreshNotification();
            }
        });

        // A failure while styling the action bar is logged and does not stop onCreate.
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(appContext, R.color.colorAccent)));
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        // Both callbacks reapply mTitle, rebuild the options menu and keep drawerOpened in step,
        // which onBackPressed depends on.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
                drawerOpened = false;
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
                drawerOpened = true;
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new TabsPagerAdapter(fm, appContext);
        mViewPager.setAdapter(pagerAdapter);
        // Page 0 is the records page; updateFragmentRecord and the "action_call_recording_ended"
        // branch of onResume use the same index.
        mViewPager.setCurrentItem(0);
        

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setTabsBackgroundColor(ContextCompat.getColor(appContext, R.color.colorAccent));
        // Every tab gets the same black indicator, because the position argument is not used.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer(){
            @Override
            public int getIndicatorColor(int position){
                return ContextCompat.getColor(MainActivity.this.appContext, android.R.color.black);
            }
        });
        slidingTabLayout.setViewPager(mViewPager);

    }


    /**
     * Slide menu item click listener
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // Maps the ListView position to a drawer_items index by subtracting the header.
              // Items whose getTitle() is non-null are ignored here; the rest go to SelectItem.
              // For example, a tap at ListView position 3 gives index 2, and SelectItem sends the
              // pager to page 1 if that item passes the check.
              if(drawer_items.get(position -1).getTitle() != null)
                  return;
            SelectItem(position -1, view);
            }
        }

    /**
     * Does nothing when Utility.isPaid returns true. Otherwise it shows the rl2 container with a
     * purchase button and loads a smart-banner ad into it. Any exception is logged, so a failure
     * here never stops onCreate.
     */
    private void advertisement(final Context c) {

        boolean isPro = false;

        try {
            isPro = Utility.isPaid(c);

            // The purchase button stays visible until onAdLoaded hides it, so if the ad fails to
            // load, the button fills the banner area.
            if(!isPro) {

                Logger.d("DEB_ not paid");

                try {

                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl2);
                    layout.setVisibility(View.VISIBLE);

                    final TextView title = (TextView) findViewById(R.id.buttonPaidApp);
                    title.setVisibility(View.VISIBLE);

                    title.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // NEW_TASK opens the store listing in its own task; if no app
                                // handles the market: URI, startActivity throws and a toast is
                                // shown instead.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("market://details?id=ru.zenvotia.callrecorderlicense"));
                                startActivity(intent);
                            } catch (Exception e) {
                                Logger.e(e.getMessage());
                                try {
                                    Toast.makeText(c, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
                                } catch (Exception e1) {
                                    Logger.e(e1.getMessage());
                                }
                            }

                        }
                    });


                    // Initialize the Mobile Ads SDK.
                    MobileAds.initialize(c, "ca-app-pub-0000000000000000~0000000000");
                    // The AdView is created in code and added to rl2 before the listener and
                    // request are set, so it is part of the layout by the time loading completes.
                    AdView adView = new AdView(c);
                    adView.setAdSize(AdSize.SMART_BANNER);

                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                    layout.addView(adView);

                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Logger.d("DEB_" + " onAdClosed");

                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Logger.d("DEB_" + " onAdFailedToLoad");

                        }

                        @Override
                        public void onAdLeftApplication() {
                            Logger.d("DEB_" + " onAdLeftApplication");

                        }

                        @Override
                        public void onAdLoaded() {
                            // Once an ad is in place, the purchase button is hidden for the rest
                            // of this activity instance.
                            title.setVisibility(View.GONE);
                            Logger.d("DEB_" + " onAdLoaded");

                        }

                        @Override
                        public void onAdOpened() {
                            Logger.d("DEB_" + " onAdOpened");

                        }
                    });

                    AdRequest adRequest = new AdRequest.Builder().build();

                    adView.loadAd(adRequest);


                } catch (Exception e) {

                    Logger.e("DEB_" + e.getMessage());

                }
            }

        } catch (Exception e) {
            Logger.e("DEB_" + e.getMessage());
        }
    }


        /**
         * Runs only on API 23 (M) and above, where permissions are granted at runtime, and is
         * called from every onStart. Every permission still missing is collected into one request
         * together with its rationale line. For example, if only RECORD_AUDIO and READ_CONTACTS
         * are missing, two permissions are requested and the message is the general rationale
         * followed by "\n", "\n", the audio line, "\n" and the contacts line.
         */
        private void checkPermissions(Context c) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String rationale = c.getResources().getString(R.string.rationale);
                String rationaleAll = "";

                List<String> permissions = new ArrayList<String>();

                if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                    rationaleAll = c.getString(R.string.rationale_phone_state);
                }
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                    rationaleAll = rationaleAll + "\n" + c.getString(R.string.rationale_record_audio);
                }
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
                    permissions.add(Manifest.permission.READ_CONTACTS);
                    rationaleAll =  rationaleAll + "\n" + c.getString(R.string.rationale_read_contacts);
                }
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    rationaleAll = rationaleAll + "\n" + c.getString(R.string.rationale_write_external_storage);
                }

                // When nothing is missing, no request is made, so an onStart with every permission
                // granted shows nothing.
                if(permissions.size() > 0)
                 EasyPermissions.requestPermissions(this, rationale + "\n" + rationaleAll, Constants.PERM_REQUEST_MULTIPLE_PERMISSIONS, permissions.toArray(new String[permissions.size()]));
            }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions splits the result into granted and denied lists and calls
        // onPermissionsGranted and onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denied READ_CONTACTS on its own leads to no dialog. The settings dialog appears only
        // when phone state, audio or storage was denied and at least one denied permission is
        // marked as not to be asked again.
        if (perms.contains(Manifest.permission.READ_PHONE_STATE) || perms.contains(Manifest.permission.RECORD_AUDIO) || perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Logger.d("GGT_ here e");
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                dialogPermissionMain();
            }
        }
    }

    /**
     * Builds a dialog that cannot be cancelled; OK opens this app's details page in system
     * settings so the user can grant the permissions there, and Cancel only dismisses it.
     */
    private void dialogPermissionMain(){


        AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
        adb.setTitle(R.string.attention);
        LinearLayout layout = new LinearLayout(MainActivity.this);

        layout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(MainActivity.this);
        textView.setText(getResources().getString(R.string.app_not_work_correctly));
        textView.setPadding(20, 20, 20, 10);
        textView.setTextColor(Color.BLACK);

        layout.addView(textView);
        adb.setView(layout);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }
        });
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Cancelable is false, so a back press or a tap outside cannot close it; the user must
        // choose OK or Cancel.
        adb.setCancelable(false);
        permissionDialog = adb.create();
        permissionDialog.show();
        // The buttons exist only after show(), so their colors are set afterwards; calling
        // getButton earlier would return null.
        permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
        permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
    }

    /**
     * Asks whether the current call recording should stop. OK stops the recording through
     * RecordUtility, hides the recording icon, and rewrites the intent's action, so onResume does
     * not show the dialog again for the same intent. Cancel leaves the action as it is, so the
     * dialog comes back on the next onResume.
     */
    private void notificationRecPressedDialog(final AppCompatActivity act, final Intent intent) {

        AlertDialog.Builder adb = new AlertDialog.Builder(act);
        adb.setCancelable(true);
        adb.setTitle(R.string.attention);
        LinearLayout layout = new LinearLayout(act);

        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        TextView textView = new TextView(act);
        textView.setText(act.getResources().getString(R.string.stop_current_call));
        textView.setPadding(20, 20, 20, 20);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.WHITE);

        layout.addView(textView);
        adb.setView(layout);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Context context1 = act.getApplicationContext();
                RecordUtility.getInstance(context1).handleStopRecord(context1, true);
                RecordUtility.forceHideRecIcon(appContext);
                // The intent is the activity's own getIntent() object, so changing its action here
                // changes what onResume reads the next time it runs.
                intent.setAction("ANDROID.INTENT.ACTION.MAIN");
                dialog.dismiss();
            }
        });
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = adb.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(act.getApplicationContext(), R.color.colorAccent));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(act.getApplicationContext(), R.color.colorAccent));

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the drawer indicator matches whether the drawer was
        // restored open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }


        // Handle your other action bar items...
        int id = item.getItemId();
        // The toggle above consumes the home button while the drawer indicator is enabled, so this
        // branch runs only when the toggle did not handle it.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_settings) {
            try {
                Intent intent = new Intent(appContext, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        } else if (id == R.id.action_exit) {
            finish();
        }

        // Every handled item still falls through to super, which may also process it.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Switches on the drawer_items index, not the ListView position. Indexes 1 to 3 select pager
     * pages 0 to 2. Indexes 5 to 8 open the general and record settings fragments, the cloud
     * settings and the exception list. Index 10 opens the about screen and index 11 the store
     * listing. Indexes 0, 4 and 9 have no case and do nothing.
     */
    public void SelectItem(int position, View view) {
        switch (position) {
            case 1:
                mViewPager.setCurrentItem(0);
                mDrawerLayout.closeDrawers();
                break;
            case 2:
                mViewPager.setCurrentItem(1);
                mDrawerLayout.closeDrawers();
                break;
            case 3:
                mViewPager.setCurrentItem(2);
                mDrawerLayout.closeDrawers();
                break;
            case 5:
                try {
                    Intent intent1 = new Intent(this, SettingsActivity.class);
                    // EXTRA_SHOW_FRAGMENT plus EXTRA_NO_HEADERS makes the PreferenceActivity open
                    // straight on that fragment, without its header list.
                    intent1.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.Prefs1Fragment.class.getName());
                    intent1.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    intent1.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.general_settings);
                    // NO_ANIMATION together with overridePendingTransition(0, 0) turns off both
                    // the launch animation and the transition into the new screen.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent1);
                    overridePendingTransition(0, 0);
                    mDrawerLayout.closeDrawers();
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                break;
            case 6:
                try {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.Prefs2Fragment.class.getName());
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.record_settings);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    mDrawerLayout.closeDrawers();
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                break;
            case 7:
                try {
                    Intent intent2 = new Intent(appContext, SettingsActivityCloud.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent2);
                    overridePendingTransition(0, 0);
                    mDrawerLayout.closeDrawers();
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                break;
            case 8:
                try {
                    Intent intent = new Intent(appContext, ExceptionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    mDrawerLayout.closeDrawers();
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                break;
            case 10:
                try {
                    Intent intent4 = new Intent(this, AboutApplicationActivity.class);
                    intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent4);
                    overridePendingTransition(0, 0);
                    mDrawerLayout.closeDrawers();
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                break;
            case 11:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=ru.zenvotia.callrecorder"));
                    startActivity(intent);
                    // The drawer closes only after a successful launch; if startActivity throws,
                    // it stays open and the toast is shown.
                    mDrawerLayout.closeDrawers();
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                    try {
                        Toast.makeText(this, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
                    } catch (Exception e1) {
                        Logger.e(e1.getMessage());
                    }
                }
                break;

        }

    }

    @Override
    public void setTitle(CharSequence title) {
        // Kept in mTitle so the drawer open and close callbacks can put this title back.
        this.mTitle = title;
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mTitle);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // clear badge icon if number > 0
        settingsPro.edit().putInt("number_of_call_records", 0).apply();
        // The stored call-record count is reset before the badge is cleared, so both start from
        // zero each time the screen resumes.
        Utility.clearBadge(this);

        final Intent intent = getIntent();
        String action = intent.getAction();
        Logger.d("DIK_ action= " + action);
        // The action is compared ignoring case. "action_call_recording" opens the stop-recording
        // dialog, while "action_call_recording_ended" jumps to page 0 and rewrites the action so
        // it is handled only once.
        if (action != null && action.equalsIgnoreCase("action_call_recording")) {
            notificationRecPressedDialog(this, intent);
        }

        if (action != null && action.equalsIgnoreCase("action_call_recording_ended")) {
            mViewPager.setCurrentItem(0);
                intent.setAction("ANDROID.INTENT.ACTION.MAIN");
        }


        // Restores the saved switch state (default true); a change in value triggers the switch
        // listener, which reapplies it to recording.
        if(recordSwitch != null)
            recordSwitch.setChecked(settings.getBoolean("switch_recording", true));

        // Registered here and unregistered in onPause, so the receiver is active only while the
        // activity is in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(networkReceiver, connectivityFilter);
        }

        if(settings == null)
            settings = getSharedPreferences("user_prefs", MODE_PRIVATE);

        // Shown on every resume; whether it appears is decided inside Utility.unsupportedDialog
        // using settings.
        Utility.unsupportedDialog(this, settings);

    }

        @Override
    protected void onStart() {
        super.onStart();

            if(appContext == null)
                appContext = getApplicationContext();
            // Logger is initialized here, before the permission check and the service bind, so
            // anything they log goes through an initialized logger.
            Logger.init(appContext);
            Utility.startForce(appContext);
                checkPermissions(appContext);

            Intent mIntent = new Intent(appContext, CallRecorderService.class);
            // mBounded is true once bindService succeeds, so onStop unbinds even before the
            // connection has been made.
            mBounded = bindService(mIntent, serviceConnection, BIND_AUTO_CREATE);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped when bindService failed or the service was already unbound, since unbinding a
        // connection that is not bound throws.
        if(mBounded) {
            unbindService(serviceConnection);
            mBounded = false;
        }
    }

    /**
     * Shared by the bind in onStart and the unbind in onStop; it supplies myService to the record
     * switch listener.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            mBounded = true;
            // The cast works only when the service returns its LocalBinder, meaning it runs in
            // this app's process.
            CallRecorderService.LocalBinder mLocalBinder = (CallRecorderService.LocalBinder) iBinder;
            myService = mLocalBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // mBounded is left true here, so onStop still unbinds the connection after a service
            // crash.
            myService = null;
        }
    };



    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; both are done only on API 24 (N) and later,
        // where networkReceiver exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When password protection is on, the "passed" flag is reset to false so it has to be
        // passed again; when it is off, the flag is set to true.
        if(settings.getBoolean("switch_passprotection", false))
            settingsPro.edit().putBoolean("switch_passprotection_passed", false).apply();
        else
            settingsPro.edit().putBoolean("switch_passprotection_passed", true).apply();

        // Clears the "started" flags for the list and favorites preloads, and turns off the
        // license-check flag that onCreate reads.
        settings.edit().putBoolean("predisplaylist_started", false).apply();
        settings.edit().putBoolean("predisplaylist_fav_started", false).apply();
        settingsPro.edit().putBoolean("license_account_run_checking_procedure", false).apply();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only this request code is handled; the recording service is started again after that
        // activity returns, whatever the result code.
        if (15487 == requestCode) {
            Logger.d("DES_" + " result");
            startService(new Intent(this, CallRecorderService.class));
        }
    }

    private void restartFragmentRecord() {

        Logger.d("SSA_" +" restartFragmentRecord");

        try {
            Fragment fragToRefresh = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0);

            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            fragTransaction.detach(fragToRefresh);
            fragTransaction.attach(fragToRefresh);
            fragTransaction.commitAllowingStateLoss();

        } catch (Exception e) {
            Logger.e("Log_ " + e.getMessage());
        }
    }

    private void updateFragmentFilters() {

        try {

            // Page 2 is the filter page; if the fragment under that tag is another type, the
            // ClassCastException is caught and logged, and nothing is updated.
            FragmentFilters fragment = (FragmentFilters) getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.pager+":"+2);
            if(fragment != null) {
                fragment.setIntroText();
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    private void updateFragmentRecord() {

        try {

            // Page 0 is the records page; when it has not been created yet, the lookup returns
            // null and the update is skipped.
            FragmentRecords fragment = (FragmentRecords) getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.pager+":"+0);
            if(fragment != null) {
                fragment.updateHead();
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

}
