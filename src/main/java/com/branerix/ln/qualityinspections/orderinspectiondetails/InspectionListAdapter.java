/*
 * Backs a list view of inspection orders and lets the user search it. getView inflates or recycles
 * a row and hands the order at that position to ViewHolder, which fills the order id, the
 * operation, a sync-state icon and up to four line-count labels. getFilter returns an OrdersFilter
 * that always searches the full list given to the constructor. publishResults swaps the displayed
 * list for the matches, redraws, and reports them to the SearchListener. The filter reads the
 * context saved by getView, so at least one row must have been drawn before a search that reaches
 * the origin lookup.
 */
package com.branerix.ln.qualityinspections.orderinspectiondetails;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.testresults.InspectionOrderTestData;
import com.branerix.ln.qualityinspections.testresults.LotSerial;

import java.util.ArrayList;

public class InspectionListAdapter extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * The list currently shown; it is replaced by each filter result, so counts and positions
     * always refer to the filtered list.
     */
    private ArrayList<InspectionOrder> inspectionOrderArrayList;
    /**
     * The full list given to the constructor, which every search runs against; filtering builds
     * new lists and never changes this one.
     */
    private final ArrayList<InspectionOrder> tempList;
    private SearchListener searchListener;

    /**
     * Both fields start as the same list object, so before any search the adapter shows every
     * order.
     */
    InspectionListAdapter(ArrayList<InspectionOrder> inspectionOrderArrayList) {
        this.inspectionOrderArrayList = inspectionOrderArrayList;
        this.tempList = inspectionOrderArrayList;
    }

    /**
     * Returns the displayed list, which after a search holds only the matching orders, not the
     * full set.
     */
    protected ArrayList<InspectionOrder> getOrders() {
        return this.inspectionOrderArrayList;
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    @Override
    public int getCount() {
        return inspectionOrderArrayList.size();
    }

    @Override
    public InspectionOrder getItem(int i) {
        return inspectionOrderArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;

        // Saved here because the filter needs a context for the origin lookup and has no other way
        // to get one.
        context = viewGroup.getContext();

        // A null view means a new row must be inflated and its holder attached as the tag;
        // otherwise the recycled row's holder is reused and overwritten by updateData.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_adapter_iorders, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.updateData(getItem(i), viewGroup.getContext());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new OrdersFilter();
    }

    /**
     * Receives every filter result: onNoReports gets the match count first, then navigateToDetails
     * gets the matched list itself.
     */
    interface SearchListener {
        void navigateToDetails(ArrayList<InspectionOrder> orderArrayList);

        void onNoReports(int itemCount);
    }

    private class ViewHolder {

        TextView iOrderId;
        TextView iLineCompleted;
        TextView iLinesActive;
        TextView iLinesFree;
        TextView iLinesPrinted;
        TextView iOperation;
        ImageView iSync;
        TextView warehouse;

        private ViewHolder(View view) {
            this.iOrderId = (TextView) view.findViewById(R.id.orderId);
            this.iLineCompleted = (TextView) view.findViewById(R.id.linesCompleted);
            this.iLinesActive = (TextView) view.findViewById(R.id.linesActive);
            this.iLinesFree = (TextView) view.findViewById(R.id.linesFree);
            this.iLinesPrinted = (TextView) view.findViewById(R.id.linesPrinted);
            this.iOperation = (TextView) view.findViewById(R.id.operation);
            this.iSync = (ImageView) view.findViewById(R.id.image_view_sync_failed);
        }

        /**
         * Every label and the icon are set on each call, because the row may be a recycled one
         * still showing another order.
         */
        private void updateData(InspectionOrder order, Context context) {
            this.iOrderId.setText(order.inspectionOrderId);
            // Rows whose origin equals "rou.ti", ignoring case, show the operation; others keep
            // its space but hide it.
            if (order.orderOrigin.equalsIgnoreCase("rou.ti")) {
                this.iOperation.setVisibility(View.VISIBLE);
            } else {
                this.iOperation.setVisibility(View.INVISIBLE);
            }
            this.iOperation.setText(order.operation);
            boolean isUnSyncedFound = false;
            String errorMessage = "";
            // Only the first unsynced test-data entry counts; its error message decides between
            // the fail icon and the plain sync icon.
            for (InspectionOrderTestData inspectionOrderTestData : order.inspectionOrderTestDataArrayList) {
                if (!inspectionOrderTestData.isSynced) {
                    isUnSyncedFound = true;
                    errorMessage = inspectionOrderTestData.errorMessage;
                    break;
                }
            }
            if (isUnSyncedFound) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    this.iSync.setImageResource(R.drawable.ic_sync_fail_enable);
                } else {
                    this.iSync.setImageResource(R.drawable.ic_sync_enable);
                }
                this.iSync.setVisibility(View.VISIBLE);
            } else {
                // The icon is hidden when every entry is synced, including when the order has no
                // test data.
                this.iSync.setVisibility(View.INVISIBLE);
            }

            // Line counts are written only when the order has lines. Every label is cleared
            // first, so a recycled row keeps no counts of the order it showed before.
            this.iLineCompleted.setText("");
            this.iLinesActive.setText("");
            this.iLinesFree.setText("");
            this.iLinesPrinted.setText("");
            if (order.inspectionOrderLineArrayList.size() > 0) {

                int completedCount = Utils.getCompletedCount(order);
                int activeCount = Utils.getActiveCount(order);
                int freeCount = Utils.getFreeCount(order);
                int printedCount = Utils.getPrintedCount(order);

                String activeValue = context.getString(R.string.linesActive, activeCount);
                String completedValue = context.getString(R.string.linesCompletedString, completedCount);
                String freeValue = context.getString(R.string.linesFree, freeCount);
                String printedValue = context.getString(R.string.linesPrinted, printedCount);

                // The branches pack the non-zero counts into the four labels in the fixed order
                // free, active, completed, printed, leaving later labels empty. For example
                // completed 3, active 0, free 2, printed 0 puts the free text in the first label
                // and the completed text in the second. When all four counts are zero no branch
                // matches and the labels stay cleared.
                if (completedCount == 0 && activeCount == 0 && freeCount == 0 && printedCount > 0) {
                    this.iLineCompleted.setText(printedValue);
                } else if (completedCount == 0 && activeCount == 0 && freeCount > 0 && printedCount == 0) {
                    this.iLineCompleted.setText(freeValue);
                } else if (completedCount == 0 && activeCount == 0 && freeCount > 0 && printedCount > 0) {
                    this.iLineCompleted.setText(freeValue);
                    this.iLinesActive.setText(printedValue);
                } else if (completedCount == 0 && activeCount > 0 && freeCount == 0 && printedCount == 0) {
                    this.iLineCompleted.setText(activeValue);
                } else if (completedCount == 0 && activeCount > 0 && freeCount == 0 && printedCount > 0) {
                    this.iLineCompleted.setText(activeValue);
                    this.iLinesActive.setText(printedValue);
                } else if (completedCount == 0 && activeCount > 0 && freeCount > 0 && printedCount == 0) {
                    this.iLineCompleted.setText(freeValue);
                    this.iLinesActive.setText(activeValue);
                } else if (completedCount == 0 && activeCount > 0 && freeCount > 0 && printedCount > 0) {
                    this.iLineCompleted.setText(freeValue);
                    this.iLinesActive.setText(activeValue);
                    this.iLinesFree.setText(printedValue);
                } else if (completedCount > 0 && activeCount == 0 && freeCount == 0 && printedCount == 0) {
                    this.iLineCompleted.setText(completedValue);
                } else if (completedCount > 0 && activeCount == 0 && freeCount == 0 && printedCount > 0) {
                    this.iLineCompleted.setText(completedValue);
                    this.iLinesActive.setText(printedValue);
                } else if (completedCount > 0 && activeCount == 0 && freeCount > 0 && printedCount == 0) {
                    this.iLineCompleted.setText(freeValue);
                    this.iLinesActive.setText(completedValue);
                } else if (completedCount > 0 && activeCount == 0 && freeCount > 0 && printedCount > 0) {
                    this.iLineCompleted.setText(freeValue);
                    this.iLinesActive.setText(completedValue);
                    this.iLinesFree.setText(printedValue);
                } else if (completedCount > 0 && activeCount > 0 && freeCount == 0 && printedCount == 0) {
                    this.iLineCompleted.setText(activeValue);
                    this.iLinesActive.setText(completedValue);
                } else if (completedCount > 0 && activeCount > 0 && freeCount == 0 && printedCount > 0) {
                    this.iLineCompleted.setText(activeValue);
                    this.iLinesActive.setText(completedValue);
                    this.iLinesFree.setText(printedValue);
                } else if (completedCount > 0 && activeCount > 0 && freeCount > 0 && printedCount == 0) {
                    this.iLineCompleted.setText(freeValue);
                    this.iLinesActive.setText(activeValue);
                    this.iLinesFree.setText(completedValue);
                } else if (completedCount > 0 && activeCount > 0 && freeCount > 0 && printedCount > 0) {
                    this.iLineCompleted.setText(freeValue);
                    this.iLinesActive.setText(activeValue);
                    this.iLinesFree.setText(completedValue);
                    this.iLinesPrinted.setText(printedValue);
                }
            }
        }
    }

    /**
     * Runs a case-insensitive search over the full list, first on lot or serial numbers, then on
     * order references, item text and origin description.
     */
    private class OrdersFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            final FilterResults filterResults = new FilterResults();
            try {
                // A query that is empty or only spaces returns the full list unchanged.
                if (TextUtils.isEmpty(charSequence.toString().trim())) {
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    // Lowercased here, so the contains checks below compare lowercased field
                    // values against a lowercased query.
                    String filterString = charSequence.toString().toLowerCase().trim();

                    final ArrayList<InspectionOrder> iOrdersList = new ArrayList<>();

                    for (int i = 0; i < tempList.size(); i++) {

                        boolean serialNumberNotFound = true;
                        boolean lotNumberNotFound = true;

                        // A lot or serial match must be exact, ignoring case. For each entry the
                        // serial number is compared when present, and only otherwise the lot; a
                        // lot is never compared when the same entry has a serial number.
                        for (LotSerial lotSerial : tempList.get(i).lotSerials) {
                            if (!lotSerial.serialNumber.isEmpty()) {
                                if (lotSerial.serialNumber.equalsIgnoreCase(filterString)) {
                                    serialNumberNotFound = false;
                                    lotNumberNotFound = false;
                                    break;
                                }
                            } else if (!lotSerial.lot.isEmpty()) {
                                if (lotSerial.lot.equalsIgnoreCase(filterString)) {
                                    serialNumberNotFound = false;
                                    lotNumberNotFound = false;
                                    break;
                                }
                            }
                        }

                        String orderNumber, orderNumberOp;

                        // Builds the order reference joined with backslashes: order number and
                        // operation for "rou.ti" orders, else order number, line and sequence. For
                        // example order 100 with operation 20 gives 100\20.
                        if (tempList.get(i).orderOrigin.equalsIgnoreCase("rou.ti")) {
                            orderNumber = tempList.get(i).orderNumber + "\\" + tempList.get(i).operation;
                        } else {
                            orderNumber = tempList.get(i).orderNumber + "\\" + tempList.get(i).lineNumber + "\\" + tempList.get(i).sequenceNumber;
                        }


                        // The same reference joined with slashes, so a query typed either way
                        // matches; for order 100 with operation 20, the query 100/2 matches
                        // 100/20.
                        if (tempList.get(i).orderOrigin.equalsIgnoreCase("rou.ti")) {
                            orderNumberOp = tempList.get(i).orderNumber + "/" + tempList.get(i).operation;
                        } else {
                            orderNumberOp = tempList.get(i).orderNumber + "/" + tempList.get(i).lineNumber + "/" + tempList.get(i).sequenceNumber;
                        }

                        if (serialNumberNotFound && lotNumberNotFound) {
                            // Without a lot or serial match, the order is kept if the query is a
                            // substring of the order number, either joined reference, the
                            // inspection order id, the item, the item description or the origin
                            // description. The origin description is looked up only when none of
                            // the earlier fields match.
                            if (tempList.get(i).orderNumber.toLowerCase().contains(filterString) || orderNumber.toLowerCase().contains(filterString) || orderNumberOp.toLowerCase().contains(filterString)
                                    || tempList.get(i).inspectionOrderId.toLowerCase().contains(filterString)) {
                                iOrdersList.add(tempList.get(i));
                            } else if (tempList.get(i).item.toLowerCase().contains(filterString) || tempList.get(i).itemDescription.toLowerCase().contains(filterString)
                                    || Utils.getOriginValue(tempList.get(i).orderOrigin, XMLParser.getInstance(context).getOrigins()).toLowerCase().contains(filterString)) {
                                iOrdersList.add(tempList.get(i));
                            }
                        } else {
                            // An exact lot or serial match keeps the order without checking any
                            // other field.
                            iOrdersList.add(tempList.get(i));
                        }
                    }
                    filterResults.count = iOrdersList.size();
                    filterResults.values = iOrdersList;
                }
            } catch (Exception e) {
                // If any step throws, the results are returned as they stand; when this happens
                // before values is set, values stays null and count zero.
                e.printStackTrace();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            try {
                // Replaces the shown list with the matches, so getCount, getItem and getOrders now
                // see only the filtered orders.
                inspectionOrderArrayList = (ArrayList<InspectionOrder>) filterResults.values;
                notifyDataSetChanged();
                // Without a listener set, the list is still swapped and redrawn before this call
                // throws and is caught.
                searchListener.onNoReports(inspectionOrderArrayList.size());
                searchListener.navigateToDetails(inspectionOrderArrayList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
