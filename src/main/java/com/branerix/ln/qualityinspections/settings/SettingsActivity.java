/*
 * Runs the settings screen, where a user picks a company, site, origins, warehouses, work centers
 * and display period, and sets the offline, analytics, debug, camera quality and order-list
 * switches. Stored values are read from and written to SharedPrefs. Picker rows either reuse lists
 * cached in XMLParser or send a NetworkAdapter request; onSuccess parses the reply and then opens
 * SettingsSetupActivity or CompanyListActivity, whose results come back through onActivityResult.
 * Changes reach the calling screen through setResult extras keyed "settings_action", and a later
 * setResult replaces an earlier one. The offline state decides, through initListeners, whether the
 * selection rows can be tapped.
 */
package com.branerix.ln.qualityinspections.settings;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branerix.ln.qualityinspections.AnalyticsService;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.RequestProperties;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.mdm.MDMUtils;
import com.branerix.ln.qualityinspections.mdm.ManageConfigurations;
import com.branerix.ln.qualityinspections.network.BDERequest;
import com.branerix.ln.qualityinspections.network.BDEResponse;
import com.branerix.ln.qualityinspections.network.NetworkAdapter;
import com.branerix.ln.qualityinspections.network.OnNetworkResponseCallbacks;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.offline.QIApplication;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.settings.passcode.PasscodeHelper;
import com.branerix.ln.qualityinspections.settings.passcode.PinSettingsDialog;
import com.branerix.ln.qualityinspections.sharedpreferences.LoginSession;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, OnNetworkResponseCallbacks, ManageConfigurations.OnForceAnalyticsChange, BaseActivity.NetworkConnectionListener {
    /**
     * Each selection row has a title view and a data view. While the data view is hidden, the
     * title carries CENTER_VERTICAL; the rule is removed once the data line is shown.
     */
    private TextView mCompany, mSiteText, mSiteTitle, mOriginsText, mOriginsTitle,
            mWarehouseText, mWarehouseTitle, mWorkcentersText, mWorkCentersTitle, mPeriod;
    /**
     * Quality index used by the camera dialog and label: 0 is low, 1 medium, 2 high.
     */
    private int mSelectedQualityPosition;
    private TextView mCqText;
    /**
     * Labels indexed by the stored display-period value: 0 is week and 1 is months. Both the label
     * lookup and the period dialog index into this array directly.
     */
    private String[] periodOptions;
    /**
     * Caret images at the end of each row. They switch between the normal and the disabled
     * drawable to match the row's state.
     */
    private ImageView ivPeriod, ivDepartments, ivCompany, ivOrigins, ivWarehouses, ivSite;
    private RelativeLayout mRlSiteLayout;
    private Switch mDebugSwitch;
    private Switch analyticsToggle;
    /**
     * Company code as shown in the company label. It is also passed to CompanyListActivity as
     * "default_company", with null sent as "".
     */
    private String mCompanyCode = "";
    private Switch offlineOnlineToggle;
    /**
     * Set when a selection, period or company changes. turnOnToggle(true) reads it to send the
     * "first_time_itself_went_offline" broadcast once, then clears it.
     */
    private boolean settingsChanged = false;
    private RelativeLayout mRLNextLayout;
    /**
     * Last company taken from the company picker or from an initial_request reply.
     */
    private Company company;


    /**
     * The layout must be set before initViews, because initViews looks up its views and fails
     * without them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackLogThread("SettingsActivity Created");
        AnalyticsService.getInstance().trackPage("Settings Screen - Android", getLifecycle());
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        initViews();
    }

    /**
     * Brings the switches back in line with SharedPrefs each time the screen returns to the front,
     * for example after a picker closes. setChecked on a switch with a listener fires that
     * listener only when the state actually changes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            initListeners(SharedPrefs.getInstance(this).isOfflineEnabled());
            // If the stored offline flag differs from the switch, this call runs
            // offlineSwitchListener.
            offlineOnlineToggle.setChecked(SharedPrefs.getInstance(this).isOfflineEnabled());
            /* Restore the debug switch without firing its listener. */
            mDebugSwitch.setOnCheckedChangeListener(null);
            mDebugSwitch.setChecked(SharedPrefs.getInstance(this).isDebugEnabled());
            mDebugSwitch.setOnCheckedChangeListener(this);
            SharedPrefs sp = SharedPrefs.getInstance(this);
            // A forced analytics setting locks the switch. setChecked can still fire
            // analyticsSwitchListener when the stored value differs from the switch.
            analyticsToggle.setEnabled(!sp.isForceAnalyticsSet());
            analyticsToggle.setChecked(sp.isAnalyticsSet());
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Looks up the views, restores each control from SharedPrefs, and attaches the listeners. A
     * listener is attached after its initial state is set wherever that setting must not be
     * treated as a user action. Any exception stops the remaining setup, which is then only
     * printed.
     */
    @SuppressWarnings("deprecation")
    private void initViews() {
        try {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.settings));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            findViewById(R.id.settings_textview_about).setOnClickListener(this);
            findViewById(R.id.passCodeLayout).setOnClickListener(this);
            offlineOnlineToggle = findViewById(R.id.settings_switch_offline_mode);
            analyticsToggle = findViewById(R.id.settings_switch_analytics);
            // Both listeners are attached before turnOnToggle below. Its setChecked therefore runs
            // offlineSwitchListener whenever the switch's current state differs from the stored
            // flag.
            analyticsToggle.setOnCheckedChangeListener(analyticsSwitchListener);
            offlineOnlineToggle.setOnCheckedChangeListener(offlineSwitchListener);
            /* Switch the existing state */
            turnOnToggle(SharedPrefs.getInstance(this).isOfflineEnabled());
            initListeners(SharedPrefs.getInstance(this).isOfflineEnabled());
            // Registers for onNetworkAvailable, so the rows can be enabled again when connectivity
            // returns.
            setNetworkConnectionListener(this);
            findViewById(R.id.settings_textview_logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logOutUser();
                }
            });

            mCompany = findViewById(R.id.settings_textView_company_data);
            SharedPrefs sharedPrefs = SharedPrefs.getInstance(this);
            mCompanyCode = Utils.getCompany(sharedPrefs.getCompanyCode());
            String companyDesc = sharedPrefs.getCompanyDesc();
            // Uses the stored code and description only when both are present. Otherwise, if the
            // app is online and holds an access token, it fetches initial_request, whose onSuccess
            // fills in the label. When offline or without a token, the label stays as it is.
            if (!TextUtils.isEmpty(mCompanyCode) && !TextUtils.isEmpty(companyDesc)) {
                mCompany.setText(String.format("%s%s%s", mCompanyCode, "  -  ", companyDesc));
            } else if (!(SharedPrefs.getInstance(this).isOfflineEnabled()) &&
                    !TextUtils.isEmpty(LoginSession.getInstance().getAccessToken())) {
                showProgress();
                (new NetworkAdapter(this)).apiRequest(getInitialRequest(), this);
            }

            mSiteText = findViewById(R.id.settings_textView_site_data);
            mSiteTitle = findViewById(R.id.settings_textView_site);
            mRlSiteLayout = findViewById(R.id.siteLayout);
            mOriginsText = findViewById(R.id.settings_textView_origins_data);
            mOriginsTitle = findViewById(R.id.settings_textView_origins);
            mWarehouseText = findViewById(R.id.settings_textView_warehouses_data);
            mWarehouseTitle = findViewById(R.id.settings_textView_warehouses);
            mWorkcentersText = findViewById(R.id.settings_textView_workcenters_data);
            mWorkCentersTitle = findViewById(R.id.settings_textView_workcenters);

            ivPeriod = findViewById(R.id.ivDrawableEndPeriod);
            ivDepartments = findViewById(R.id.ivDrawableEndDepartments);
            ivCompany = findViewById(R.id.ivDrawableEndCompany);
            ivSite = findViewById(R.id.ivDrawableEndSite);
            ivOrigins = findViewById(R.id.ivDrawableEndOrigins);
            ivWarehouses = findViewById(R.id.ivDrawableEndWarehouses);

            // Needs the row views looked up just above, so it cannot move earlier.
            loadSettingsData();

            findViewById(R.id.cameraLayout).setOnClickListener(this);
            mCqText = findViewById(R.id.cqText);
            // Maps stored index 0, 1 or 2 to its label. Any other value leaves the layout's
            // default text.
            if (SharedPrefs.getInstance(this).getQualityPosition() == 0) {
                mCqText.setText(getString(R.string.low));
            } else if (SharedPrefs.getInstance(this).getQualityPosition() == 1) {
                mCqText.setText(getString(R.string.medium));
            } else if (SharedPrefs.getInstance(this).getQualityPosition() == 2) {
                mCqText.setText(getString(R.string.high));
            }

            // The switch is restored before its listener is attached, so a saved "on" state does
            // not open the debug confirmation again. When the log layout reports that debugging
            // stopped, it unchecks the switch, and onCheckedChanged(false) then runs.
            mDebugSwitch = findViewById(R.id.settings_switch_debug_mode);
            mDebugSwitch.setChecked(SharedPrefs.getInstance(this).isDebugEnabled());
            if (mDebugSwitch.isChecked()) {
                showLogLayout(new OnDebugStoppedListener() {
                    @Override
                    public void onDebugStopped() {
                        mDebugSwitch.setChecked(false);
                    }
                });
            } else {
                dismissLogLayout();
            }
            mDebugSwitch.setOnCheckedChangeListener(this);


            // This switch is saved straight to prefs. It sets no result and does not mark
            // settingsChanged.
            Switch nextAcceptOption = findViewById(R.id.settings_edit_measurement_next_accept);

            nextAcceptOption.setChecked(SharedPrefs.getInstance(this).isNextAcceptEnabled());

            nextAcceptOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    AnalyticsService.getInstance().trackPageEvent("Switch to Auto Save Measurement on Navigation - Android");
                    SharedPrefs.getInstance(SettingsActivity.this).setNextAcceptEnabled(b);
                }
            });

            mRLNextLayout = findViewById(R.id.nextLayout);

            // A tap anywhere on the row flips the switch. The flip goes through the listener
            // above, so the pref is saved as well.
            mRLNextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextAcceptOption.setChecked(!nextAcceptOption.isChecked());
                }
            });
            mPeriod = findViewById(R.id.settings_textView_period_data);
            periodOptions = new String[]{getString(R.string.week), getString(R.string.months)};
            // The stored period value picks the label directly. A value outside 0–1 throws here,
            // and the rest of initViews is skipped.
            mPeriod.setText(periodOptions[SharedPrefs.getInstance(this).getDisplayPeriodValue()]);

            Switch completedOrdersOption = findViewById(R.id.settings_switch_include_completed);
            completedOrdersOption.setChecked(SharedPrefs.getInstance(this).isCompletedOrdersEnabled());
            // Saves the pref and reports the change with the same "settings_only_me" action that
            // the only-me switch uses.
            completedOrdersOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    AnalyticsService.getInstance().trackPageEvent("Switch to Include Completed Orders - Android");
                    SharedPrefs.getInstance(SettingsActivity.this).setCompletedOrdersEnabled(b);
                    settingsChanged = true;
                    Intent i = new Intent();
                    i.putExtra("settings_action", "settings_only_me");
                    setResult(Activity.RESULT_OK, i);
                }
            });


            // Only-me is blocked while unsynced data exists. The switch is set back to the stored
            // value and the unsynced alert decides what happens next. Without unsynced data, the
            // value is saved and reported as "settings_only_me".
            final Switch onlyMeOption = findViewById(R.id.settings_switch_only_me);
            onlyMeOption.setChecked(SharedPrefs.getInstance(this).isShowOnlyMe());
            onlyMeOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    onTouchRestartTimer();
                    if (isUnSyncExists()) {
                        onlyMeOption.setChecked(SharedPrefs.getInstance(SettingsActivity.this).isShowOnlyMe());
                        showUnSyncAlertAndNavigateToMainScreen();
                    } else {
                        settingsChanged = true;
                        SharedPrefs.getInstance(SettingsActivity.this).setShowOnlyMe(b);
                        Intent i = new Intent();
                        i.putExtra("settings_action", "settings_only_me");
                        setResult(Activity.RESULT_OK, i);
                    }
                }
            });

            // Saves the insert-default pref immediately. It only restarts the inactivity timer and
            // sets no result.
            Switch insertDefaultOption = findViewById(R.id.settings_switch_insert_default);
            insertDefaultOption.setChecked(SharedPrefs.getInstance(this).shouldInsertDefault());
            insertDefaultOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    onTouchRestartTimer();
                    SharedPrefs.getInstance(SettingsActivity.this).setInsertDefault(b);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On enable, Crashlytics is always turned on. On disable, Crashlytics is turned off and the
     * alert is shown only when the stored flag was true. For example, with a stored true and the
     * user unchecking, the stored value differs from b, so the alert appears. The new value is
     * then saved in every case.
     */
    CompoundButton.OnCheckedChangeListener analyticsSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            Utils.trackLogThread("analytics listener " + b);
            SharedPrefs sharedPrefs = SharedPrefs.getInstance(SettingsActivity.this);

            if (b) {
                MDMUtils.enableCrashlytics(SettingsActivity.this);
            } else if (sharedPrefs.isAnalyticsSet() != b) {
                MDMUtils.disableCrashlytics();
                Utils.showAlert(SettingsActivity.this, SettingsActivity.this.getString(R.string.cui_analytics_header), SettingsActivity.this.getString(R.string.analytics_change_msg),
                        SettingsActivity.this.getString(R.string.ok), null, null, null);
            }
            sharedPrefs.setAnalytics(b);

        }

    };

    /**
     * Handles the offline switch. Going offline first asks once per user whether to set a
     * passcode. Going online needs either network or an online user, then no unsynced data, and it
     * leaves Settings when no access token exists. Exceptions, such as a missing logged-in user,
     * are only printed.
     */
    CompoundButton.OnCheckedChangeListener offlineSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton comp, boolean isChecked) {
            try {
                Utils.trackLogThread("offline listener " + isChecked);
                UserData user;
                if (isChecked) {
                    user = XMLParser.getInstance(getApplicationContext())
                            .getCurrentLoggedInUser();
                    SharedPrefs sharedPrefs = SharedPrefs.getInstance(SettingsActivity.this);
                    // The prompt appears when no user has been recorded as asked yet, or when the
                    // recorded id differs from the current user's (case ignored).
                    if (sharedPrefs.getPasscodeAskedForUser() == null ||
                            !sharedPrefs.getPasscodeAskedForUser().equalsIgnoreCase(user.userId)) {
                        Utils.showAlert(SettingsActivity.this, "",
                                getString(R.string.pleaseEnablePasscode), getString(R.string.yes),
                                getString(R.string.no), "",
                                new AlertDialogClickListener() {

                                    @Override
                                    public void onDialogButtonClick(String tag) {
                                        // "pos" keeps the app online and opens PIN setup through
                                        // shouldSetPin. Unchecking the switch here re-enters this
                                        // listener with false.
                                        if (tag.equals("pos")) {
                                            turnOnToggle(false);
                                            initListeners(false);
                                            shouldSetPin();
                                        } else {
                                            // Recording the user id stops the prompt from
                                            // appearing again for this user. The app then goes
                                            // offline.
                                            sharedPrefs.setPasscodeAskedForUser(user.userId);
                                            turnOnToggle(true);
                                            initListeners(sharedPrefs.isOfflineEnabled());
                                        }

                                    }
                                });
                    } else {
                        // The user was already asked, so the app goes offline directly. The rows
                        // are disabled, and the app lock timer starts unless the user's lockTime
                        // is "0".
                        setResult(Activity.RESULT_OK);
                        initListeners(true);
                        turnOnToggle(true);
                        QIApplication qiApplication = ((QIApplication) getApplication());
                        if (!user.lockTime.equalsIgnoreCase("0")) {
                            qiApplication.startTimer(user.lockTime);
                        }
                    }
                } else {
                    user = XMLParser.getInstance(getApplicationContext())
                            .getCurrentLoggedInUser();

                    // When network is unavailable and user is in offline mode then don't allow user
                    // to switch off offline mode
                    if (!Utils.isNetworkAvailable(SettingsActivity.this)
                            && user.isOffline) {
                        Toast.makeText(SettingsActivity.this,
                                getString(R.string.networkConnectionError), Toast.LENGTH_SHORT).show();
                        // Without network, an offline user cannot go online. The switch and the
                        // stored flag are set back to offline and the rows stay disabled.
                        turnOnToggle(true);
                        initListeners(true);
                    } else {
                        // With unsynced data, nothing changes here; the alert's buttons decide
                        // whether to go online and leave.
                        if (isUnSyncExists()) {
                            showUnSyncAlertAndNavigateToMainScreen();
                        } else {
                            turnOnToggle(false);
                            initListeners(false);
                            if (TextUtils.isEmpty(LoginSession.getInstance().getAccessToken())) {
                                // Without an access token, close Settings and let the main screen open the browser
                                whenNoTokenCloseSettingsAndCallBrowserInMainScreen();
                            } else {
                                // Tells the caller the offline state changed, so it can reload
                                // online data.
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("settings_action", "settings_offline_changed");
                                setResult(Activity.RESULT_OK, returnIntent);
                            }

                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Makes the six selection rows tappable again, with this activity as their click handler, and
     * restores normal carets and text colors. It also enables the insert-default switch, which
     * disableAllFields leaves as it is.
     */
    @SuppressWarnings("deprecation")
    private void enableAllFields() {
        try {

            findViewById(R.id.companyLayout).setOnClickListener(this);
            findViewById(R.id.siteLayout).setOnClickListener(this);
            findViewById(R.id.originsLayout).setOnClickListener(this);
            findViewById(R.id.warehousesLayout).setOnClickListener(this);
            findViewById(R.id.workcentersLayout).setOnClickListener(this);
            findViewById(R.id.periodLayout).setOnClickListener(this);

            ivCompany.setImageResource(R.drawable.ic_caret_right);
            ivSite.setImageResource(R.drawable.ic_caret_right);
            ivOrigins.setImageResource(R.drawable.ic_caret_right);
            ivWarehouses.setImageResource(R.drawable.ic_caret_right);
            ivDepartments.setImageResource(R.drawable.ic_caret_right);
            ivPeriod.setImageResource(R.drawable.ic_caret_right);

            Switch insertDefaultSwitch = (Switch) findViewById(R.id.settings_switch_insert_default);
            insertDefaultSwitch.setEnabled(true);
            insertDefaultSwitch.setTextColor(ContextCompat.getColor(this, R.color.colorText));
            Switch onlyMeSwitch = (Switch) findViewById(R.id.settings_switch_only_me);
            onlyMeSwitch.setEnabled(true);
            onlyMeSwitch.setTextColor(ContextCompat.getColor(this, R.color.colorText));

            ((TextView) findViewById(R.id.settings_textView_company)).setTextColor(ContextCompat.getColor(this, R.color.colorText));
            ((TextView) findViewById(R.id.settings_textView_site)).setTextColor(ContextCompat.getColor(this, R.color.colorText));
            ((TextView) findViewById(R.id.settings_textView_origins)).setTextColor(ContextCompat.getColor(this, R.color.colorText));
            ((TextView) findViewById(R.id.settings_textView_warehouses)).setTextColor(ContextCompat.getColor(this, R.color.colorText));
            ((TextView) findViewById(R.id.settings_textView_workcenters)).setTextColor(ContextCompat.getColor(this, R.color.colorText));
            ((TextView) findViewById(R.id.settings_textView_period)).setTextColor(ContextCompat.getColor(this, R.color.colorText));

            mCompany.setTextColor(ContextCompat.getColor(this, R.color.colorText));
            mSiteText.setTextColor(ContextCompat.getColor(this, R.color.colorText));
            mOriginsText.setTextColor(ContextCompat.getColor(this, R.color.colorText));
            mWarehouseText.setTextColor(ContextCompat.getColor(this, R.color.colorText));
            mWorkcentersText.setTextColor(ContextCompat.getColor(this, R.color.colorText));
            mPeriod.setTextColor(ContextCompat.getColor(this, R.color.colorText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the click handlers from the six selection rows, so taps on them do nothing. It also
     * greys out their carets and text and disables the only-me switch.
     */
    @SuppressWarnings("deprecation")
    private void disableAllFields() {
        try {

            findViewById(R.id.companyLayout).setOnClickListener(null);
            findViewById(R.id.siteLayout).setOnClickListener(null);
            findViewById(R.id.originsLayout).setOnClickListener(null);
            findViewById(R.id.warehousesLayout).setOnClickListener(null);
            findViewById(R.id.workcentersLayout).setOnClickListener(null);
            findViewById(R.id.periodLayout).setOnClickListener(null);

            ivCompany.setImageResource(R.drawable.ic_caret_right_disable);
            ivSite.setImageResource(R.drawable.ic_caret_right_disable);
            ivOrigins.setImageResource(R.drawable.ic_caret_right_disable);
            ivWarehouses.setImageResource(R.drawable.ic_caret_right_disable);
            ivDepartments.setImageResource(R.drawable.ic_caret_right_disable);
            ivPeriod.setImageResource(R.drawable.ic_caret_right_disable);

            Switch onlyMeSwitch = findViewById(R.id.settings_switch_only_me);
            onlyMeSwitch.setEnabled(false);
            onlyMeSwitch.setTextColor(ContextCompat.getColor(this, R.color.disableColorText));


            ((TextView) findViewById(R.id.settings_textView_company)).setTextColor(ContextCompat.getColor(this, R.color.disableColorText));
            ((TextView) findViewById(R.id.settings_textView_site)).setTextColor(ContextCompat.getColor(this, R.color.disableColorText));
            ((TextView) findViewById(R.id.settings_textView_origins)).setTextColor(ContextCompat.getColor(this, R.color.disableColorText));
            ((TextView) findViewById(R.id.settings_textView_warehouses)).setTextColor(ContextCompat.getColor(this, R.color.disableColorText));
            ((TextView) findViewById(R.id.settings_textView_workcenters)).setTextColor(ContextCompat.getColor(this, R.color.disableColorText));
            ((TextView) findViewById(R.id.settings_textView_period)).setTextColor(ContextCompat.getColor(this, R.color.disableColorText));


            mCompany.setTextColor(ContextCompat.getColor(this, R.color.disableColorText));
            mSiteText.setTextColor(ContextCompat.getColor(this, R.color.disableColorText));
            mOriginsText.setTextColor(ContextCompat.getColor(this, R.color.disableColorText));
            mWarehouseText.setTextColor(ContextCompat.getColor(this, R.color.disableColorText));
            mWorkcentersText.setTextColor(ContextCompat.getColor(this, R.color.disableColorText));
            mPeriod.setTextColor(ContextCompat.getColor(this, R.color.disableColorText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the offline state in three places, in this order: SharedPrefs, the switch, and the
     * in-memory logged-in user. The pref is written first so that offlineSwitchListener, fired by
     * setChecked, already reads the new value. Going offline also clears the attachments cached
     * per order. If settingsChanged is set, it sends the local "first_time_itself_went_offline"
     * broadcast and clears the flag, so the broadcast goes out once per change.
     */
    public void turnOnToggle(boolean value) {
        try {
            SharedPrefs.getInstance(this).setOfflineEnabled(value);
            offlineOnlineToggle.setChecked(value);
            final UserData user = XMLParser.getInstance(this)
                    .getCurrentLoggedInUser();
            user.isOffline = value;
            if (value) {
                if (settingsChanged) {
                    Intent intent = new Intent();
                    intent.setAction("first_time_itself_went_offline");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    settingsChanged = false;
                }
                XMLParser.getInstance(this).getAttachmentsByOrder().clear();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the rows are usable. Offline gives disabled; online with network gives
     * enabled; online without network gives disabled. For example, enable=false with no connection
     * calls disableAllFields.
     */
    public void initListeners(boolean enable) {
        try {
            if (!enable) {
                if (!Utils.isNetworkAvailable(this)) {
                    disableAllFields();
                } else {
                    /*Enabling all */
                    enableAllFields();
                }
            } else {
                disableAllFields();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the companies cached in RequestProperties when there are any. Otherwise it sends the
     * "Company" request, and onSuccess caches the list and opens the picker.
     */
    private void showCompanyList() {
        if (RequestProperties.getInstance(SettingsActivity.this)
                .getCompanies().size() > 0) {
            launchCompanyIntent();
        } else {
            showProgress();
            (new NetworkAdapter(SettingsActivity.this)).apiRequest(
                    getCompanies(), this);
            Utils.trackLogThread("companies request");
        }
    }

    /**
     * The picker's RESULT_OK returns the chosen company under "extraCompany".
     */
    private void launchCompanyIntent() {
        Intent intent = new Intent(SettingsActivity.this,
                CompanyListActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("default_company", (mCompanyCode == null) ? ""
                : mCompanyCode);
        intent.putExtras(bundle);
        // This request is handled in onActivityResult, where the chosen company is applied.
        startActivityForResult(intent, REQUEST_CODE_CHANGE_COMPANY);
    }

    /**
     * Shows the stored work centers as a comma-separated list of their "wc_id" values. An empty
     * array leaves the row hidden, and unparsable JSON is printed and ignored.
     */
    private void setWorkcenterData() {
        try {
            JSONArray selectedWorkcenters = new JSONArray(
                    SharedPrefs.getInstance(this).getWorkcenters());
            StringBuilder workcenterData = new StringBuilder();
            if (selectedWorkcenters.length() > 0) {
                for (int i = 0; i < selectedWorkcenters.length(); i++) {
                    workcenterData.append(selectedWorkcenters.getJSONObject(i)
                            .getString("wc_id"));
                    workcenterData.append(", ");
                }
                // Trimming removes the trailing space, so the last character is the final comma.
                // For example, "W1, W2, " becomes "W1, W2," and the substring gives "W1, W2".
                String tempString = workcenterData.toString().trim();
                mWorkcentersText.setText(tempString.substring(0,
                        tempString.length() - 1));
                mWorkcentersText.setVisibility(View.VISIBLE);
                /* Title no longer centred once the data line is shown */
                RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) mWorkCentersTitle.getLayoutParams();
                titleParam.removeRule(RelativeLayout.CENTER_VERTICAL);
                mWorkCentersTitle.setLayoutParams(titleParam);
                Utils.trackLogThread("Departments data: " + selectedWorkcenters.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the work-center row, but lists "wh_id" values. For example, ids A and B show as
     * "A, B". An empty array leaves the row hidden.
     */
    private void setWarehouseData() {
        try {
            JSONArray selectedWarehouse = new JSONArray(
                    SharedPrefs.getInstance(this).getWarehouses());
            StringBuilder warehouseData = new StringBuilder();
            if (selectedWarehouse.length() > 0) {
                for (int i = 0; i < selectedWarehouse.length(); i++) {
                    warehouseData.append(selectedWarehouse.getJSONObject(i)
                            .getString("wh_id"));
                    warehouseData.append(", ");
                }
                String tempString = warehouseData.toString().trim();
                mWarehouseText.setText(tempString.substring(0,
                        tempString.length() - 1));
                mWarehouseText.setVisibility(View.VISIBLE);
                /* Title no longer centred once the data line is shown */
                RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) mWarehouseTitle.getLayoutParams();
                titleParam.removeRule(RelativeLayout.CENTER_VERTICAL);
                mWarehouseTitle.setLayoutParams(titleParam);
                Utils.trackLogThread("Warehouse data: " + selectedWarehouse.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists each origin's "key_or_desc" for display. The routing checks below use "key_or_id"
     * instead.
     */
    private void setOriginsData() {
        try {
            JSONArray selectedOrigins = new JSONArray(
                    SharedPrefs.getInstance(this).getOrigins());
            StringBuilder originData = new StringBuilder();
            if (selectedOrigins.length() > 0) {
                for (int i = 0; i < selectedOrigins.length(); i++) {
                    originData.append(selectedOrigins.getJSONObject(i)
                            .getString("key_or_desc"));
                    originData.append(", ");
                }
                String tempString = originData.toString().trim();
                mOriginsText.setText(tempString.substring(0,
                        tempString.length() - 1));
                mOriginsText.setVisibility(View.VISIBLE);
                /* Title no longer centred once the data line is shown */
                RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) mOriginsTitle.getLayoutParams();
                titleParam.removeRule(RelativeLayout.CENTER_VERTICAL);
                mOriginsTitle.setLayoutParams(titleParam);
                Utils.trackLogThread("Origins data: " + selectedOrigins.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isSiteImpl() {
        return SharedPrefs.getInstance(this).isSiteImpl();
    }

    /**
     * Returns true as soon as any stored origin has key_or_id "rou.ti" (case ignored), whatever
     * else is selected. Callers add !isOtherSelected() when they need routing alone. A parse
     * failure returns false.
     */
    private boolean isOnlyRoutingSelected() {
        boolean retValue = false;
        try {

            JSONArray originsJsonArray = new JSONArray(
                    SharedPrefs.getInstance(this).getOrigins());
            for (int i = 0; i < originsJsonArray.length(); i++) {
                JSONObject originJsonObject = originsJsonArray
                        .getJSONObject(i);
                String id = originJsonObject.getString("key_or_id");
                if (id.equalsIgnoreCase("rou.ti")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Same test as isOnlyRoutingSelected: true when any origin's key_or_id is "rou.ti" (case
     * ignored), false for an empty list or unparsable JSON.
     */
    private boolean isRoutingSelected() {

        boolean retValue = false;
        try {

            JSONArray originsJsonArray = new JSONArray(
                    SharedPrefs.getInstance(this).getOrigins());
            for (int i = 0; i < originsJsonArray.length(); i++) {
                JSONObject originJsonObject = originsJsonArray
                        .getJSONObject(i);
                String id = originJsonObject.getString("key_or_id");
                if (id.equalsIgnoreCase("rou.ti")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;

    }

    /**
     * True when any origin's key_or_id is not "rou.ti". For example, [rou.ti] gives false,
     * [rou.ti, X] gives true, and [] gives false.
     */
    private boolean isOtherSelected() {
        boolean retValue = false;
        try {

            JSONArray originsJsonArray = new JSONArray(
                    SharedPrefs.getInstance(this).getOrigins());
            for (int i = 0; i < originsJsonArray.length(); i++) {
                JSONObject originJsonObject = originsJsonArray
                        .getJSONObject(i);
                String id = originJsonObject.getString("key_or_id");
                if (!id.equalsIgnoreCase("rou.ti")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Shows the unsynced-data alert. "pos" (sync) and "neg" (discard) both go online, report
     * "sync_proceed" or "discard_proceed", and close Settings so the caller can act. "neu" puts
     * the switch and rows back to the in-memory user's offline state.
     */
    private void showUnSyncAlertAndNavigateToMainScreen() {
        try {
            showUnsyncedAlert(new SyncListener() {
                @Override
                public void onSync(String tag) {
                    try {
                        switch (tag) {
                            case "pos" :
                                Utils.trackLogThread("Clicked sync and proceed");
                                turnOnToggle(false);
                                initListeners(false);
                                Intent i = new Intent();
                                i.putExtra("settings_action", "sync_proceed");
                                setResult(Activity.RESULT_OK, i);
                                SettingsActivity.this.finish();
                                break;
                            case "neg" :
                                Utils.trackLogThread("Clicked discard and proceed");
                                turnOnToggle(false);
                                initListeners(false);
                                Intent j = new Intent();
                                j.putExtra("settings_action", "discard_proceed");
                                setResult(Activity.RESULT_OK, j);
                                SettingsActivity.this.finish();
                                break;
                            case "neu" :
                                Utils.trackLogThread("Clicked dismiss");
                                UserData user = XMLParser.getInstance(SettingsActivity.this)
                                        .getCurrentLoggedInUser();
                                turnOnToggle(user.isOffline);
                                initListeners(user.isOffline);
                                break;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Routes taps on the rows. Each selection row first stops on unsynced data, then on a missing
     * access token, and only then opens its picker or fetches its list. The early returns skip the
     * timer restart at the end.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.cameraLayout:
                    selectImageQuality();
                    break;
                case R.id.companyLayout:
                    if (isUnSyncExists()) {
                        showUnSyncAlertAndNavigateToMainScreen();
                        return;
                    } else {
                        if (TextUtils.isEmpty(LoginSession.getInstance().getAccessToken())) {
                            // Without an access token, close Settings and let the main screen open the browser
                            whenNoTokenCloseSettingsAndCallBrowserInMainScreen();
                            return;
                        } else {
                            showCompanyList();
                        }
                    }
                    break;
                case R.id.siteLayout:
                    if (isUnSyncExists()) {
                        showUnSyncAlertAndNavigateToMainScreen();
                        return;
                    } else {
                        if (TextUtils.isEmpty(LoginSession.getInstance().getAccessToken())) {
                            // Without an access token, close Settings and let the main screen open the browser
                            whenNoTokenCloseSettingsAndCallBrowserInMainScreen();
                            return;
                        } else {
                            // Whether or not a site is already selected, the same steps follow: a
                            // cached site list opens the picker, and an empty one sends
                            // sites_request, whose success opens it.
                            if (isSiteImpl()) {
                                if (!isSiteSelected()) {
                                    if (XMLParser.getInstance(this).getSites().isEmpty()) {
                                        showProgress();
                                        (new NetworkAdapter(this)).apiRequest(
                                                getSitesRequest(),
                                                this);
                                    } else {
                                        openSites();
                                    }
                                } else {
                                    if (XMLParser.getInstance(this).getSites().isEmpty()) {
                                        showProgress();
                                        (new NetworkAdapter(this)).apiRequest(
                                                getSitesRequest(),
                                                this);
                                        return;
                                    } else {
                                        openSites();
                                    }
                                }
                            } else {
                                Toast.makeText(SettingsActivity.this,
                                        R.string.sites_not_impl, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                case R.id.originsLayout:
                    if (isUnSyncExists()) {
                        showUnSyncAlertAndNavigateToMainScreen();
                        return;
                    } else {
                        if (TextUtils.isEmpty(LoginSession.getInstance().getAccessToken())) {
                            // Without an access token, close Settings and let the main screen open the browser
                            whenNoTokenCloseSettingsAndCallBrowserInMainScreen();
                            return;
                        } else {
                            // With a selected site and no cached origins, two requests go out:
                            // warehouses scoped to that site, and the origins request. The origins
                            // reply then leaves warehouses and work centers alone.
                            if (!isSiteSelected()) {
                                if (XMLParser.getInstance(this).getOrigins()
                                        .isEmpty()) {
                                    showProgress();
                                    (new NetworkAdapter(SettingsActivity.this)).apiRequest(
                                            getOriginsRequest(), this);
                                } else {
                                    openOrigins();
                                }
                            } else {
                                if (XMLParser.getInstance(this).getOrigins()
                                        .isEmpty()) {
                                    showProgress();
                                    SettingsInfo settingsInfo = new SettingsInfo();
                                    Site site = Utils.getSelectedSite(SettingsActivity.this);
                                    settingsInfo.site.siteId = site.siteId;
                                    (new NetworkAdapter(SettingsActivity.this)).apiRequest(
                                            getWarehouses(settingsInfo), this);
                                    (new NetworkAdapter(SettingsActivity.this)).apiRequest(
                                            getOriginsRequest(), this);
                                } else {
                                    openOrigins();
                                }
                            }
                        }
                    }
                    break;
                case R.id.warehousesLayout:
                    if (isUnSyncExists()) {
                        showUnSyncAlertAndNavigateToMainScreen();
                        return;
                    } else {
                        if (TextUtils.isEmpty(LoginSession.getInstance().getAccessToken())) {
                            // Without an access token, close Settings and let the main screen open the browser
                            whenNoTokenCloseSettingsAndCallBrowserInMainScreen();
                            return;
                        } else {

                            // Routing alone blocks the warehouse picker. For example, origins
                            // [rou.ti] show the select_routing toast, while [] passes on because
                            // isOnlyRoutingSelected is false.
                            if (isOnlyRoutingSelected() && !isOtherSelected()) {
                                Toast.makeText(SettingsActivity.this,
                                        R.string.select_routing, Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                // Without site implementation, warehouses are fetched unscoped
                                // (null). With it, a site must be chosen first, and the request
                                // carries that site's id.
                                if (!isSiteImpl()) {
                                    if (XMLParser.getInstance(this).getWarehouses()
                                            .isEmpty()) {
                                        showProgress();
                                        (new NetworkAdapter(SettingsActivity.this)).apiRequest(
                                                getWarehouses(null), this);
                                    } else {
                                        openWarehouses();
                                    }
                                } else {

                                    if (!isSiteSelected()) {
                                        Toast.makeText(SettingsActivity.this,
                                                getString(R.string.selectSite),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        if (XMLParser.getInstance(this).getWarehouses()
                                                .isEmpty()) {

                                            showProgress();
                                            SettingsInfo settingsInfo = new SettingsInfo();
                                            Site site = Utils.getSelectedSite(this);
                                            settingsInfo.site.siteId = site.siteId;
                                            (new NetworkAdapter(SettingsActivity.this)).apiRequest(
                                                    getWarehouses(settingsInfo), this);

                                        } else {
                                            openWarehouses();
                                        }

                                    }
                                }
                            }
                        }
                    }
                    break;
                case R.id.workcentersLayout:
                    if (isUnSyncExists()) {
                        showUnSyncAlertAndNavigateToMainScreen();
                        return;
                    } else {
                        if (TextUtils.isEmpty(LoginSession.getInstance().getAccessToken())) {
                            // Without an access token, close Settings and let the main screen open the browser
                            whenNoTokenCloseSettingsAndCallBrowserInMainScreen();
                            return;
                        } else {
                            // Work centers need routing among the origins. After that, the same
                            // site rules as warehouses decide between an unscoped request, a
                            // site-scoped request, or the selectSite toast.
                            if (isRoutingSelected()) {
                                if (!isSiteImpl()) {
                                    if (XMLParser.getInstance(this)
                                            .getWorkCenters().isEmpty()) {
                                        showProgress();
                                        (new NetworkAdapter(SettingsActivity.this)).apiRequest(
                                                getWorkcenter(null), this);
                                    } else {
                                        openWorkCenters();
                                    }
                                } else {
                                    if (!isSiteSelected()) {
                                        Toast.makeText(SettingsActivity.this,
                                                getString(R.string.selectSite),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        if (XMLParser.getInstance(this)
                                                .getWorkCenters().isEmpty()) {
                                            showProgress();
                                            SettingsInfo settingsInfo = new SettingsInfo();

                                            Site site = Utils.getSelectedSite(this);
                                            settingsInfo.site.siteId = site.siteId;
                                            (new NetworkAdapter(SettingsActivity.this)).apiRequest(
                                                    getWorkcenter(settingsInfo), this);
                                        } else {
                                            openWorkCenters();
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(this,
                                        getString(R.string.select_no_routing),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case R.id.periodLayout:
                    if (isUnSyncExists()) {
                        showUnSyncAlertAndNavigateToMainScreen();
                        return;
                    } else {
                        selectPeriod();
                    }
                    break;
                case R.id.passCodeLayout:
                    openPasscodeSettings();
                    break;
                case R.id.settings_textview_about:
                    Intent i = new Intent(SettingsActivity.this,
                            AboutActivity.class);
                    startActivity(i);
                    break;
            }
            // Reached only when no branch returned early.
            onTouchRestartTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves GET_FRESH_DATA on LoginSession, reports "settings_company_changed" and closes
     * Settings, so the calling screen handles the missing token.
     */
    private void whenNoTokenCloseSettingsAndCallBrowserInMainScreen() {
        Message msg = Message.obtain();
        // GET_FRESH_DATA is read only by the screen that handles the message left on LoginSession.
        msg.what = LoginSession.GET_FRESH_DATA;
        LoginSession.getInstance().setMessageForEventHandling(msg);
        final Intent browserActionIntent = new Intent();
        browserActionIntent.putExtra("settings_action", "settings_company_changed");
        setResult(Activity.RESULT_OK, browserActionIntent);
        SettingsActivity.this.finish();
    }

    /**
     * Builds the PIN settings dialog from the current user's passcode configuration. Failures are
     * only printed.
     */
    private void openPasscodeSettings() {
        try {
            PinSettingsDialog.setUpFragment(new PinSettingsDialog(),
                    PasscodeHelper.getSettingsConfiguration(XMLParser.getInstance(this).getCurrentLoggedInUser()))
                    .show(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A site counts as selected when its siteId is non-empty.
     */
    private boolean isSiteSelected() {
        Site site = Utils.getSelectedSite(this);
        return (!TextUtils.isEmpty(site.siteId));
    }

    /**
     * Opens the site picker, or shows a toast when the company has no site implementation. The
     * "settings_site_changed" result is set as soon as the picker starts. A RESULT_OK from the
     * picker later replaces it in onActivityResult.
     */
    private void openSites() {
        try {
            if (!isSiteImpl()) {
                Toast.makeText(SettingsActivity.this,
                        R.string.sites_not_impl, Toast.LENGTH_LONG).show();
            } else {
                Intent sitesIntent = new Intent(this,
                        SettingsSetupActivity.class);
                sitesIntent.putExtra("coming_from", "site");
                sitesIntent.putExtra("include_sites", true);
                sitesIntent.putExtra("other_selected", isOtherSelected());

                sitesIntent.putExtra("routing_selected", isRoutingSelected());

                startActivityForResult(sitesIntent,
                        REQUEST_CODE_SETTINGS_SETUP);
                Intent i = new Intent();
                i.putExtra("settings_action", "settings_site_changed");
                setResult(Activity.RESULT_OK, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the warehouse picker with the current site and origin flags. The result is set before
     * the picker answers.
     */
    private void openWarehouses() {
        try {
            Intent originIntent = new Intent(this, SettingsSetupActivity.class);
            originIntent.putExtra("coming_from", "warehouses");
            originIntent.putExtra("include_sites", isSiteImpl());
            originIntent.putExtra("routing_selected", isRoutingSelected());
            // if no origin is selected at all, treat others as selected
            if (!isOnlyRoutingSelected() && !isOtherSelected()) {
                originIntent.putExtra("other_selected", true);
            } else {
                originIntent.putExtra("other_selected", isOtherSelected());
            }
            startActivityForResult(originIntent,
                    REQUEST_CODE_SETTINGS_SETUP);
            Intent i = new Intent();
            i.putExtra("settings_action", "settings_wh_changed");
            setResult(Activity.RESULT_OK, i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * routing_selected is passed as true because this picker is reached only after the routing
     * check in onClick, or from a workcenter_request that passed that check.
     */
    private void openWorkCenters() {
        try {
            Intent workCentersIntent = new Intent(this,
                    SettingsSetupActivity.class);
            workCentersIntent.putExtra("coming_from",
                    "workcenters");
            workCentersIntent.putExtra("routing_selected", true);
            workCentersIntent.putExtra("include_sites", isSiteImpl());
            workCentersIntent.putExtra("other_selected", isOtherSelected());

            startActivityForResult(workCentersIntent,
                    REQUEST_CODE_SETTINGS_SETUP);
            Intent i = new Intent();
            i.putExtra("settings_action", "settings_wc_changed");
            setResult(Activity.RESULT_OK, i);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the origin picker with the current site and origin flags, and reports
     * "settings_origins_changed" right away.
     */
    private void openOrigins() {

        try {
            Intent originIntent = new Intent(SettingsActivity.this,
                    SettingsSetupActivity.class);
            originIntent.putExtra("include_sites", isSiteImpl());
            originIntent.putExtra("coming_from", "origins");
            originIntent.putExtra("other_selected", isOtherSelected());

            originIntent.putExtra("routing_selected", isRoutingSelected());
            startActivityForResult(originIntent,
                    REQUEST_CODE_SETTINGS_SETUP);

            Intent i = new Intent();
            i.putExtra("settings_action", "settings_origins_changed");
            setResult(Activity.RESULT_OK, i);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a single-choice list preselected from prefs. Tapping an item saves it at once, updates
     * the label and closes the dialog. It also writes the index as a string ("0", "1" or "2") to
     * the user's database row. Cancel saves nothing.
     */
    @SuppressWarnings("deprecation")
    private void selectImageQuality() {
        String[] ways = {getString(R.string.low), getString(R.string.medium),
                getString(R.string.high)};

        mSelectedQualityPosition = SharedPrefs.getInstance(this)
                .getQualityPosition();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cameraImageQuality);
        builder.setSingleChoiceItems(ways, SharedPrefs.getInstance(this)
                .getQualityPosition(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedQualityPosition = ((AlertDialog) dialog).getListView()
                        .getCheckedItemPosition();
                SharedPrefs.getInstance(SettingsActivity.this).setQualityPosition(
                        mSelectedQualityPosition);
                if (mSelectedQualityPosition == 0) {
                    mCqText.setText(getString(R.string.low));
                } else if (mSelectedQualityPosition == 1) {
                    mCqText.setText(getString(R.string.medium));
                } else if (mSelectedQualityPosition == 2) {
                    mCqText.setText(getString(R.string.high));
                }
                dialog.dismiss();
                QIDBOperations qiDbOperations = QIDBOperations
                        .getInstance(getApplicationContext());
                UserData user = XMLParser.getInstance(SettingsActivity.this).getCurrentLoggedInUser();
                // The user's id is replaced with the one in prefs, so the database update targets
                // the currently logged-in user.
                user.userId = SharedPrefs.getInstance(SettingsActivity.this)
                        .getCurrentLoggedInUserId();
                user.cameraQualityChoice = SharedPrefs.getInstance(
                        SettingsActivity.this).getQualityPosition()
                        + "";
                qiDbOperations.updateUserCameraQualityChoice(user);
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    /**
     * Home closes the screen. Returning true for every item means other menu items are consumed
     * with no action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Saves the chosen period index, updates the label and reports "settings_period_changed". It
     * then calls setRequestPeriod(null) and marks settingsChanged. Cancel leaves everything
     * unchanged.
     */
    @SuppressWarnings("deprecation")
    private void selectPeriod() {

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(getString(R.string.displayPeriod));
        builder.setSingleChoiceItems(periodOptions,
                SharedPrefs.getInstance(this).getDisplayPeriodValue(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int selectedValue) {

                        SharedPrefs.getInstance(SettingsActivity.this).setDisplayPeriodValue(selectedValue);
                        mPeriod.setText(periodOptions[selectedValue]);
                        dialog.dismiss();
                        Intent i = new Intent();
                        i.putExtra("settings_action", "settings_period_changed");


                        setResult(Activity.RESULT_OK, i);

                        setRequestPeriod(null);
                        settingsChanged = true;
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * First resets all four rows to hidden data with a centered title, then lets each set*Data
     * method reveal the rows that have data. Without the reset, a row whose data was cleared would
     * keep its old text and layout. INVISIBLE keeps the row's height.
     */
    private void loadSettingsData() {
        try {

            mSiteText.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) mSiteTitle
                    .getLayoutParams();
            titleParam.addRule(RelativeLayout.CENTER_VERTICAL);
            mSiteTitle.setLayoutParams(titleParam);
            mOriginsText.setVisibility(View.INVISIBLE);
            titleParam = (RelativeLayout.LayoutParams) mOriginsTitle
                    .getLayoutParams();
            titleParam.addRule(RelativeLayout.CENTER_VERTICAL);
            mOriginsTitle.setLayoutParams(titleParam);
            mWarehouseText.setVisibility(View.INVISIBLE);
            titleParam = (RelativeLayout.LayoutParams) mWarehouseTitle
                    .getLayoutParams();
            titleParam.addRule(RelativeLayout.CENTER_VERTICAL);
            mWarehouseTitle.setLayoutParams(titleParam);
            mWorkcentersText.setVisibility(View.INVISIBLE);
            titleParam = (RelativeLayout.LayoutParams) mWorkCentersTitle
                    .getLayoutParams();
            titleParam.addRule(RelativeLayout.CENTER_VERTICAL);
            mWorkCentersTitle.setLayoutParams(titleParam);
            setSiteData();
            setOriginsData();
            setWarehouseData();
            setWorkcenterData();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Picker results: a setup RESULT_OK reloads the rows and passes the picker's data on as this
     * screen's result. A company RESULT_OK stores the company, clears every selection, and fetches
     * initial_request for the new company. Other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_SETTINGS_SETUP:
                if (resultCode == Activity.RESULT_OK) {
                    loadSettingsData();
                    setResult(RESULT_OK, data);
                    settingsChanged = true;
                }
                break;
            case REQUEST_CODE_CHANGE_COMPANY:
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK for this request must carry extras containing "extraCompany". A
                    // null Company is ignored.
                    Bundle bundle = data.getExtras();
                    company = bundle.getParcelable("extraCompany");
                    if (company != null) {
                        // The label changes only when both id and description are non-null;
                        // otherwise the old text stays until the initial_request reply arrives.
                        mCompanyCode = Utils.getCompany(company.companyID);

                        if (company.companyID != null && company.companyDesc != null) {
                            mCompany.setText(String.format("%s%s%s", mCompanyCode, "  -  ", company.companyDesc));
                        }
                        SharedPrefs sharedPrefs = SharedPrefs.getInstance(this);
                        sharedPrefs.setCompanyCode(company.companyID);
                        sharedPrefs.setCompanyDesc(company.companyDesc);
                        sharedPrefs.setIsSiteImpl(company.isSiteImpl);
                        // Selections belong to the old company, so they are wiped in prefs and the
                        // database before the new company's data is requested.
                        clearSettingsData();
                        setRequestPeriod(null);
                        showProgress();
                        //request API
                        (new NetworkAdapter(SettingsActivity.this)).apiRequest(getInitialRequest(), this);
                    }
                }
                break;
        }
    }

    /**
     * Sets the site row's visibility from the site-implementation flag, then shows the site id
     * only when one is selected.
     */
    private void setSiteData() {
        setSiteLayoutVisibility();
        Site site = Utils.getSelectedSite(this);
        String selectedSite = site.siteId;
        if (!TextUtils.isEmpty(selectedSite)) {

            mSiteText.setText(selectedSite);
            mSiteText.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) mSiteTitle
                    .getLayoutParams();
            titleParam.removeRule(RelativeLayout.CENTER_VERTICAL);
            mSiteTitle.setLayoutParams(titleParam);
        }

    }

    /**
     * Handles only the storage-permission request; other codes go to the superclass. Granting
     * turns debug on and shows the log layout. Denying turns it off. setChecked on the debug
     * switch runs onCheckedChanged whenever the state changes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSION_STORAGE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result is read, because a
        // single permission is requested.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SharedPrefs.getInstance(this).setConfirmed(true);
            showLogLayout(new OnDebugStoppedListener() {
                @Override
                public void onDebugStopped() {
                    mDebugSwitch.setChecked(false);
                }
            });
            SharedPrefs.getInstance(this).setDebugEnabled(true);
            mDebugSwitch.setChecked(true);
        } else {
            SharedPrefs.getInstance(this).setDebugEnabled(false);
            mDebugSwitch.setChecked(false);
            dismissLogLayout();
        }
        Utils.trackLogThread("Exit onRequestPermissionResult");
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE only when it is not yet granted. When it is already granted,
     * nothing further happens here.
     */
    private void checkStoragePermission() {

        Utils.trackLogThread("Enter checkStoragePermission");

        if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The result arrives in onRequestPermissionsResult, which handles this request itself.
            ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_STORAGE);
        }

        Utils.trackLogThread("Exit checkStoragePermission");
    }

    /**
     * Debug switch handler. Turning it on asks for confirmation: "pos" enables debug logging,
     * "neg" resets both flags and unchecks the switch, and "neu" leaves the switch on with the
     * pref unchanged. Turning it off disables logging, hides the log layout and sends the log by
     * e-mail.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        Utils.trackLogThread("Offline Listener " + b);
        onTouchRestartTimer();
        if (b) {
            Utils.showAlert(SettingsActivity.this, getString(R.string.confirmation), getString(R.string.debug_mode_message), getString(R.string.confirm), getString(R.string.cancel), "", new AlertDialogClickListener() {
                @Override
                public void onDialogButtonClick(String tag) {
                    switch (tag) {
                        case "pos" :
                            SharedPrefs.getInstance(SettingsActivity.this).setDebugEnabled(true);
                            showLogLayout(new OnDebugStoppedListener() {
                                @Override
                                public void onDebugStopped() {
                                    mDebugSwitch.setChecked(false);
                                }
                            });
                            break;
                        case "neg" :
                            SharedPrefs.getInstance(SettingsActivity.this).setDebugEnabled(false);
                            SharedPrefs.getInstance(SettingsActivity.this).setConfirmed(false);
                            // Unchecking runs the listener again, which sends the log once.
                            mDebugSwitch.setChecked(false);
                            dismissLogLayout();
                            break;
                        case "neu" :
                            break;
                    }
                }
            });
        } else {
            SharedPrefs.getInstance(this).setDebugEnabled(false);
            dismissLogLayout();
            /* Send e-mail on disabling toggle*/
            sendEmail();
        }
    }

    /**
     * Puts every row back to a centered title with hidden data. It then stores an empty site
     * object and empty origin, warehouse and work-center arrays, deletes the current user's
     * earlier records, and saves empty selections to the database. Database or JSON failures are
     * only printed.
     */
    private void clearSettingsData() {
        RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) mSiteTitle
                .getLayoutParams();
        titleParam.addRule(RelativeLayout.CENTER_VERTICAL);
        mSiteTitle.setLayoutParams(titleParam);
        titleParam = (RelativeLayout.LayoutParams) mOriginsTitle
                .getLayoutParams();
        titleParam.addRule(RelativeLayout.CENTER_VERTICAL);
        mOriginsTitle.setLayoutParams(titleParam);
        titleParam = (RelativeLayout.LayoutParams) mWarehouseTitle
                .getLayoutParams();
        titleParam.addRule(RelativeLayout.CENTER_VERTICAL);
        mWarehouseTitle.setLayoutParams(titleParam);
        titleParam = (RelativeLayout.LayoutParams) mWorkCentersTitle
                .getLayoutParams();
        titleParam.addRule(RelativeLayout.CENTER_VERTICAL);

        mSiteText.setVisibility(View.INVISIBLE);
        mOriginsText.setVisibility(View.INVISIBLE);
        mWarehouseText.setVisibility(View.INVISIBLE);
        mWorkcentersText.setVisibility(View.INVISIBLE);

        try {
            JSONObject siteJsonObject = new JSONObject();
            siteJsonObject.put("site_id", "");
            siteJsonObject.put("site_desc", "");
            siteJsonObject.put("site_is_selected", false);
            SharedPrefs.getInstance(this).saveSite(siteJsonObject.toString());
            SharedPrefs.getInstance(this).saveWorkcenters(new JSONArray());
            SharedPrefs.getInstance(this).saveWarehouses(new JSONArray());
            SharedPrefs.getInstance(this).saveOrigins(new JSONArray());
            QIDBOperations dbOperations = QIDBOperations.getInstance(this);
            dbOperations.deletePreviousRecords(SharedPrefs.getInstance(this).getCurrentLoggedInUserId());
            dbOperations.saveSelectedSite(new Site());
            dbOperations.saveSelectedOrigins(new ArrayList<>());
            dbOperations.saveSelectedWarehouses(new ArrayList<>());
            dbOperations.saveSelectedWorkCenters(new ArrayList<>());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a reply by its requestType and parses it into XMLParser's lists. Most cases then
     * open the matching picker. Empty warehouse or work-center lists show a toast and return after
     * hiding progress themselves. Every other path, including an unknown type, ends at the
     * dismissProgress call below.
     */
    @Override
    public void onSuccess(BDERequest request, BDEResponse response) {

        XMLParser xmlParser = XMLParser.getInstance(this);
        switch (request.requestType) {
            case "sites_request":
                xmlParser.parseSites(response);
                xmlParser.parseOrigins(response);
                openSites();
                break;
            case "Company":
                ArrayList<Company> companyList = XMLParser.getInstance(this)
                        .getCompaniesList(response.response);
                dismissProgress();
                RequestProperties.getInstance(this).setCompanies(
                        companyList);
                if (companyList.isEmpty()) {
                    Toast.makeText(SettingsActivity.this,
                            getString(R.string.noDataAvailable),
                            Toast.LENGTH_SHORT).show();
                } else {
                    launchCompanyIntent();
                }
                Utils.trackLogThread("companies list response" + companyList.size());
                break;
            case "workcenter_request":
                xmlParser.parseOrigins(response);
                xmlParser.parseWarehouses(response);
                xmlParser.parseWorkcenters(response);
                if (xmlParser.getWorkCenters().isEmpty()) {
                    Toast.makeText(this, R.string.no_workcenters,
                            Toast.LENGTH_SHORT).show();
                    dismissProgress();
                    return;
                } else {
                    openWorkCenters();
                }
                break;
            case "origins_request":
                xmlParser.parseSites(response);
                xmlParser.parseOrigins(response);
                // With a site, its own warehouses come from the request sent beside this one, and
                // this unscoped answer would replace them.
                if (!isSiteSelected()) {
                    xmlParser.parseWarehouses(response);
                    xmlParser.parseWorkcenters(response);
                }
                openOrigins();
                break;
            case "initial_request": {
                settingsChanged = true;
                Company companyData = xmlParser
                        .getCompany(response);
                company = companyData;
                if (companyData.companyID != null) {

                    String companyCode = companyData.companyID;
                    if (!TextUtils.isEmpty(companyCode)) {
                        // Ids shorter than four characters that do not start with "0" are padded
                        // to four. For example, "7" becomes "0007", "42" becomes "0042" and "123"
                        // becomes "0123", while "0" and "12345" stay as they are.
                        if (companyCode.length() < 4 && !companyCode.startsWith("0")) /*Pad with leading '0's*/ {

                            switch (companyCode.length()) {
                                case 1:
                                    companyCode = "000" + companyData.companyID;
                                    break;
                                case 2:
                                    companyCode = "00" + companyData.companyID;
                                    break;
                                default:
                                    companyCode = "0" + companyData.companyID;

                                    break;
                            }

                        } else {
                            companyCode = companyData.companyID;
                        }
                    }

                    {
                        SharedPrefs sharedPrefs = SharedPrefs.getInstance(this);
                        // Prefs keep the raw id; only the label and mCompanyCode use the padded
                        // form.
                        sharedPrefs.setCompanyCode(companyData.companyID);
                        sharedPrefs.setCompanyDesc(companyData.companyDesc);
                        sharedPrefs.setIsSiteImpl(companyData.isSiteImpl);
                        mCompanyCode = companyCode;
                        if (companyCode != null && companyData.companyDesc != null) {
                            mCompany.setText(String.format("%s%s%s", companyCode,
                                    "  -  ", companyData.companyDesc));
                        } else {
                            mCompany.setText("");
                        }
                    }

                }
                // The lists are emptied before this company's reply is parsed into them.
                xmlParser.getOrigins().clear();
                xmlParser.getWarehouses().clear();
                xmlParser.getWorkCenters().clear();
                xmlParser.getSites().clear();
                xmlParser.parseSites(response);
                xmlParser.parseOrigins(response);
                xmlParser.parseWarehouses(response);
                xmlParser.parseWorkcenters(response);
                setSiteLayoutVisibility();
                QIDBOperations dbOperations = QIDBOperations
                        .getInstance(this);

                SharedPrefs sharedPrefs = SharedPrefs.getInstance(this);
                // Copies the stored company into the in-memory user and writes it to the database
                // with updateUserCompany.
                UserData user = XMLParser.getInstance(this).getCurrentLoggedInUser();
                user.userCompId = sharedPrefs.getCompanyCode();
                user.userCompDesc = sharedPrefs.getCompanyDesc();
                user.isSiteImpl = sharedPrefs.isSiteImpl();
                user.userId = sharedPrefs.getCurrentLoggedInUserId();
                dbOperations.updateUserCompany(user);

                SharedPrefs.getInstance(this).setSettingsConfigured(true);
                Intent i = new Intent();
                i.putExtra("settings_action", "settings_company_changed");
                setResult(Activity.RESULT_OK, i);
                break;
            }
            case "warehouse_request":
                xmlParser.parseOrigins(response);
                xmlParser.parseWarehouses(response);
                xmlParser.parseWorkcenters(response);
                if (xmlParser.getWarehouses().isEmpty()) {
                    Toast.makeText(this, R.string.no_warehouses,
                            Toast.LENGTH_SHORT).show();
                    dismissProgress();
                    return;
                } else {
                    openWarehouses();
                }
                break;
        }
        dismissProgress();
    }

    /**
     * GONE removes the site row and its space entirely when the company has no site
     * implementation.
     */
    private void setSiteLayoutVisibility() {
        if (!isSiteImpl()) {
            mRlSiteLayout.setVisibility(View.GONE);
        } else {
            mRlSiteLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only hides progress; the request is not retried here.
     */
    @Override
    public void onServerNotTrusted(BDERequest request, BDEResponse response,
                                   X509Certificate certificate) {
        dismissProgress();
    }

    @Override
    public void onCertAllow(BDERequest request, BDEResponse response,
                            X509Certificate certificate) {
        dismissProgress();
    }

    /**
     * Hides progress and offers the user the option to send the log.
     */
    @Override
    public void onNullResponse(BDERequest request, BDEResponse response) {
        dismissProgress();
        showSendLogAlert();
    }

    /**
     * Refreshes the access token and replays the same request through callBde, so its reply
     * reaches onSuccess as usual. If the refresh fails, nothing more happens and progress stays
     * hidden.
     */
    @Override
    public void onAuthorizationFailed(final BDERequest bdeRequest, BDEResponse response) {
        dismissProgress();
        refreshAccessToken(new OnTokenRefresh() {
            @Override
            public void onTokenReceived() {
                callBde(bdeRequest);
            }

            @Override
            public void onTokenReceiveFailed() {
            }
        });
    }

    @Override
    public void onErrorCallback(BDERequest request, BDEResponse response, String errorMsg) {
        dismissProgress();
        // Report a company change so the caller reloads its data when the initial request fails.
        if (request != null && "initial_request".equals(request.requestType)) {
            Intent i = new Intent();
            i.putExtra("settings_action", "settings_company_changed");
            setResult(Activity.RESULT_OK, i);
        }
    }

    /**
     * Shows progress and resends the request with this activity as the callback.
     */
    private void callBde(BDERequest request) {
        showProgress();
        (new NetworkAdapter(SettingsActivity.this)).apiRequest(request, this);
    }

    /**
     * Returns RESULT_OK with "is_long_click" false and no "settings_action" extra, then closes
     * Settings.
     */
    public void logOutUser() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("is_long_click", false);
        setResult(Activity.RESULT_OK, returnIntent);
        SettingsActivity.this.finish();
    }

    /**
     * Called when the managed configuration changes analytics. setChecked can run
     * analyticsSwitchListener. The switch stays locked while analytics is forced.
     */
    @Override
    public void switchAnalyticsToggle(boolean status) {
        analyticsToggle.setChecked(status);
        SharedPrefs sp = SharedPrefs.getInstance(this);
        analyticsToggle.setEnabled(!sp.isForceAnalyticsSet());

    }

    /**
     * Runs the update on the UI thread because it touches views. It re-applies the enable rules
     * using the current offline flag.
     */
    @Override
    public void onNetworkAvailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initListeners(SharedPrefs.getInstance(SettingsActivity.this).isOfflineEnabled());
            }
        });
    }

    /**
     * Losing the network changes nothing here; the rows keep their state until initListeners runs
     * again, as in onResume.
     */
    @Override
    public void onNetworkLost() {

    }
}
