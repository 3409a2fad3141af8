/*
 * Backs a list of test-data rows for sample parts. Each row shows the aspect and characteristic
 * descriptions, the measured value and a sync status button, all looked up through Utils against
 * the given InspectionOrder. Only the first row shows the aspect/characteristic header. Filtering
 * matches the search text against each row's aspect and characteristic descriptions in tempList
 * and replaces list with the result, which getCount, getItem and getAdapterList then use; blank
 * text restores tempList.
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
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;

import java.util.ArrayList;

public class SamplePartsMeasurementsAdapter extends BaseAdapter implements Filterable {

    /**
     * Taken from the parent when a row view is first inflated; the header text, option
     * descriptions and error alert use it.
     */
    private Context context;
    private ArrayList<InspectionOrderTestData> list;
    /**
     * To maintain a duplicate copy of List. Used for search filter.
     */
    private final ArrayList<InspectionOrderTestData> tempList;

    private final InspectionOrder inspectionOrder;

    /**
     * list and tempList both start as the given list; filtering later replaces only list.
     */
    SamplePartsMeasurementsAdapter(ArrayList<InspectionOrderTestData> listOfParts, InspectionOrder inspectionOrder) {
        this.inspectionOrder = inspectionOrder;
        this.list = listOfParts;
        tempList = listOfParts;
    }

    /**
     * Returns the rows being shown, which after filtering is the filtered list.
     */
    ArrayList<InspectionOrderTestData> getAdapterList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public InspectionOrderTestData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;
        // Recycled views take their ViewHolder from the tag, so findViewById runs once per
        // inflated view.
        if (convertView == null) {
            context = parent.getContext();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_parts_test_data, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }

        // Visibility is set on every bind because a recycled view may have shown row 0 before.
        if (position == 0) {
            View header = convertView.findViewById(R.id.list_header);
            header.setVisibility(View.VISIBLE);
            TextView headerText = (TextView) header.findViewById(R.id.aspect_characteristic);

            if (headerText != null) {
                headerText.setText(context.getString(R.string.aspect) + "/" + context.getString(R.string.characteristic));
            }
        } else {
            View header = convertView.findViewById(R.id.list_header);
            header.setVisibility(View.GONE);
        }

        holder.update(getItem(position));

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new PartsFilter();
    }

    private class ViewHolder {
        private TextView characteristic;
        private ImageButton statusButton;
        private TextView measuredValue;
        private TextView aspect;

        private ViewHolder(View view) {
            aspect = (TextView) view.findViewById(R.id.adapter_part_test_data_aspect_text);
            characteristic = (TextView) view.findViewById(R.id.adapter_part_test_data_char_text);
            measuredValue = (TextView) view.findViewById(R.id.adapter_part_test_data_measured_value);
            statusButton = (ImageButton) view.findViewById(R.id.adapter_part_test_data_status);
        }

        private void update(final InspectionOrderTestData item) {
            try {
                // Cleared first so that a recycled row never keeps the previous item's value.
                measuredValue.setText("");
                // For a result of "not.inspected" (any case), a value is shown only for unsynced
                // rows that are not reset; for any other result the value is shown according to
                // the line's result type.
                boolean isNotInspected = item.result.equalsIgnoreCase("not.inspected");
                // Measured values are displayed for both quantitative and qualitative result types
                if (!isNotInspected) {
                    switch (Utils.getInspectionOrderLineInfo(item.lineNumber, inspectionOrder).resultType) {
                        // Quantitative shows value and unit, e.g. "12.5 mm", and nothing when the
                        // unit is empty; qualitative shows the chosen option's description; other
                        // result types stay blank.
                        case "quantitative":
                            if (!TextUtils.isEmpty(item.uom))
                                measuredValue.setText(item.measuredValue + " " + item.uom);
                            break;
                        case "qualitative":
                            measuredValue.setText(Utils.getOptionDesc(context, item.optionSet, item.option));
                            break;
                    }
                } else if (!item.isSynced) {
                    if (item.isReset) {
                        measuredValue.setText("");
                    } else {
                        switch (Utils.getInspectionOrderLineInfo(item.lineNumber, inspectionOrder).resultType) {
                            case "quantitative":
                                if (!TextUtils.isEmpty(item.uom))
                                    measuredValue.setText(item.measuredValue + " " + item.uom);
                                break;
                            case "qualitative":
                                measuredValue.setText(Utils.getOptionDesc(context, item.optionSet, item.option));
                                break;
                        }
                    }
                }
                // Synced rows show a good, bad or neutral icon and do nothing when tapped;
                // unsynced rows show a sync icon, which opens errorMessage in an alert when one is
                // set.
                if (item.isSynced) {
                    if (item.result.equalsIgnoreCase("good")) {
                        statusButton.setImageResource(R.drawable.result_completed);
                    } else if (item.result.equalsIgnoreCase("bad")) {
                        statusButton.setImageResource(R.drawable.result_bad);
                    } else {
                        statusButton.setImageResource(R.drawable.inspection_result_dot);
                    }
                    // Cleared because a recycled button may still hold a listener from an earlier
                    // row that had an error.
                    statusButton.setOnClickListener(null);
                } else {
                    if (!TextUtils.isEmpty(item.errorMessage)) {
                        statusButton.setImageResource(R.drawable.ic_sync_fail_enable);
                        // show dialog
                        statusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.showAlert(context, "", item.errorMessage, context.getString(R.string.ok), "", "", null);
                            }
                        });
                    } else {
                        statusButton.setImageResource(R.drawable.ic_sync_enable);
                        statusButton.setOnClickListener(null);
                    }
                }

                characteristic.setText(Utils.getCharDesc(inspectionOrder, item.lineNumber));
                aspect.setText(Utils.getAspectDesc(inspectionOrder, item.lineNumber));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class PartsFilter extends Filter {

        /**
         * Filter runs this off the main thread. Matching is a case-insensitive substring test of
         * the trimmed text, e.g. "dia" matches "Diameter"; text that is only spaces counts as
         * blank.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            try {
                ArrayList<InspectionOrderTestData> filteredParts = new ArrayList<>();

                if (!TextUtils.isEmpty(constraint.toString().trim().toLowerCase())) {
                    for (int i = 0; i < tempList.size(); i++) {
                        String aspectDesc = Utils.getAspectDesc(inspectionOrder, tempList.get(i).lineNumber);
                        String charDesc = Utils.getCharDesc(inspectionOrder, tempList.get(i).lineNumber);

                        // Missing descriptions become empty strings, so they match no non-blank
                        // search text.
                        if (TextUtils.isEmpty(aspectDesc)) {
                            aspectDesc = "";
                        }
                        if (TextUtils.isEmpty(charDesc)) {
                            charDesc = "";
                        }
                        if ((aspectDesc.toLowerCase().contains(constraint.toString().toLowerCase().trim())) || (charDesc.toLowerCase().contains(constraint.toString().toLowerCase().trim())))
                            filteredParts.add(tempList.get(i));

                    }
                    results.count = filteredParts.size();
                    results.values = filteredParts;
                } else {
                    // Blank text returns tempList itself, which shows every row again.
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
            try {
                // Runs on the main thread; replacing list here and then notifying redraws the rows
                // with the filtered result.
                list = (ArrayList<InspectionOrderTestData>) results.values;
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
