/*
 * Feeds a list view from a list of InspectionOrderTestData, one row per entry, and shows each
 * entry's sample field as the row's text. getView inflates adapter_samples_list only when no row
 * is handed back for reuse, keeps the row's text view in a ViewHolder stored as the row's tag, and
 * sets that holder's text from getItem on every call.
 */
package com.branerix.ln.qualityinspections.testresults;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branerix.ln.qualityinspections.R;

import java.util.ArrayList;

/**
 * Rows of the samples dialog: one row per sample, as Utils.getSamples gives them (one entry per
 * sample). A row shows the sample; the chosen row's entry opens that sample's test data.
 */
public class SamplesListAdapter extends BaseAdapter {

    /**
     * Kept by reference, not copied: getCount and getItem read this list at each call.
     */
    private ArrayList<InspectionOrderTestData> samples;

    public SamplesListAdapter(ArrayList<InspectionOrderTestData> samples) {
        this.samples = samples;
    }

    @Override
    public int getCount() {
        return samples.size();
    }

    @Override
    public InspectionOrderTestData getItem(int position) {
        return samples.get(position);
    }

    /**
     * Every row reports id 0, so a row's data is reached by its position through getItem.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse. The new row is inflated with
        // attachToRoot false, which takes the parent's layout params without adding it, and is
        // tagged with its holder. A reused row already carries its holder in that tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_samples_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.updateObject(getItem(position));
        return convertView;
    }

    private class ViewHolder {
        private TextView sampleText;

        private ViewHolder(View view) {
            sampleText = view.findViewById(R.id.adapter_samples_list_sample);
        }

        /**
         * Called for every position shown, including on reused rows, so the text never keeps a
         * previous sample.
         */
        private void updateObject(InspectionOrderTestData testData) {
            sampleText.setText(testData.sample);
        }
    }
}
