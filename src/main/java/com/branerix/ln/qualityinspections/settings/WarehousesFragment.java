/*
 * Lets the user pick several warehouses and stores the choice in the hosting
 * SettingsSetupActivity's settingsInfo.warehouses. loadList builds an All row followed by the
 * parser's warehouses and gives the adapter that saved list, so each bind recomputes the
 * checkboxes from it. A tap toggles a warehouse in or out of the saved list, matched by id
 * ignoring case. Tapping All, or removing the last warehouse, empties the list and rebuilds the
 * adapter so only All is checked. When the parser holds no warehouses, a message replaces the
 * list. applyFilter narrows rows by id or description.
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
import java.util.Iterator;

/**
 * Multiple choice of warehouses, as WorkCentersFragment does for work centers. Row 0 is "All";
 * an empty settingsInfo.warehouses stands for it.
 */
public class WarehousesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private SettingsListView listView;
    private WarehousesAdapter warehousesAdapter;
    /**
     * Shown in place of the list when the parser has no warehouses.
     */
    private TextView noWarehouses;
    private SettingsSetupActivity settingsSetupActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With fewer than 8 warehouses, the options menu is turned off for this screen.
        if (XMLParser.getInstance(getActivity()).getWarehouses().size() < 8)
            setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_multi_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        noWarehouses = (TextView) view.findViewById(R.id.noWarehouse_WorkcenterText);
        listView = (SettingsListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.trackLogThread("Warehouse Fragment Placed");
        // onViewCreated has already bound listView and noWarehouses by now, which loadList needs;
        // loading is skipped when there is no activity.
        settingsSetupActivity = (SettingsSetupActivity) getActivity();
        if (settingsSetupActivity != null)
            loadList();
    }

    /**
     * Selecting "All" clears the saved warehouses; any other item toggles its selection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read from the clicked view's parent, so this is the adapter currently attached, even
        // after loadList has swapped in a new one.
        WarehousesAdapter adapter = (WarehousesAdapter) parent.getAdapter();
        try {
            Warehouse selected = adapter.getItem(position);
            // Emptying the saved list is how All is stored; loadList then builds a new adapter,
            // which also shows the full list again without any filter.
            if (isAllRow(selected)) {
                selected.isChecked = true;
                settingsSetupActivity.settingsInfo.warehouses.clear();
                loadList();
            } else {
                // The flag flips from the value set at the last bind, which mirrors the saved
                // list. Example: with [W1] saved, tapping W2 turns it on and saves [W1, W2];
                // tapping W1 then turns it off and leaves [W2].
                selected.isChecked = !selected.isChecked;
                if (selected.isChecked) {
                    if (!Utils.isWarehouseAlreadySaved(selected, settingsSetupActivity.settingsInfo.warehouses))
                        settingsSetupActivity.settingsInfo.warehouses.add(selected);
                } else {
                    removeFromList(selected);
                }
                // Rebinding recomputes every row's isChecked from the saved list, so All shows
                // unchecked once a warehouse is saved.
                adapter.notifyDataSetChanged();
                // Deselecting the last warehouse falls back to "All".
                if (settingsSetupActivity.settingsInfo.warehouses.isEmpty()) {
                    // The new adapter binds with an empty saved list, so All shows checked again.
                    loadList();
                }
            }
        } catch (Exception e) {
            // Any exception is printed and the tap ends there, leaving the saved list as far as it
            // was changed.
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first saved entry with the same whId, ignoring case, so it works even when
     * the saved entry is a different object from the tapped row.
     */
    private void removeFromList(Warehouse selected) {
        Iterator<Warehouse> iterator = settingsSetupActivity.settingsInfo.warehouses.iterator();
        while (iterator.hasNext()) {
            if (selected.whId.equalsIgnoreCase(iterator.next().whId)) {
                iterator.remove();
                break;
            }
        }
    }

    private boolean isAllRow(Warehouse warehouse) {
        // Both id and description are compared, ignoring case, with the All row's strings; a
        // warehouse matching only one of them stays an ordinary row.
        return getString(R.string.all).equalsIgnoreCase(warehouse.whId) && getString(R.string.allWarehouses).equalsIgnoreCase(warehouse.whDesc);
    }

    /**
     * "All" followed by the parser's warehouses, or the no-warehouses text when there are none.
     */
    public void loadList() {
        // fullList holds these same objects, so isChecked set while binding lands on the parser's
        // warehouses.
        ArrayList<Warehouse> warehouses = XMLParser.getInstance(settingsSetupActivity).getWarehouses();
        if (warehouses.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            noWarehouses.setVisibility(View.GONE);
            ArrayList<Warehouse> fullList = new ArrayList<>();
            Warehouse warehouseAll = new Warehouse();
            warehouseAll.whId = getString(R.string.all);
            warehouseAll.whDesc = getString(R.string.allWarehouses);
            // Only a starting value; getView overwrites isChecked from the saved list on every
            // bind.
            warehouseAll.isChecked = true;
            fullList.add(warehouseAll);
            fullList.addAll(warehouses);
            // The saved list is passed by reference, so later selections are seen by the adapter.
            warehousesAdapter = new WarehousesAdapter(fullList, settingsSetupActivity.settingsInfo.warehouses);
            listView.setAdapter(warehousesAdapter);
        } else {
            listView.setVisibility(View.GONE);
            noWarehouses.setVisibility(View.VISIBLE);
            noWarehouses.setText(getString(R.string.no_warehouses));
        }
    }

    @Override
    void applyFilter(String filterString) {
        // warehousesAdapter exists only after loadList found warehouses; before that, a query is
        // dropped. Filtering runs asynchronously.
        if (warehousesAdapter != null)
            warehousesAdapter.getFilter().filter(filterString);
    }

    public int getTitle() {
        return R.string.warehouses;
    }

    /**
     * Rows of layout_adapter_sites. Binding recomputes isChecked from the saved list: with an
     * empty list only "All" is checked.
     */
    private class WarehousesAdapter extends BaseAdapter implements Filterable {
        private ArrayList<Warehouse> warehouseList;
        /**
         * Never reassigned, so each query filters the full list from loadList, not the previous
         * result.
         */
        private final ArrayList<Warehouse> tempList;
        /**
         * Replacing settingsInfo.warehouses with a new list, as SitesFragment does on a site
         * change, leaves this adapter reading the old list until loadList runs again.
         */
        private final ArrayList<Warehouse> checkedList;

        private WarehousesAdapter(ArrayList<Warehouse> warehouses, ArrayList<Warehouse> checkedList) {
            warehouseList = warehouses;
            tempList = warehouses;
            this.checkedList = checkedList;
        }

        @Override
        public int getCount() {
            return warehouseList.size();
        }

        @Override
        public Warehouse getItem(int position) {
            return warehouseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_adapter_sites, parent, false);
            Warehouse warehouse = getItem(position);
            ((TextView) view.findViewById(R.id.adapter_site_id)).setText(warehouse.whId);
            ((TextView) view.findViewById(R.id.adapter_site_desc)).setText(warehouse.whDesc);
            boolean isAll = isAllRow(warehouse);
            // An empty saved list means All, so only the All row binds checked; otherwise each
            // row's state comes from Utils.isWarehouseAlreadySaved against the saved list.
            // Example: with nothing saved, All is checked and W1 is not.
            warehouse.isChecked = checkedList.isEmpty() ? isAll : Utils.isWarehouseAlreadySaved(warehouse, checkedList);
            CheckBox cbSite = view.findViewById(R.id.cb_site);
            CheckBox cbSiteAll = view.findViewById(R.id.cb_site_all);
            // Set on every bind because recycled views may come from the other kind of row.
            cbSite.setVisibility(isAll ? View.GONE : View.VISIBLE);
            cbSiteAll.setVisibility(isAll ? View.VISIBLE : View.GONE);
            (isAll ? cbSiteAll : cbSite).setChecked(warehouse.isChecked);
            return view;
        }

        /**
         * A trimmed query, ignoring case, found in the id or the description. A blank query
         * restores the full list.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A null or blank query becomes "", which lets every warehouse pass. Example:
                    // " wh2 " becomes "wh2" and matches id "WH20".
                    String filterString = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                    ArrayList<Warehouse> filtered = new ArrayList<>();
                    for (Warehouse warehouse : tempList) {
                        if (TextUtils.isEmpty(filterString) || warehouse.whId.toLowerCase().contains(filterString)
                                || (warehouse.whDesc != null && warehouse.whDesc.toLowerCase().contains(filterString)))
                            filtered.add(warehouse);
                    }
                    results.values = filtered;
                    results.count = filtered.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread; later tap positions index into this narrowed list.
                    warehouseList = (ArrayList<Warehouse>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
