/*
 * Binds a list of characteristic measurement rows to list views, showing the sample part, a
 * formatted measured value and a sync-status icon for each row, and lets the list be narrowed by
 * sample part. The constructor stores the same list as both the full source (tempList) and the
 * displayed list. getCount, getItem and getView read the displayed list, and SamplesFilter
 * replaces it on the UI thread in publishResults. The inspection order supplies each row's line
 * result type, and the Context taken from the parent on first inflation is shared with the row
 * holder for option descriptions and error alerts.
 */
package com.branerix.ln.qualityinspections.testresults;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.QIConstants;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;

import java.util.ArrayList;

/**
 * This adapter class contains the logic to create, update the view for measurement screen.
 *
 */

public class CharacteristicsMeasurementsAdapter extends BaseAdapter implements Filterable, QIConstants {

    /**
     * Set in getView only when a new row is inflated, so it is null until the first row is
     * created; updateObject and the error alert depend on it.
     */
    private Context context;
    /**
     * Unfiltered source list; every filter pass reads from it, so narrowing the list never drops
     * rows from the source.
     */
    private final ArrayList<InspectionOrderTestData> tempList;
    /**
     * Currently displayed rows; starts as the same list object as tempList and is replaced by each
     * published filter result.
     */
    private ArrayList<InspectionOrderTestData> inspectionOrderTestDataArrayList;
    private InspectionOrder inspectionOrder;

    /**
     * This adapter constructor initializes the characteristics data to display
     *
     * @param characteristicsList contains list of characteristics
     */
    CharacteristicsMeasurementsAdapter(InspectionOrder inspectionOrder,
                                       ArrayList<InspectionOrderTestData> characteristicsList) {
        this.inspectionOrder = inspectionOrder;
        this.tempList = characteristicsList;
        this.inspectionOrderTestDataArrayList = characteristicsList;
    }

    /**
     * This method returns the characteristics list
     *
     * @return List of Measurements(InspectionOrderTestData)
     */
    ArrayList<InspectionOrderTestData> getAdapterList() {
        // Returns the displayed rows, which are the filtered subset once a filter has been
        // published.
        return inspectionOrderTestDataArrayList;
    }

    @Override
    public int getCount() {
        return inspectionOrderTestDataArrayList.size();
    }

