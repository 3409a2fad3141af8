/*
 * Binds a list of order inspections to ListView rows and narrows that list by a typed search. The
 * constructor's list is kept as tempList, the full set every search reads from, while
 * orderInspectionArrayList is what the rows show and is replaced each time a filter result is
 * published. getView reuses row views through a ViewHolder that sets every field of the row, and
 * OrdersFilter matches order fields first, falling back to the nested inspection orders. Search
 * outcomes go to the SearchListener, and taps on a failed-sync icon go to the
 * OnSyncFailedClickListener, so both listeners should be set before rows or results appear.
 */
package com.branerix.ln.qualityinspections.orderinspectionslist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.settings.QOrigin;

import java.util.ArrayList;

public class OrderInspectionListAdapter extends BaseAdapter implements Filterable {

    /**
     * Taken from the parent on each getView call; the filter passes it to the nested
     * inspection-order search, so it stays null until a row has been drawn.
     */
    private Context context;
    /**
     * Rows currently shown; starts as the constructor's list and becomes each published filter
     * result.
     */
    private ArrayList<OrderInspection> orderInspectionArrayList;
    /**
     * Full list given at construction; every search starts from it, and an empty query brings it
     * back.
     */
    private final ArrayList<OrderInspection> tempList;
    private OnSyncFailedClickListener onSyncFailedClickListener;

    private SearchListener searchListener;

    public void setSyncFailedListener(OnSyncFailedClickListener onSyncFailedClickListener) {
        this.onSyncFailedClickListener = onSyncFailedClickListener;
    }

    public OrderInspectionListAdapter(ArrayList<OrderInspection> orderInspectionArrayList) {
        this.orderInspectionArrayList = orderInspectionArrayList;
        tempList = orderInspectionArrayList;
    }

