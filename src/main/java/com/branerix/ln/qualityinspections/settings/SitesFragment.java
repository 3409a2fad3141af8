/*
 * Shows a single-choice list of sites and writes the tapped site into the hosting
 * SettingsSetupActivity's settingsInfo. onActivityCreated builds the list once the activity is
 * known: an "All" row followed by the parser's sites, with the current choice checked. A tap marks
 * that row as the chosen site. If the site id differs from the saved one, the tap also empties the
 * warehouse and work-center choices in settingsInfo and the parser's cached warehouse and
 * work-center lists. applyFilter narrows the visible rows through the adapter's Filter, and tap
 * positions are read against that narrowed list.
 */
package com.branerix.ln.qualityinspections.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.views.SettingsListView;

import java.util.ArrayList;

/**
 * Single choice of the site. Row 0 is "All" (R.string.all / R.string.allSites), which
 * SettingsSetupActivity saves as no site. The choice is written to settingsInfo.site.
 */
public class SitesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Bound in onViewCreated; loadList sets its adapter, so the view must exist before loadList
     * runs.
     */
    private SettingsListView listView;
    private SitesAdapter sitesAdapter;
    /**
     * Cached in onActivityCreated; its settingsInfo is read and written in place, so
     * WarehousesFragment sees the cleared lists through the same object.
     */
    private SettingsSetupActivity settingsSetupActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As for work centers, the search menu is shown only from 8 sites on.
        if (XMLParser.getInstance(getActivity()).getSites().size() < 8)
            setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_multi_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        listView = (SettingsListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.trackLogThread("Sites Fragment Placed");
        // onViewCreated runs before onActivityCreated, so listView is already bound when loadList
        // is called; the null check skips loading when there is no activity.
        settingsSetupActivity = (SettingsSetupActivity) getActivity();
        if (settingsSetupActivity != null)
            loadList();
    }

    /**
     * "All" followed by the parser's sites. The row matching settingsInfo.site is checked; an
     * empty site id stands for "All".
     */
    private void loadList() {
        Site siteAll = new Site();
        siteAll.siteId = getString(R.string.all);
        siteAll.siteDesc = getString(R.string.allSites);
        ArrayList<Site> fullList = new ArrayList<>();
        fullList.add(siteAll);
        fullList.addAll(XMLParser.getInstance(settingsSetupActivity).getSites());

        Site current = settingsSetupActivity.settingsInfo.site;
        // TextUtils.isEmpty treats null and "" alike, so a saved site with no id checks the All
        // row; otherwise the saved Site object itself is marked and passed to
        // Utils.updateCheckedSite with the full list.
        Site checked = TextUtils.isEmpty(current.siteId) ? siteAll : current;
        checked.isSelected = true;
        Utils.updateCheckedSite(checked, fullList);
        // The adapter keeps fullList as both its shown and its source list; filtering replaces
        // only the shown one.
        sitesAdapter = new SitesAdapter(fullList);
        listView.setAdapter(sitesAdapter);
        Utils.trackLogThread("Sites List " + fullList.size());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            SitesAdapter adapter = (SitesAdapter) parent.getAdapter();
            // Position refers to the adapter's current list, which may be filtered.
            Site selected = adapter.getItem(position);
            selected.isSelected = true;
            SettingsInfo settingsInfo = settingsSetupActivity.settingsInfo;
            // Mapping an empty saved id to the All string makes "no site" and the All row the same
            // choice. Example: nothing saved and All tapped gives All vs All, so the lists are
            // kept; tapping S1 gives All vs S1, so they are cleared.
            String currentId = TextUtils.isEmpty(settingsInfo.site.siteId) ? getString(R.string.all) : settingsInfo.site.siteId;
            if (!currentId.equals(selected.siteId)) {
                // Warehouses and work centers belong to a site: the earlier site's choice goes,
                // and Settings asks for the new site's lists (it asks when the lists are empty).
                settingsInfo.warehouses = new ArrayList<>();
                settingsInfo.workCenters = new ArrayList<>();
                XMLParser.getInstance(settingsSetupActivity).getWarehouses().clear();
                XMLParser.getInstance(settingsSetupActivity).getWorkCenters().clear();
            }
            // The row object itself is stored, so choosing All stores a Site whose id is the All
            // string rather than an empty id.
            settingsInfo.site = selected;
            // Unchecks every other site, also those the filter hides.
            Utils.updateCheckedSite(selected, adapter.tempList);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Any exception, such as a bad cast or position, is printed and the tap ends there,
            // with settingsInfo changed only as far as the steps before it ran.
            e.printStackTrace();
        }
    }

    @Override
    void applyFilter(String searchQuery) {
        // sitesAdapter is null until loadList has run, so an earlier query is dropped. The Filter
        // computes results off the UI thread and publishes them back on it.
        if (sitesAdapter != null)
            sitesAdapter.getFilter().filter(searchQuery);
    }

    public int getTitle() {
        return R.string.sites;
    }

    /**
     * Rows of layout_adapter_sites; the "All" row uses its own checkbox cb_site_all.
     */
    private class SitesAdapter extends BaseAdapter implements Filterable {
        private ArrayList<Site> siteList;
        /**
         * Never reassigned, so each query is matched against the full list from loadList, not
         * against the previous result.
         */
        private final ArrayList<Site> tempList;

        private SitesAdapter(ArrayList<Site> sites) {
            siteList = sites;
            tempList = sites;
        }

        @Override
        public int getCount() {
            return siteList.size();
        }

        @Override
        public Site getItem(int position) {
            return siteList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to onItemClick carries no meaning; rows are
            // resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Views are recycled, which is why both checkboxes' visibility and state are set on
            // every bind; a view reused from the All row would otherwise keep the wrong checkbox.
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_adapter_sites, parent, false);
            Site site = getItem(position);
            ((TextView) view.findViewById(R.id.adapter_site_id)).setText(site.siteId);
            ((TextView) view.findViewById(R.id.adapter_site_desc)).setText(site.siteDesc);
            // Both id and description must match, ignoring case, so a real site whose id equals
            // the All string but has another description keeps the ordinary checkbox.
            boolean isAll = getString(R.string.all).equalsIgnoreCase(site.siteId) && getString(R.string.allSites).equalsIgnoreCase(site.siteDesc);
            CheckBox cbSite = view.findViewById(R.id.cb_site);
            CheckBox cbSiteAll = view.findViewById(R.id.cb_site_all);
            cbSite.setVisibility(isAll ? View.GONE : View.VISIBLE);
            cbSiteAll.setVisibility(isAll ? View.VISIBLE : View.GONE);
            (isAll ? cbSiteAll : cbSite).setChecked(site.isSelected);
            return view;
        }

        /**
         * Same rule as the work centers: a trimmed query, ignoring case, found in the id or the
         * description. A blank query restores the full list.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A null or blank query becomes "", which lets every site pass. Example: "  Ma
                    // " becomes "ma" and matches id "MA01" or a description containing "Main".
                    String filterString = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                    ArrayList<Site> filtered = new ArrayList<>();
                    for (Site site : tempList) {
                        if (TextUtils.isEmpty(filterString) || site.siteId.toLowerCase().contains(filterString)
                                || (site.siteDesc != null && site.siteDesc.toLowerCase().contains(filterString)))
                            filtered.add(site);
                    }
                    results.values = filtered;
                    results.count = filtered.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread; only the shown list changes, and later tap positions
                    // index into it.
                    siteList = (ArrayList<Site>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