    @Override
    public InspectionOrderTestData getItem(int position) {
        return inspectionOrderTestDataArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        // Recycled rows already carry a ViewHolder in their tag, so only fresh rows are inflated
        // and have their child views looked up.
        if (convertView == null) {
            context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.adapter_char_test_data, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The header shows only above the first row; it is set to GONE explicitly because a
        // recycled view may have been the first row before.
        if (position == 0) {
            rowView.findViewById(R.id.list_header).setVisibility(View.VISIBLE);
        } else {
            rowView.findViewById(R.id.list_header).setVisibility(View.GONE);
        }
        holder.updateObject(getItem(position));
        return rowView;
    }

    @Override
    public Filter getFilter() {
        // A new Filter on each call; all instances read tempList and write to the same displayed
        // list.
        return new SamplesFilter();
    }

    // View Holder
    private class ViewHolder {

        private TextView samplePart, measuredValue;
        private ImageButton statusButton;

        private ViewHolder(View convertView) {

            samplePart = (TextView) convertView.findViewById(R.id.adapter_test_data_sample_part_text);
            measuredValue = (TextView) convertView.findViewById(R.id.adapter_test_data_measured_value);
            statusButton = (ImageButton) convertView.findViewById(R.id.adapter_test_data_status);
        }

        /**
         * Net effect: the value text is cleared, then filled for rows whose result is not
         * "not.inspected" and for unsynced rows, while an unsynced row marked isReset ends blank.
         * Synced rows get a result icon with no click handling; unsynced rows get a failure icon
         * that opens the error message, or a pending-sync icon.
         */
        private void updateObject(final InspectionOrderTestData item) {

            try {
                measuredValue.setText("");
                if (!item.result.equalsIgnoreCase("not.inspected")) {
                    // Qualitative lines show the option's description from its option set;
                    // quantitative lines show value plus unit, e.g. "12.5" and "mm" give "12.5
                    // mm", and stay blank when the unit is empty.
                    switch (Utils.getInspectionOrderLineInfo(item.lineNumber, inspectionOrder).resultType) {
                        case "qualitative":
                            measuredValue.setText(Utils.getOptionDesc(context,item.optionSet, item.option));
                            break;
                        case "quantitative":
                            if (!TextUtils.isEmpty(item.uom)) {
                                measuredValue.setText(item.measuredValue + " " + item.uom);
                            }
                            break;
                    }
                    // Unsynced rows are rendered again here so that the reset flag can override
                    // what the block above wrote.
                    if(!item.isSynced) {
                        if (item.isReset) {
                            measuredValue.setText("");
                        } else {
                            switch (Utils.getInspectionOrderLineInfo(item.lineNumber, inspectionOrder).resultType) {
                                case "qualitative":
                                    measuredValue.setText(Utils.getOptionDesc(context, item.optionSet, item.option));
                                    break;
                                case "quantitative":
                                    if (!TextUtils.isEmpty(item.uom)) {
                                        measuredValue.setText(item.measuredValue + " " + item.uom);
                                    }
                                    break;
                            }
                        }
                    }
                }else{
                    // A "not.inspected" row shows a value only while it is unsynced and not reset;
                    // a synced uninspected row stays blank and gets the dot icon.
                    if(!item.isSynced) {
                        if(item.isReset){
                            measuredValue.setText("");
                        }else{
                            switch (Utils.getInspectionOrderLineInfo(item.lineNumber,inspectionOrder).resultType) {
                                case "qualitative":
                                    measuredValue.setText(Utils.getOptionDesc(context,item.optionSet, item.option));
                                    break;
                                case "quantitative":
                                    if (!TextUtils.isEmpty(item.uom)) {
                                        measuredValue.setText(item.measuredValue + " " + item.uom);
                                    }
                                    break;
                            }
                        }
                    }
                }
                // A synced result other than good, bad or not.inspected keeps whatever icon the
                // recycled view last showed.
                if(item.isSynced){
                    if(item.result.equalsIgnoreCase("good")){
                        statusButton.setImageResource(R.drawable.result_completed);
                    }else if(item.result.equalsIgnoreCase("bad")){
                        statusButton.setImageResource(R.drawable.result_bad);
                    }else if(item.result.equalsIgnoreCase("not.inspected")){
                        statusButton.setImageResource(R.drawable.inspection_result_dot);
                    }
                    // Removes any alert listener that a recycled view may still hold from an
                    // unsynced row.
                    statusButton.setOnClickListener(null);
                }else{
                    // A non-empty error message marks a failed sync; tapping the icon shows the
                    // message in an alert with only an OK button.
                    if(!TextUtils.isEmpty(item.errorMessage)){
                        statusButton.setImageResource(R.drawable.ic_sync_fail_enable);
                        statusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.showAlert(context,"",item.errorMessage,context.getString(R.string.ok), "", "",null);
                            }
                        });
                    }else{
                        statusButton.setImageResource(R.drawable.ic_sync_enable);
                        statusButton.setOnClickListener(null);
                    }
                }
                samplePart.setText(item.samplePart);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Narrows rows by sample part; Filter runs performFiltering on a worker thread and
     * publishResults on the UI thread.
     */
    private class SamplesFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            try {
                ArrayList<InspectionOrderTestData> filteredItems = new ArrayList<>();
                // The lowercased query only decides whether to filter. The match below uses the
                // trimmed text in its original case, so matching is case-sensitive: "A1" matches
                // "A12", but "a1" does not.
                String query = constraint.toString().trim().toLowerCase();

                if (!TextUtils.isEmpty(query)) {

                    for (int i = 0; i < tempList.size(); i++) {

                        if (tempList.get(i).samplePart.contains(constraint.toString().trim())) {
                            filteredItems.add(tempList.get(i));
                        }
                    }
                    results.count = filteredItems.size();
                    results.values = filteredItems;
                } else {
                    // Empty or blank input restores the full source list object itself, not a
                    // copy.
                    results.count = tempList.size();
                    results.values = tempList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            /**
             * Constraint - Sequence of characters
             * results - contains filtered values
             */

            try {
                // Swapping the displayed list and then notifying makes the list call getView again
                // for the new rows.
                inspectionOrderTestDataArrayList = (ArrayList<InspectionOrderTestData>) results.values;
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