    /**
     * Returns the rows currently shown, which after a search is the filtered list, not the full
     * one.
     */
    public ArrayList<OrderInspection> getOrders(){
        return orderInspectionArrayList;
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    @Override
    public int getCount() {
        return orderInspectionArrayList.size();
    }

    @Override
    public OrderInspection getItem(int position) {
        return orderInspectionArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        context = parent.getContext();
        ViewHolder viewHolder;
        // A new row is inflated only when the ListView has none to recycle; the ViewHolder is
        // stored as the tag so a recycled row skips the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_adapter_insporders, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every text and visibility is set again here because a recycled row still holds the
        // previous item's values.
        viewHolder.updateData(getItem(position), parent.getContext());
        return convertView;

    }

    /**
     * Receives the size and then the contents of each published search result.
     */
    public interface SearchListener {
        void onNoReports(int count);

        void navigateToDetailsScreen(ArrayList<OrderInspection> insps);
    }

    @Override
    public Filter getFilter() {
        // A new filter is made on each call; all of them read the same tempList and replace the
        // same shown list.
        return new OrdersFilter();
    }

    private class ViewHolder {

        TextView iOrder;
        TextView iOrderId;
        TextView iItem;
        TextView iOperation;
        TextView iOperationText;
        ImageView iSync;
        TextView iOrderStatus;
        TextView warehouseInspection;
        LinearLayout warehouseInspectionLayout;
        LinearLayout operationLayout;

        private ViewHolder(View itemView) {
            iOrder = itemView.findViewById(R.id.origin);
            iOrderId = itemView.findViewById(R.id.orderInspId);
            iItem = itemView.findViewById(R.id.orderInspItemValue);

            iOperation = itemView.findViewById(R.id.order_operation);
            iOperationText = itemView.findViewById(R.id.order_operation_txt);
            iSync = itemView.findViewById(R.id.image_view_sync_failed);
            iOrderStatus = itemView.findViewById(R.id.tvStatus);
            warehouseInspection = itemView.findViewById(R.id.warehouseInspection);
            warehouseInspectionLayout = itemView.findViewById(R.id.warehouseInspectionLayout);
            operationLayout = itemView.findViewById(R.id.operationLayout);
        }

        private void updateData(OrderInspection orderInspection, final Context context) {

            // The origin code is looked up in the parser's origin list; when that yields text the
            // row reads the origin label followed by it, otherwise only the label.
            ArrayList<QOrigin> mapping = XMLParser.getInstance(context).getOrigins();

            String value = Utils.getOriginValue(orderInspection.orderOrigin, mapping);
            if (!TextUtils.isEmpty(value)) {
                value = context.getString(R.string.origin) + " " + value;
                iOrder.setText(value);
            } else {
                iOrder.setText(context.getString(R.string.origin));
            }

            iOrderId.setText(orderInspection.orderNumber);

            iOrderStatus.setText(orderInspection.inspStatusDesc);

            iItem.setText(orderInspection.item);

            // The operation line appears only for the origin code rou.ti, compared ignoring case;
            // other origins hide the whole operation layout.
            if (orderInspection.orderOrigin.equalsIgnoreCase("rou.ti")) {
                operationLayout.setVisibility(View.VISIBLE);
                iOperation.setText(orderInspection.operation);
            } else {
                operationLayout.setVisibility(View.GONE);
            }

            // A null or empty warehouse inspection hides its layout, so no blank label is left.
            if (orderInspection.warehouseInspection != null && !orderInspection.warehouseInspection.isEmpty()) {
                warehouseInspectionLayout.setVisibility(View.VISIBLE);
                warehouseInspection.setText(orderInspection.warehouseInspection);
            } else {
                warehouseInspectionLayout.setVisibility(View.GONE);
            }
            // The status colour is chosen from the status code, not from the description text.
            Utils.getColorForStatus(iOrderStatus, orderInspection.inspStatus, context);

            // An unsynced row shows the fail icon with a tap handler only when it has an error
            // message, and otherwise the plain sync icon with no handler, so a recycled row keeps
            // none of the order before. INVISIBLE keeps the icon's space so row layout does not
            // shift.
            if (!orderInspection.isSynced) {
                if (!TextUtils.isEmpty(orderInspection.errorMessage)) {
                    iSync.setImageResource(R.drawable.ic_sync_fail_enable);
                    // The tap passes this row's inspection to the listener set through
                    // setSyncFailedListener.
                    iSync.setOnClickListener(v -> onSyncFailedClickListener.onSyncFailedClick(orderInspection));
                } else {
                    iSync.setImageResource(R.drawable.ic_sync_enable);
                    iSync.setOnClickListener(null);
                }
                iSync.setVisibility(View.VISIBLE);
            } else {
                iSync.setVisibility(View.INVISIBLE);
            }

        }
    }

    private class OrdersFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The shared single-match holder is reset at the start of each search, so a previous
            // search's match never carries over.
            Utils.filteredInspection = new InspectionOrder();
            try {
                // A blank or whitespace-only query returns the full list unchanged.
                if (TextUtils.isEmpty(constraint.toString().trim())) {
                    results.count = tempList.size();
                    results.values = tempList;
                } else {
                    // The query and each checked field are lower-cased so the substring match
                    // ignores case; null fields other than orderNumber are skipped.
                    String filterPattern = constraint.toString().toLowerCase().trim();
                    ArrayList<OrderInspection> filteredList = new ArrayList<>();

                    for (int i = 0; i < tempList.size(); i++) {
                        OrderInspection inspection = tempList.get(i);
                        if (inspection.orderNumber.toLowerCase().contains(filterPattern) ||
                                inspection.item != null && inspection.item.toLowerCase().contains(filterPattern) ||
                                inspection.orderOrigin != null && inspection.orderOrigin.toLowerCase().contains(filterPattern) ||
                                inspection.warehouseInspection != null && inspection.warehouseInspection.toLowerCase().contains(filterPattern) ||
                                inspection.inspStatusDesc != null && inspection.inspStatusDesc.toLowerCase().contains(filterPattern)) {
                            filteredList.add(inspection);
                        }
                    }

                    // The nested search runs only when no order-level field matched, so an order
                    // is never added by both passes.
                    if (filteredList.isEmpty()) {
                        // No direct match: search the inspection orders of each order inspection
                        ArrayList<InspectionOrder> tempFilterInspectionOrder = new ArrayList<>();
                        for (int j = 0; j < tempList.size(); j++) {
                            OrderInspection inspection = tempList.get(j);
                            // An order inspection is added once if any of its inspection orders
                            // match, while all matching inspection orders are pooled.
                            ArrayList<InspectionOrder> inspectionOrders = Utils.getFilteredInspectionOrders(inspection.inspectionOrders, filterPattern, context);
                            if (!inspectionOrders.isEmpty()) {
                                tempFilterInspectionOrder.addAll(inspectionOrders);
                                filteredList.add(inspection);
                            }
                        }
                        // Only when exactly one inspection order matched across all orders is it
                        // kept in Utils.filteredInspection; one match in each of two orders gives
                        // a pool of two and the holder stays empty.
                        if(tempFilterInspectionOrder.size() == 1)
                            Utils.filteredInspection = tempFilterInspectionOrder.get(0);
                    }

                    results.count = filteredList.size();
                    results.values = filteredList;
                }
            }catch (Exception e){
                 e.printStackTrace();
            }
            return results;
        }

        //Invoked in the UI thread to publish the filtering results in the user interface.
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
                // Replaces the shown list with the result, then redraws and reports its size and
                // contents; the full list stays in tempList.
                orderInspectionArrayList = (ArrayList<OrderInspection>) results.values;
                notifyDataSetChanged();
                searchListener.onNoReports(orderInspectionArrayList.size());
                searchListener.navigateToDetailsScreen(orderInspectionArrayList);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Called with a row's inspection when its failed-sync icon is tapped.
     */
    public interface OnSyncFailedClickListener {
        void onSyncFailedClick(OrderInspection orderInspection);
    }
}
