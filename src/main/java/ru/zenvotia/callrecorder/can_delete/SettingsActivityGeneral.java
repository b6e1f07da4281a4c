/*
 * Builds a settings screen that hosts a preference fragment in its content area and, for installs
 * that Utility.isPaid reports as unpaid, adds a banner ad and a link to the paid version's store
 * page. The back key and the action bar home button both leave through moveToBack. The nested
 * PrefsFragment binds to CallRecorderService between onStart and onStop and copies the stored
 * pass-protection flag onto its switch on each resume.
 */
package ru.zenvotia.callrecorder.can_delete;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceFragment;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import ru.zenvotia.callrecorder.CallRecorderService;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class SettingsActivityGeneral extends Activity {


    /**
     * Any exception while finding the views or building the ad is caught and logged, so the
     * settings screen still opens without the ad block.
     */
    private void advertisement(Context context) {
        if (!Utility.isPaid(context)) {
            Logger.d("DEB_" + " not paid");
            try {
                RelativeLayout layoutAd = findViewById(R.id.ad_layout_settingsactivity);
                layoutAd.setVisibility(View.VISIBLE);

                final TextView tvFullVersion = findViewById(R.id.full_version_set);
                tvFullVersion.setVisibility(View.VISIBLE);

                // If no installed app can open the market URI, startActivity throws, and the catch
                // shows a network toast instead of leaving the tap silent.
                tvFullVersion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            goToMarket.setData(Uri.parse("market://details?id=ru.zenvotia.callrecorderlicense"));
                            startActivity(goToMarket);
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                            try {
                                Toast.makeText(context, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
                            } catch (Exception er) {
                                Logger.e(er.getMessage());
                            }
                        }
                    }
                });

                MobileAds.initialize(context, "YOUR_ADMOB_APP_ID");

                // The banner is built in code and added to ad_layout_settingsactivity further
                // down. loadAd returns at once, and the outcome arrives later through the listener
                // below.
                AdView adView = new AdView(context);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId("YOUR_AD_UNIT_ID");
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdClosed() {
                        Logger.d("DEB_ onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.d("DEB_ onAdFailedToLoad");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.d("DEB_ onAdLeftApplication");
                    }

                    @Override
                    public void onAdLoaded() {
                        // Once a banner loads, the full-version link is hidden, so the link stays
                        // on screen only while no ad has loaded or loading failed.
                        tvFullVersion.setVisibility(View.GONE);
                        Logger.d("DEB_ onAdLoaded");
                    }

                    @Override
                    public void onAdOpened() {
                        Logger.d("DEB_ onAdOpened");
                    }
                });

                layoutAd.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch (Exception e) {
                Logger.e("DEB_" + e.getMessage());
            }
        }
    }

    /**
     * Hides the keyboard before leaving so it does not stay over the previous screen.
     * overridePendingTransition(0, 0) right after onBackPressed turns off the exit animation.
     */
    private void moveToBack() {
        Utility.hideKeyboard(this);
        onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingsactivity_layout);
        setTitle(R.string.general_settings);
        Utility.setActionBarBackgroundColor(getActionBar(), getApplicationContext());

        // Adds the fragment only on first creation. After a recreation the fragment manager
        // restores the existing fragment, and a second replace would build it again.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, new PrefsFragment())
                    .commit();
        }
        // Receives the application context, so the ad view and the toast in the click handler are
        // created with it rather than with this activity.
        advertisement(getApplicationContext());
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits a held back key to a single moveToBack. Returning true
        // consumes the event, so the default back handling does not run a second time.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getRepeatCount() == 0)) {
            moveToBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, so items other than home are also reported as handled
        // although nothing is done for them.
        if (item.getItemId() == android.R.id.home) {
            try {
                moveToBack();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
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

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with a null parent means the root element's layout_ attributes from the XML
        // are not applied before the view becomes the content.
        View view = inflater.inflate(layoutResID, null);
        super.setContentView(view);
    }

    public static class PrefsFragment extends PreferenceFragment {
        Context context;
        SwitchPreferenceCompat passProtectSwitch;
        boolean serviceBound;
        CallRecorderService recorderService;
        SharedPreferences preferences;
        String recordingFolder = "/storage/sdcard0/CallRecorder";
        /**
         * onServiceDisconnected clears recorderService when the service connection is lost, so no
         * stale reference to the service is kept.
         */
        ServiceConnection serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
            }

            public void onServiceDisconnected(ComponentName arg0) {
                recorderService = null;
            }
        };

        /**
         * Copies the switch_passprotection preference onto the switch, reading false when the key
         * has never been stored.
         */
        private void passprotectChecking(SwitchPreferenceCompat switchPreference) {
            boolean isPassProtected = preferences.getBoolean("switch_passprotection", false);
            if (isPassProtected) {
                switchPreference.setChecked(true);
            } else {
                switchPreference.setChecked(false);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            Logger.d("QAS_" + " onResume preferencefragmen generaal");
            // Skipped while passProtectSwitch is null, so a resume before the switch is assigned
            // does nothing.
            if (passProtectSwitch != null) passprotectChecking(passProtectSwitch);
        }

        @Override
        public void onStart() {
            super.onStart();
            // The fragment has no onCreate, so its context is taken here, from its activity.
            context = getActivity().getApplicationContext();
            Intent intent = new Intent(context, CallRecorderService.class);
            // BIND_AUTO_CREATE starts the service if it is not running. serviceBound records
            // whether bindService succeeded, and onStop checks it before unbinding.
            serviceBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onStop() {
            super.onStop();
            // Unbinds only while serviceBound is set, from a successful bindService in onStart
            // to here, so the connection is not unbound twice.
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
        }
    }
}
