/*
 * Lets the user pick a site, origins, warehouses and work centers on four pager pages, and writes
 * the choice to shared preferences and the offline database. onCreate fills settingsInfo from
 * stored selections when settings were configured before. It then builds the pager and opens the
 * page named by the intent's "coming_from" extra. Each page change sets the screen title from the
 * visible fragment. The done action runs saveSettingsData, which stores the site and origins, then
 * stores or clears warehouses and work centers depending on which origins were chosen, and
 * finishes with RESULT_OK.
 */
package com.branerix.ln.qualityinspections.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsSetupActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Working selection shared by the whole screen: loadSettingsData fills it from stored
     * settings, and saveSettingsData reads it back when the user taps done.
     */
    public SettingsInfo settingsInfo = new SettingsInfo();
    /**
     * Page order of the pager and tab strip. getPosition finds a page by searching this list for
     * the fragment type, and saveSettingsData copies only those parts of settingsInfo whose
     * fragment is in it.
     */
    public ArrayList<Fragment> pagerFragmentsList = new ArrayList<>();
    SettingsPagerAdapter settingsPagerAdapter = null;

    private Menu menu;
    private SettingsSetupPager viewPager;
    private TabLayout tabLayout;
    /**
     * Index of the page to show. initPager sets it from the intent, and addTabsInTablayout
     * overwrites it with the selected tab before rebuilding the tabs.
     */
    int currentPosition = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //tracking activity
        Utils.trackLogThread("SettingsActivity Created");
        setContentView(R.layout.activity_settings_setup);

        // getSupportActionBar returns null when the theme has no action bar; the catch then skips
        // the toolbar setup and the screen still loads.
        try {
            //init toolbar
            final ActionBar supportActionBar = getSupportActionBar();
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setTitle(getResources().getString(R.string.configure));
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        loadSettingsData();
        initPager();
    }


    /**
     * Only a previously configured device has stored choices; otherwise settingsInfo keeps the
     * defaults it was created with, and the first save starts from those.
     */
    private void loadSettingsData() {
        boolean isConfigured = SharedPrefs.getInstance(this).isSettingsConfigured();
        if (isConfigured) {

            settingsInfo.site = Utils.getSelectedSite(this);
            settingsInfo.origins = Utils.getSelectedOrigins(this);
            settingsInfo.warehouses = Utils.getSelectedWarehouses(this);
            settingsInfo.workCenters = Utils.getSelectedWorkCenters(this);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_setup, menu);
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilds the tab strip with one empty tab per fragment in pagerFragmentsList, while keeping
     * the user on the same tab where possible.
     */
    public void addTabsInTablayout() {
        // Read before removeAllTabs, because after it no tab is selected; when nothing is selected
        // this value is -1.
        currentPosition = tabLayout.getSelectedTabPosition();
        tabLayout.removeAllTabs();
        for (int i = 0; i < pagerFragmentsList.size(); i++) {
            tabLayout.addTab(tabLayout.newTab());
        }
        //reselect the previously selected tab
        TabLayout.Tab tab = tabLayout.getTabAt(currentPosition);
        // getTabAt returns null for -1 or for a position past the new tab count, so in those cases
        // no tab is reselected.
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    private void initPager() {

        try {

            // Any failure while wiring the pager is caught at the end of this method and only
            // printed, which leaves the screen without a working pager.
            viewPager = findViewById(R.id.pager);

            viewPager.addOnPageChangeListener(this);
            tabLayout = findViewById(R.id.tabIndicators);
            tabLayout.setupWithViewPager(viewPager);

            // The tab strip is shown only when the custom pager reports paging enabled at this
            // moment.
            if (viewPager.isPagingEnabled) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }

            SitesFragment siteFragment = new SitesFragment();
            OriginsFragment originsFragment = new OriginsFragment();
            WarehousesFragment warehousesFragment = new WarehousesFragment();
            WorkCentersFragment workCentersFragment = new WorkCentersFragment();


            // Insertion order fixes the page positions: site 0, origins 1, warehouses 2, work
            // centers 3.
            pagerFragmentsList.add(siteFragment);
            pagerFragmentsList.add(originsFragment);
            pagerFragmentsList.add(warehousesFragment);
            pagerFragmentsList.add(workCentersFragment);

            // The adapter is built from this list, so pages appear in its order.
            settingsPagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager(), pagerFragmentsList);

            if (getIntent() != null) {
                if (getIntent().hasExtra("coming_from")) {
                    String comingFrom = getIntent().getStringExtra("coming_from");
                    // The adapter is set only inside a matching case. An intent without
                    // "coming_from", or with a value other than these four, leaves the pager
                    // without pages. Each case moves to the page for its source; for example,
                    // "warehouses" gives position 2.
                    switch (comingFrom) {
                        case "site":
                            viewPager.setAdapter(settingsPagerAdapter);
                            currentPosition = getFragmentPosition("site");
                            viewPager.setCurrentItem(currentPosition);
                            // Called directly because setCurrentItem does not notify the listener
                            // when the target is already the current page, such as position 0 for
                            // "site"; without this call the title would not be set.
                            onPageSelected(viewPager.getCurrentItem());
                            break;
                        case "origins":
                            viewPager.setAdapter(settingsPagerAdapter);
                            currentPosition = getFragmentPosition("origins");
                            viewPager.setCurrentItem(currentPosition);
                            onPageSelected(viewPager.getCurrentItem());
                            break;
                        case "warehouses":
                            viewPager.setAdapter(settingsPagerAdapter);
                            currentPosition = getFragmentPosition("warehouses");
                            viewPager.setCurrentItem(currentPosition);
                            onPageSelected(viewPager.getCurrentItem());
                            break;
                        case "workcenters":
                            viewPager.setAdapter(settingsPagerAdapter);
                            currentPosition = getFragmentPosition("workcenters");
                            viewPager.setCurrentItem(currentPosition);
                            onPageSelected(viewPager.getCurrentItem());
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the same key on to getPosition; an unknown name returns 0, the first page.
     */
    private int getFragmentPosition(String comingFrom) {
        int position = 0;
        switch (comingFrom) {
            case "site":
                position = getPosition("site");
                break;
            case "origins":
                position = getPosition("origins");
                break;
            case "warehouses":
                position = getPosition("warehouses");
                break;
            case "workcenters":
                position = getPosition("workcenters");
                break;
        }

        return position;
    }

    /**
     * Scans pagerFragmentsList for the first fragment whose type matches the key and returns its
     * index, or 0 when no such fragment or key exists. For example, "workcenters" with the usual
     * four pages checks indices 0 to 3 and returns 3.
     */
    private int getPosition(String comingFrom) {
        int position = 0;
        switch (comingFrom) {
            case "site":
                for (int i = 0; i < pagerFragmentsList.size(); i++) {
                    if (pagerFragmentsList.get(i) instanceof SitesFragment) {
                        return i;
                    }
                }
                // no SitesFragment: continues with the origins lookup
            case "origins":
                // For "site" this loop runs only when no SitesFragment is in the list, so the
                // result is then the origins page or 0.
                for (int i = 0; i < pagerFragmentsList.size(); i++) {
                    if (pagerFragmentsList.get(i) instanceof OriginsFragment) {
                        position = i;
                        break;
                    }
                }
                break;
            case "warehouses":
                for (int i = 0; i < pagerFragmentsList.size(); i++) {
                    if (pagerFragmentsList.get(i) instanceof WarehousesFragment) {
                        position = i;
                        break;
                    }
                }
                break;
            case "workcenters":
                for (int i = 0; i < pagerFragmentsList.size(); i++) {
                    if (pagerFragmentsList.get(i) instanceof WorkCentersFragment) {
                        position = i;
                        break;
                    }
                }
                break;
        }
        return position;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            // saveSettingsData finishes the activity itself when it succeeds; if it throws, the
            // screen stays open.
            case R.id.action_done:
                //save settings
                saveSettingsData();
                break;
            // Leaves without saving and reports RESULT_CANCELED to the caller.
            case android.R.id.home:
                finish();
                setResult(Activity.RESULT_CANCELED);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes in a fixed order: the site to prefs, the origins to prefs, site and origins to the
     * offline database, then warehouses and work centers according to the origins chosen, and last
     * the configured flag and the OK result. Any exception stops the save at that step, keeps the
     * writes already made, and does not finish the activity.
     */
    private void saveSettingsData() {
        try {

            SharedPrefs prefs = SharedPrefs.getInstance(this);


            Iterator<Fragment> tabsITR = pagerFragmentsList.iterator();
            // A fresh SettingsInfo, so any part whose page is not in pagerFragmentsList is saved
            // with that object's default value instead of the working one.
            SettingsInfo settingsInfoSaved = new SettingsInfo();

            //collect the data of each tab
            while (tabsITR.hasNext()) {
                Fragment fragment = tabsITR.next();
                if (fragment instanceof SitesFragment) {
                    settingsInfoSaved.site = settingsInfo.site;
                }

                if (fragment instanceof OriginsFragment) {
                    settingsInfoSaved.origins = settingsInfo.origins;
                }

                if (fragment instanceof WarehousesFragment) {
                    settingsInfoSaved.warehouses = settingsInfo.warehouses;
                }

                if (fragment instanceof WorkCentersFragment) {
                    settingsInfoSaved.workCenters = settingsInfo.workCenters;
                }
            }

            JSONObject objSelectedSite = new JSONObject();

            Site saveObject = settingsInfoSaved.site;

            // When the site is the "all sites" entry (id and description both match the localized
            // strings, ignoring case), an empty JSON object is stored and the logged count is 0.
            // Otherwise three keys are stored and the count is 3.
            if ((saveObject.siteId.equalsIgnoreCase(getString(R.string.all)) && saveObject.siteDesc.equalsIgnoreCase(getString(R.string.allSites)))) {
                //everysite is selected
                prefs.saveSite(objSelectedSite.toString());
                Utils.trackLogThread("Sites list count: " + objSelectedSite.length());
            } else {
                objSelectedSite.put("site_id", settingsInfoSaved.site.siteId);
                objSelectedSite.put("site_desc", settingsInfoSaved.site.siteDesc);
                objSelectedSite.put("site_is_selected", settingsInfoSaved.site.isSelected);

                prefs.saveSite(objSelectedSite.toString());
                Utils.trackLogThread("Sites count: " + objSelectedSite.length());
            }


            //save origin fragment data in JSON
            final JSONArray originsArray = new JSONArray();
            // Each origin becomes an object with "key_or_id" and "key_or_desc"; an empty list
            // stores an empty array.
            Iterator<QOrigin> originsITR = settingsInfoSaved.origins.iterator();
            while (originsITR.hasNext()) {
                QOrigin origin = originsITR.next();

                final JSONObject objOrigin = new JSONObject();
                objOrigin.put("key_or_id", origin.orgId);
                objOrigin.put("key_or_desc", origin.orgDesc);
                originsArray.put(objOrigin);
            }
            prefs.saveOrigins(originsArray);
            Utils.trackLogThread("Origins list count: " + originsArray.length());


            //===========saving to offline DB==============================================//
            QIDBOperations offlineDBOperations = QIDBOperations.getInstance(getApplicationContext());
            // The site goes to the database only when its id is non-empty, while origins are
            // written every time, even when the list is empty.
            if (!TextUtils.isEmpty(settingsInfoSaved.site.siteId)) {
                offlineDBOperations.saveSelectedSite(settingsInfoSaved.site);
            }

            offlineDBOperations.saveSelectedOrigins(settingsInfoSaved.origins);

            Utils.trackLogThread("Selected sites: " + settingsInfo.site);
            Utils.trackLogThread("Selected origins: " + settingsInfo.origins);
            //====================================================================//


            if (settingsInfoSaved.origins.isEmpty()) {

                // -- clear the prefs an resave the details --//
                final JSONArray stringsToSave = new JSONArray();
                // With no origins chosen, work centers are cleared in both prefs and the database,
                // and only warehouses are kept.
                prefs.saveWorkcenters(stringsToSave);

                //========saving workcenters to offline DB==================================//
                offlineDBOperations.saveSelectedWorkCenters(new ArrayList<WorkCenter>());

                // -- clear the prefs an resave the details --//
                final JSONArray warehousesToSave = new JSONArray();


                Iterator<Warehouse> warehousesITR = settingsInfoSaved.warehouses.iterator();
                while (warehousesITR.hasNext()) {
                    Warehouse warehouse = warehousesITR.next();
                    final JSONObject objWarehouse = new JSONObject();
                    objWarehouse.put("wh_id", warehouse.whId);
                    objWarehouse.put("wh_desc", warehouse.whDesc);

                    warehousesToSave.put(objWarehouse);
                }
                prefs.saveWarehouses(warehousesToSave);

                //===========saving warehouses to offline DB=================================//
                offlineDBOperations.saveSelectedWarehouses(settingsInfoSaved.warehouses);
                Utils.trackLogThread("Warehouse list count: " + warehousesToSave.length());


            } else if (settingsInfoSaved.origins.size() == 1) {
                //if routing is not selected then save only selected warehouses.
                if (!isRoutingSelected(settingsInfoSaved.origins)) {

                    // -- clear the prefs an resave the details --//
                    JSONArray warehousesToSave = new JSONArray();


                    // A single origin other than "rou.ti" keeps warehouses and clears work
                    // centers.
                    Iterator<Warehouse> warehousesITR = settingsInfoSaved.warehouses.iterator();
                    while (warehousesITR.hasNext()) {
                        Warehouse warehouse = warehousesITR.next();
                        final JSONObject objWarehouse = new JSONObject();
                        objWarehouse.put("wh_id", warehouse.whId);
                        objWarehouse.put("wh_desc", warehouse.whDesc);
                        warehousesToSave.put(objWarehouse);
                    }
                    prefs.saveWarehouses(warehousesToSave);

                    //===========saving warehouses to offline DB=================================//
                    offlineDBOperations.saveSelectedWarehouses(settingsInfoSaved.warehouses);

                    // -- clear the prefs an resave the details --//
                    prefs.saveWorkcenters(new JSONArray());

                    //========saving workcenters to offline DB==================================//
                    offlineDBOperations.saveSelectedWorkCenters(new ArrayList<WorkCenter>());

                } else if (isRoutingSelected(settingsInfoSaved.origins)) {
                    //if only routing is selected then save only selected workcenters.

                    // -- clear the prefs an resave the details --//
                    prefs.saveWarehouses(new JSONArray());

                    //===========saving warehouses to offline DB=================================//
                    offlineDBOperations.saveSelectedWarehouses(new ArrayList<Warehouse>());

                    // -- clear the prefs an resave the details --//
                    final JSONArray workCentersToSave = new JSONArray();


                    // A single "rou.ti" origin is the opposite case: warehouses were cleared just
                    // above, and only work centers are kept.
                    Iterator<WorkCenter> workCenterITR = settingsInfoSaved.workCenters.iterator();

                    while (workCenterITR.hasNext()) {
                        WorkCenter workCenter = workCenterITR.next();
                        final JSONObject objWorkCenter = new JSONObject();
                        objWorkCenter.put("wc_id", workCenter.wcId);
                        objWorkCenter.put("wc_desc", workCenter.wcDesc);
                        workCentersToSave.put(objWorkCenter);
                    }
                    prefs.saveWorkcenters(workCentersToSave);

                    //========saving workcenters to offline DB==================================//
                    offlineDBOperations.saveSelectedWorkCenters(settingsInfoSaved.workCenters);
                } else {
                    // -- other origins are selected so clear warehouses prefs an re save the details --//
                    final JSONArray warehousesToSave = new JSONArray();


                    Iterator<Warehouse> warehousesITR = settingsInfoSaved.warehouses.iterator();
                    while (warehousesITR.hasNext()) {
                        Warehouse warehouse = warehousesITR.next();
                        final JSONObject objWarehouse = new JSONObject();
                        objWarehouse.put("wh_id", warehouse.whId);
                        objWarehouse.put("wh_desc", warehouse.whDesc);
                        warehousesToSave.put(objWarehouse);
                    }
                    prefs.saveWarehouses(warehousesToSave);

                    //===========saving warehouses to offline DB=================================//
                    offlineDBOperations.saveSelectedWarehouses(settingsInfoSaved.warehouses);
                }

            } else {

                // With two or more origins, the mix decides what is stored. "rou.ti" plus any
                // other origin keeps both warehouses and work centers. Only other origins keeps
                // warehouses and leaves the stored work centers as they were. If every origin is
                // "rou.ti", neither branch runs and both stored lists keep their earlier values.
                if (isRoutingSelected(settingsInfoSaved.origins) && isOtherSelected(settingsInfoSaved.origins)) {

                    // -- clear the prefs an resave the details of warehouses--//
                    JSONArray warehousesToSave = new JSONArray();


                    Iterator<Warehouse> warehousesITR = settingsInfoSaved.warehouses.iterator();
                    while (warehousesITR.hasNext()) {
                        Warehouse warehouse = warehousesITR.next();
                        final JSONObject objWarehouse = new JSONObject();
                        objWarehouse.put("wh_id", warehouse.whId);
                        objWarehouse.put("wh_desc", warehouse.whDesc);
                        warehousesToSave.put(objWarehouse);
                    }
                    prefs.saveWarehouses(warehousesToSave);

                    //===========saving warehouses to offline DB=================================//
                    offlineDBOperations.saveSelectedWarehouses(settingsInfoSaved.warehouses);

                    // -- clear the prefs an resave the details of workcenters --//
                    final JSONArray workCentersToSave = new JSONArray();


                    Iterator<WorkCenter> workCenterITR = settingsInfoSaved.workCenters.iterator();

                    while (workCenterITR.hasNext()) {
                        WorkCenter workCenter = workCenterITR.next();
                        final JSONObject objWorkCenter = new JSONObject();
                        objWorkCenter.put("wc_id", workCenter.wcId);
                        objWorkCenter.put("wc_desc", workCenter.wcDesc);
                        workCentersToSave.put(objWorkCenter);
                    }
                    prefs.saveWorkcenters(workCentersToSave);

                    //========saving workcenters to offline DB==================================//
                    offlineDBOperations.saveSelectedWorkCenters(settingsInfoSaved.workCenters);

                } else if (!isRoutingSelected(settingsInfoSaved.origins) && isOtherSelected(settingsInfoSaved.origins)) {

                    // -- clear the prefs an resave the details --//
                    final JSONArray warehousesToSave = new JSONArray();


                    Iterator<Warehouse> warehousesITR = settingsInfoSaved.warehouses.iterator();
                    while (warehousesITR.hasNext()) {
                        Warehouse warehouse = warehousesITR.next();
                        final JSONObject objWarehouse = new JSONObject();
                        objWarehouse.put("wh_id", warehouse.whId);
                        objWarehouse.put("wh_desc", warehouse.whDesc);
                        warehousesToSave.put(objWarehouse);
                    }
                    prefs.saveWarehouses(warehousesToSave);

                    //===========saving warehouses to offline DB=================================//
                    offlineDBOperations.saveSelectedWarehouses(settingsInfoSaved.warehouses);

                }
            }

            // Set only after every write above has succeeded, so loadSettingsData reads these
            // values the next time the screen opens.
            prefs.setSettingsConfigured(true);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("settings_action", "settings_wh_changed");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as one origin has an id other than "rou.ti" (case ignored). It returns
     * false for an empty list, or when an exception occurs before such an origin is found; the
     * exception is then printed.
     */
    private boolean isOtherSelected(ArrayList<QOrigin> origins) {
        boolean isOtherSelected = false;
        try {
            Iterator<QOrigin> originsITR = origins.iterator();
            while (originsITR.hasNext()) {
                QOrigin origin = originsITR.next();
                if (!origin.orgId.equalsIgnoreCase("rou.ti")) {
                    isOtherSelected = true;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOtherSelected;
    }

    /**
     * Returns true as soon as one origin's id equals "rou.ti" (case ignored). It returns false for
     * an empty list, or when an exception occurs before a match is found.
     */
    private boolean isRoutingSelected(ArrayList<QOrigin> origins) {
        boolean isRoutingSelected = false;
        try {
            Iterator<QOrigin> originsITR = origins.iterator();
            while (originsITR.hasNext()) {
                QOrigin origin = originsITR.next();
                if (origin.orgId.equalsIgnoreCase("rou.ti")) {
                    isRoutingSelected = true;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRoutingSelected;
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /*-----  Page Listener Methods -----*/
    @Override
    public void onPageSelected(final int position) {

        // The fragment for the position comes from the adapter's getItem, and the title comes from
        // whichever of the four fragment types it is.
        SettingsPagerAdapter pagerAdapter = (SettingsPagerAdapter) viewPager.getAdapter();
        final Fragment fragment = pagerAdapter.getItem(position);

        //Setting the Screen title
        if (fragment instanceof SitesFragment)
            setScreenTitle(((SitesFragment) fragment).getTitle());

        if (fragment instanceof OriginsFragment)
            setScreenTitle(((OriginsFragment) fragment).getTitle());

        if (fragment instanceof WarehousesFragment)
            setScreenTitle(((WarehousesFragment) fragment).getTitle());

        if (fragment instanceof WorkCentersFragment)
            setScreenTitle(((WorkCentersFragment) fragment).getTitle());

        // Makes the framework rebuild the options menu for the newly selected page.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearCurrentList();
    }

    void clearCurrentList() {
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

}
