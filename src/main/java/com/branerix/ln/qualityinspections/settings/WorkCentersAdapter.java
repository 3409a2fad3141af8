/*
 * Backs a searchable checkbox list of work centers. The constructor keeps the full list in
 * tempList and first shows that same list through workCenterArrayList. ListFilter builds a subset
 * of tempList and swaps it into workCenterArrayList, so getCount and getItem follow the current
 * filter while getTempList still returns every entry. getView reuses row views through ViewHolder,
 * which compares each row with the shared saved list to decide which checkbox to show and whether
 * to tick it.
 */
package com.branerix.ln.qualityinspections.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;

import java.util.ArrayList;

public class WorkCentersAdapter extends BaseAdapter implements Filterable {
    /**
     * The list currently shown; publishResults replaces it, and until the first filter it is the
     * same object as tempList.
     */
    private ArrayList<WorkCenter> workCenterArrayList;
    /**
     * Unfiltered entries, holding the very list passed to the constructor, so changes the caller
     * makes to that list appear here.
     */
    private final ArrayList<WorkCenter> tempList;
    /**
     * Taken from the parent in getView before updateData runs, because updateData needs it to read
     * the "all" string resources; it stays null until the first row is drawn.
     */
    private Context context;
    /**
     * Saved selections shared with the caller; rows read it to set each item's isChecked.
     */
    private ArrayList<WorkCenter> checkedList;

    WorkCentersAdapter(ArrayList<WorkCenter> allWorkCenters, ArrayList<WorkCenter> workCenters) {
        this.workCenterArrayList = allWorkCenters;
        this.checkedList = workCenters;
        tempList = allWorkCenters;
    }

    ArrayList<WorkCenter> getAdapterList() {
        return workCenterArrayList;
    }

    ArrayList<WorkCenter> getTempList() {
        return tempList;
    }

    @Override
    public int getCount() {
        return workCenterArrayList.size();
    }

    @Override
    public WorkCenter getItem(int position) {
        return workCenterArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can only be told apart by position.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        context = parent.getContext();
        ViewHolder holder;
        // Inflate only when there is no recycled view; the holder is stored in the view's tag so
        // later calls skip the findViewById lookups.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_adapter_sites, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.updateData(getItem(position));
        return view;

    }

    @Override
    public Filter getFilter() {
        return new ListFilter();
    }

    private class ViewHolder {
        TextView idText;
        TextView descText;
        CheckBox cbSite, cbSiteAll;

        private ViewHolder(View view) {
            this.idText = (TextView) view.findViewById(R.id.adapter_site_id);
            this.descText = (TextView) view.findViewById(R.id.adapter_site_desc);
            cbSite = (CheckBox) view.findViewById(R.id.cb_site);
            cbSiteAll = (CheckBox) view.findViewById(R.id.cb_site_all);

        }

        private void updateData(WorkCenter workcenter) {
            idText.setText(workcenter.wcId);
            descText.setText(workcenter.wcDesc);
            // With nothing saved, the "all" row (id and description both equal to their string
            // resources, ignoring case) is forced checked and uses the all-checkbox, while every
            // other row shows an unticked plain checkbox.
            if (checkedList.isEmpty()) {
                if (workcenter.wcId.equalsIgnoreCase(context.getString(R.string.all)) && workcenter.wcDesc.equalsIgnoreCase(context.getString(R.string.allWorkCenters))) {
                    workcenter.isChecked = true;
                    cbSite.setVisibility(View.GONE);
                    cbSiteAll.setVisibility(View.VISIBLE);
                    cbSiteAll.setChecked(true);
                } else {
                    cbSite.setVisibility(View.VISIBLE);
                    cbSite.setChecked(false);
                    cbSiteAll.setVisibility(View.GONE);

                }
            } else {
                // Otherwise each item's isChecked is recomputed from the saved list, replacing
                // whatever value it held. Every branch below sets both checkboxes' visibility
                // because a recycled row may still show the other one.
                workcenter.isChecked = Utils.isWorkcenterAlreadySaved(workcenter, checkedList);
                if (workcenter.isChecked) {
                    if (workcenter.wcId.equalsIgnoreCase(context.getString(R.string.all)) && workcenter.wcDesc.equalsIgnoreCase(context.getString(R.string.allWorkCenters))) {
                        cbSiteAll.setVisibility(View.VISIBLE);
                        cbSiteAll.setChecked(true);
                        cbSite.setVisibility(View.GONE);
                    } else {
                        cbSite.setChecked(true);
                        cbSite.setVisibility(View.VISIBLE);
                        cbSiteAll.setVisibility(View.GONE);
                    }
                } else {
                    if (workcenter.wcId.equalsIgnoreCase(context.getString(R.string.all)) && workcenter.wcDesc.equalsIgnoreCase(context.getString(R.string.allWorkCenters))) {
                        cbSiteAll.setVisibility(View.VISIBLE);
                        cbSiteAll.setChecked(false);
                        cbSite.setVisibility(View.GONE);
                    } else {
                        cbSite.setChecked(false);
                        cbSite.setVisibility(View.VISIBLE);
                        cbSiteAll.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private class ListFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            try {
                // Trimmed and lower-cased before matching, so " Ab " becomes "ab" and matches an
                // id such as "LAB01" or a description such as "Lab bench".
                String filterString = constraint.toString().trim().toLowerCase();
                // An empty search returns the tempList object itself rather than a copy.
                if (TextUtils.isEmpty(filterString)) {
                    results.count = tempList.size();
                    results.values = tempList;
                    return results;
                } else {
                    ArrayList<WorkCenter> tempListNew = new ArrayList<>();
                    for (int i = 0; i < tempList.size(); i++) {
                        // Matches keep tempList's order, and the "all" entry stays only if its own
                        // text contains the search.
                        if (tempList.get(i).wcId.toLowerCase().contains(filterString) || tempList.get(i).wcDesc.toLowerCase().contains(filterString))
                            tempListNew.add(tempList.get(i));
                    }
                    results.values = tempListNew;
                    results.count = tempListNew.size();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
                // The filter framework calls publishResults on the UI thread, so the shown list is
                // swapped and redrawn there.
                workCenterArrayList = (ArrayList<WorkCenter>) results.values;
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
