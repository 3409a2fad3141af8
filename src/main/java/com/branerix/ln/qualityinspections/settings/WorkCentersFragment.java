/*
 * Settings screen for choosing work centers. Once the activity is attached, loadList builds a new
 * adapter over a synthetic "All" entry followed by the parser's work centers. It passes the
 * activity's saved workCenters list as the adapter's checked list. Taps edit that shared list
 * directly: choosing "All" empties it, while other rows are added or removed. Whenever the list
 * becomes empty, the screen is rebuilt so "All" shows ticked, and applyFilter forwards search text
 * to the adapter's filter.
 */
package com.branerix.ln.qualityinspections.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.views.SettingsListView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helps to build work center list View, Get list of work center and set up adapter and click listener.
 */
public class WorkCentersFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private SettingsListView listView;
    private WorkCentersAdapter workCentersAdapter;
    private TextView noWorkCenters;
    /**
     * Assigned in onActivityCreated; loadList and onItemClick read the saved selections through
     * it.
     */
    private SettingsSetupActivity settingsSetupActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With fewer than 8 work centers the options menu is turned off; for example 5 entries
        // hide it, while 8 or more leave the setting unchanged.
        int xmlSize = XMLParser.getInstance(settingsSetupActivity).getWorkCenters().size();
        if (xmlSize < 8)
            setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_multi_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        noWorkCenters = (TextView) view.findViewById(R.id.noWarehouse_WorkcenterText);
        listView = (SettingsListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

    /**
     * Selecting "All" clears the saved work centers; any other item toggles its selection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter comes from the clicked list, which is the one set in loadList.
        WorkCentersAdapter workCentersAdapter = (WorkCentersAdapter) parent.getAdapter();
        try {
            // Position indexes the filtered list, because getAdapterList returns what is currently
            // shown.
            WorkCenter selected = workCentersAdapter.getAdapterList().get(position);
            if (selected.wcId.equalsIgnoreCase(getString(R.string.all)) && selected.wcDesc.equalsIgnoreCase(getString(R.string.allWorkCenters))) {
                selected.isChecked = true;
                // Clearing the saved list and rebuilding creates a new adapter over the full list,
                // so any search text is dropped and only "All" appears ticked.
                settingsSetupActivity.settingsInfo.workCenters.clear();
                loadList();
            } else {
                // Walks the unfiltered list, so "All" is unticked even when the current search
                // hides it.
                for (WorkCenter workCenter : workCentersAdapter.getTempList()) {
                    if (workCenter.wcId.equalsIgnoreCase(getString(R.string.all)) && workCenter.wcDesc.equalsIgnoreCase(getString(R.string.allWorkCenters)))
                        workCenter.isChecked = false;
                }
                if (selected.isChecked) {
                    selected.isChecked = false;
                } else {
                    selected.isChecked = true;
                }
                if (selected.isChecked) {
                    // A selected item is added only if no saved entry already matches it, which
                    // keeps the list free of duplicates.
                    if (!Utils.isWorkcenterAlreadySaved(selected, settingsSetupActivity.settingsInfo.workCenters))
                        settingsSetupActivity.settingsInfo.workCenters.add(selected);
                } else {
                    removeFromList(selected);
                }
                // Redrawing makes each visible row recompute isChecked from the saved list.
                workCentersAdapter.notifyDataSetChanged();
                // Deselecting the last chosen work center brings the screen back to the "All"
                // state.
                if (settingsSetupActivity.settingsInfo.workCenters.isEmpty()) {
                    loadList();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first saved entry whose id matches ignoring case; descriptions are not
     * compared.
     */
    private void removeFromList(WorkCenter selected) {
        Iterator<WorkCenter> iterator = settingsSetupActivity.settingsInfo.workCenters.iterator();
        while (iterator.hasNext()) {
            WorkCenter workCenter = iterator.next();
            if (selected.wcId.equalsIgnoreCase(workCenter.wcId)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Get the XML Data and load the work Center list, Set up list view adapter.
     */
    public void loadList() {
        try {
            if (XMLParser.getInstance(settingsSetupActivity).getWorkCenters().size() > 0) {
                listView.setVisibility(View.VISIBLE);
                noWorkCenters.setVisibility(View.GONE);
                ArrayList<WorkCenter> allWorkCenters = XMLParser.getInstance(settingsSetupActivity).getWorkCenters();
                ArrayList<WorkCenter> fullList = new ArrayList<>();
                // The synthetic "All" entry always sits at position 0; its isChecked is
                // overwritten by updateData from the saved list.
                WorkCenter workCenterAll = new WorkCenter();
                workCenterAll.wcId = getString(R.string.all);
                workCenterAll.wcDesc = getString(R.string.allWorkCenters);
                workCenterAll.isChecked = true;
                fullList.add(workCenterAll);
                fullList.addAll(allWorkCenters);
                // The saved list is passed by reference, so edits made in onItemClick are seen by
                // the adapter without rebuilding it.
                workCentersAdapter = new WorkCentersAdapter(fullList, settingsSetupActivity.settingsInfo.workCenters);
                listView.setAdapter(workCentersAdapter);
            } else {
                // With no work centers, a message replaces the list.
                listView.setVisibility(View.GONE);
                noWorkCenters.setVisibility(View.VISIBLE);
                noWorkCenters.setText(getString(R.string.no_workcenters));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.trackLogThread("WorkCenter Fragment Placed");
        // loadList depends on the activity, so nothing loads when getActivity returns null.
        settingsSetupActivity = (SettingsSetupActivity) getActivity();
        if (settingsSetupActivity != null)
            loadList();
    }

    @Override
    void applyFilter(String filterString) {
        // Filtering is skipped until loadList has created an adapter.
        if (workCentersAdapter != null)
            workCentersAdapter.getFilter().filter(filterString);
    }

    public int getTitle() {
        return R.string.workcenters;
    }
}
