/*
 * Lists lot and serial entries, one row each with the entry text plus scan and drill-down buttons.
 * Rows reuse a ViewHolder that writes the row position into each button's tag on every bind.
 * Button taps go through the holder's onClick to the DrillDownAndScanListener given to
 * setDrillDownClickListener, which receives that position. When built with shouldEnable false, the
 * buttons show disabled images and get no click listeners.
 */
package com.branerix.ln.qualityinspections.testresults;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branerix.ln.qualityinspections.R;

import java.util.ArrayList;

/**
 * Implementation of BaseAdapter to hold adapter data of Lot and Serial numbers
 */

class LotSerialAdapter extends BaseAdapter {

    /**
     * Held by reference; getLotSerials returns this same list.
     */
    private ArrayList<LotSerial> lotSerials;
    private LotSerialDialogFragment.DrillDownAndScanListener listener;
    /**
     * Fixed at construction, so switching the buttons on or off needs a new adapter.
     */
    private final boolean shouldEnable;

    /**
     * Constructor to initialize adapter data
     *
     * @param lotSerials List of lot and serial numbers
     */
    LotSerialAdapter(ArrayList<LotSerial> lotSerials, boolean shouldEnable) {
        this.lotSerials = lotSerials;
        this.shouldEnable = shouldEnable;
    }

    ArrayList<LotSerial> getLotSerials(){
        return lotSerials;
    }

    @Override
    public int getCount() {
        return lotSerials.size();
    }

    @Override
    public LotSerial getItem(int position) {
        return lotSerials.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        try {
            ViewHolder holder;
            // Only new rows are inflated and have their child views looked up; recycled rows reuse
            // the holder from their tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                rowView = inflater.inflate(R.layout.dialog_fragment_list_item_ls, parent, false);
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            holder.updateObject(getItem(position), position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }

    /**
     * Used to pass the drill down item click listener object to anywhere in this class
     *
     * @param listener click listener of drill down item
     */
    void setDrillDownClickListener(LotSerialDialogFragment.DrillDownAndScanListener listener) {
        this.listener = listener;
    }

    /**
     * Implementation of View.OnClickListener to perform actions on drill down and scan item click
     */
    private class ViewHolder implements View.OnClickListener {

        private TextView lsText;
        private ImageButton lsDrillDown;
        private ImageButton lsScan;

        private ViewHolder(View itemView) {

            lsText = (TextView) itemView.findViewById(R.id.list_item_lot_serial_text);
            // Marks the text as selected, which TextView needs for marquee scrolling of long text
            // when its layout enables it.
            lsText.setSelected(true);
            lsDrillDown = (ImageButton) itemView.findViewById(R.id.list_item_drill_down);
            lsScan = (ImageButton) itemView.findViewById(R.id.list_item_ls_scan);
            // Buttons copy the row view's enabled state only once, when the holder is created,
            // because the holder is reused afterwards.
            lsScan.setEnabled(itemView.isEnabled());
            lsDrillDown.setEnabled(itemView.isEnabled());
            // Without listeners, taps on the disabled-looking buttons do nothing.
            if(!shouldEnable){
                lsScan.setImageResource(R.drawable.disable_barcoding);
                lsDrillDown.setImageResource(R.drawable.disable_drill_down);
            }else {
                lsScan.setOnClickListener(this);
                lsDrillDown.setOnClickListener(this);
            }
        }

        void updateObject(LotSerial lotSerial, int position) {
            lsText.setText(lotSerial.toString());
            // Tags are rewritten on every bind so that a recycled row reports its current
            // position; a view reused for row 7 reports 7.
            lsScan.setTag(position);
            lsDrillDown.setTag(position);
        }

        @Override
        public void onClick(View v) {
            // Taps made before a listener is set are ignored.
            if (listener != null) {
                switch (v.getId()) {
                    case R.id.list_item_drill_down:
                        // Perform action on click
                        listener.onDrillDownListener((int)lsDrillDown.getTag());
                        break;
                    case R.id.list_item_ls_scan:
                        // Both buttons carry the same position tag, so reading the drill-down tag
                        // also gives the scan button's row.
                        listener.onScanListener((int)lsDrillDown.getTag());
                        break;
                }
            }
        }
    }
}
