/*
 * Backs a list of inspection orders with one row per order, and narrows that list by search text.
 * The adapter holds two references: the full list given at construction, and the list currently
 * shown. getCount, getItem and getView read only the shown list. getView reuses row views through
 * a ViewHolder kept in the view tag, then fills the row from one order: its ids and labels, a sync
 * status icon, and up to four line-count texts. Filtering searches the full list; on publish it
 * swaps the shown list, redraws, and reports the new list to the SearchListener.
 */
package com.branerix.ln.qualityinspections.inspectionorderslist;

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
import com.branerix.ln.qualityinspections.testresults.InspectionOrderTestData;

import java.util.ArrayList;

public class InspectionListAdapter extends BaseAdapter implements Filterable {

    /**
     * Set from the parent of each row in getView; the filter passes this context to Utils when
     * matching search text.
     */
    private Context context;
    /**
     * The list the adapter displays; it starts as the constructor's list and is replaced by each
     * published filter result.
     */
    private ArrayList<InspectionOrder> inspectionOrderArrayList;
    /**
     * The full, unfiltered list; every search runs against it, and an empty search makes it the
     * shown list again.
     */
    private final ArrayList<InspectionOrder> tempList;
    /**
     * Receives every published filter result, so set it before any filtering starts, because
     * publishResults calls it directly.
     */
    private SearchListener searchListener;

    /**
     * Both fields point at the same list object, so until a filter publishes, changes made through
     * getOrders also change the full list that searches run against.
     */
    public InspectionListAdapter(ArrayList<InspectionOrder> list) {
        this.inspectionOrderArrayList = list;
        this.tempList = list;
    }

    /**
     * Returns the shown list itself, which after a search is the filtered result rather than every
     * order.
     */
    public ArrayList<InspectionOrder> getOrders() {
        return inspectionOrderArrayList;
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    @Override
    public int getCount() {
        return inspectionOrderArrayList.size();
    }

    @Override
    public InspectionOrder getItem(int pos) {
        return inspectionOrderArrayList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
        //just return 0 if your list items do not have an Id variable.
    }

    /**
     * Reuses convertView when the list supplies one and reads its holder back from the tag;
     * otherwise it inflates the row layout without attaching it to the parent and stores a new
     * holder in the tag. The row is then refilled in full, because a recycled view still carries
     * the previous order's text and visibility.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        this.context = parent.getContext();
        View rowView = convertView;
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            rowView = layoutInflater.inflate(R.layout.layout_adapter_iorders, parent, false);
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.updateData(getItem(position), parent.getContext());
        return rowView;
    }

    /**
     * Each call returns a new filter object, and the filter keeps no state of its own between
     * searches.
     */
    @Override
    public Filter getFilter() {
        return new OrdersFilter();
    }

    /**
     * Callback for filter results: onNoReports gets the size of the published list, then
     * navigateToDetails gets the list itself, always in that order.
     */
    interface SearchListener {

        void navigateToDetails(ArrayList<InspectionOrder> orders);

        void onNoReports(int count);
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private class ViewHolder {

        TextView iOrderId;
        TextView warehouse;
        TextView iOperation;
        TextView reInspection;
        LinearLayout reInspectionlabelLayout;
        TextView iLinesActive;
        TextView iLinesFree;
        TextView iLinesPrinted;
        TextView iLineCompleted;
        ImageView iSync;

        private ViewHolder(View view) {
            this.iOrderId = (TextView) view
                    .findViewById(R.id.orderId);
            this.warehouse = (TextView) view
                    .findViewById(R.id.warehouse);
            this.iOperation = (TextView) view
                    .findViewById(R.id.operation);
            this.reInspection = (TextView) view
                    .findViewById(R.id.reInspection);
            this.reInspectionlabelLayout = (LinearLayout) view
                    .findViewById(R.id.reInspectionLabelLayout);
            this.iLineCompleted = (TextView) view.findViewById(R.id.linesCompleted);
            this.iLinesActive = (TextView) view.findViewById(R.id.linesActive);
            this.iLinesFree = (TextView) view.findViewById(R.id.linesFree);
            this.iLinesPrinted = (TextView) view.findViewById(R.id.linesPrinted);
            this.iSync = (ImageView) view.findViewById(R.id.image_view_sync_failed);
        }

        /**
         * A null warehouse, operation or re-inspection value is shown as empty text. The
         * re-inspection label is shown only for a non-empty re-inspection order; both null and ""
         * hide it.
         */
        private void updateData(InspectionOrder inspectionOrder, Context context) {
            this.iOrderId.setText(inspectionOrder.inspectionOrderId);
            this.warehouse.setText(inspectionOrder.warehouse != null ? inspectionOrder.warehouse : "");
            this.reInspection.setText(inspectionOrder.reInspectionOrder != null ? inspectionOrder.reInspectionOrder : "");
            this.iOperation.setText(inspectionOrder.operation != null ? inspectionOrder.operation : "");
            if ((inspectionOrder.reInspectionOrder != null) && !inspectionOrder.reInspectionOrder.isEmpty())
                this.reInspectionlabelLayout.setVisibility(View.VISIBLE);
            else
                this.reInspectionlabelLayout.setVisibility(View.GONE);

            // Only the first test-data entry that is not synced decides the icon: a non-empty
            // error message on it gives the failure icon, otherwise the plain sync icon is used.
            // When every entry is synced, or there are none, the icon is set to INVISIBLE, which
            // unlike GONE keeps its space in the row.
            boolean shouldShowSyncFailIcon = false;
            String errorMessage = "";
            for (InspectionOrderTestData testData : inspectionOrder.inspectionOrderTestDataArrayList) {
                if (!testData.isSynced) {
                    shouldShowSyncFailIcon = true;
                    errorMessage = testData.errorMessage;
                    break;
                }
            }
            if (shouldShowSyncFailIcon) {
                if (!TextUtils.isEmpty(errorMessage))
                    iSync.setImageResource(R.drawable.ic_sync_fail_enable);
                else
                    iSync.setImageResource(R.drawable.ic_sync_enable);
                iSync.setVisibility(View.VISIBLE);
            } else
                iSync.setVisibility(View.INVISIBLE);

            String itemLineCompletedStatus = "0";
            String linesActiveStatus = "0";
            String linesFreeStatus = "0";
            String linesPrintedStatus = "0";
            // The four text views act as slots filled in order. Only non-zero counts are shown,
            // always in the sequence free, active, completed, printed. For example, completed 2,
            // free 1, active 0, printed 0 puts the free text in the first slot and the completed
            // text in the second.
            // Hide every slot first, so slots left over from a recycled row do not show stale
            // counts. When all four counts are 0, or there are no lines, no slot is shown.
            this.iLineCompleted.setVisibility(View.GONE);
            this.iLinesActive.setVisibility(View.GONE);
            this.iLinesFree.setVisibility(View.GONE);
            this.iLinesPrinted.setVisibility(View.GONE);
            // The view named iLineCompleted is always the first slot, iLinesActive the second and
            // iLinesFree the third; iLinesPrinted is filled only when all four counts are
            // non-zero. A view's name therefore does not tell which count it shows.
            if (inspectionOrder.inspectionOrderLineArrayList.size() > 0) {
                int linesCompleted = Utils.getCompletedCount(inspectionOrder);
                int linesActive = Utils.getActiveCount(inspectionOrder);
                int linesFree = Utils.getFreeCount(inspectionOrder);
                int linesPrinted = Utils.getPrintedCount(inspectionOrder);
                // Each status text is formatted from a string resource with the count as its
                // argument; these values replace the "0" defaults before any text is set.
                linesActiveStatus = context.getString(R.string.linesActive, linesActive);
                linesFreeStatus = context.getString(R.string.linesFree, linesFree);
                linesPrintedStatus = context.getString(R.string.linesPrinted, linesPrinted);
                itemLineCompletedStatus = context.getString(R.string.linesCompletedString, linesCompleted);

                // There is one branch for each combination of zero and positive counts that has at
                // least one positive, fifteen in all. Example: completed 3, active 0, free 2,
                // printed 1 reaches the completed-free-printed branch, which puts free in slot
                // one, completed in slot two and printed in slot three. A negative count matches
                // no branch and leaves every slot hidden.
                if (linesCompleted == 0 && linesActive == 0 && linesFree == 0 && linesPrinted > 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesPrintedStatus);
                } else if (linesCompleted == 0 && linesActive == 0 && linesFree > 0 && linesPrinted == 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesFreeStatus);
                } else if (linesCompleted == 0 && linesActive == 0 && linesFree > 0 && linesPrinted > 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLinesActive.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesFreeStatus);
                    this.iLinesActive.setText(linesPrintedStatus);
                } else if (linesCompleted == 0 && linesActive > 0 && linesFree == 0 && linesPrinted == 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesActiveStatus);
                } else if (linesCompleted == 0 && linesActive > 0 && linesFree == 0 && linesPrinted > 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLinesActive.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesActiveStatus);
                    this.iLinesActive.setText(linesPrintedStatus);
                } else if (linesCompleted == 0 && linesActive > 0 && linesFree > 0 && linesPrinted == 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLinesActive.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesFreeStatus);
                    this.iLinesActive.setText(linesActiveStatus);
                } else if (linesCompleted == 0 && linesActive > 0 && linesFree > 0 && linesPrinted > 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLinesActive.setVisibility(View.VISIBLE);
                    this.iLinesFree.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesFreeStatus);
                    this.iLinesActive.setText(linesActiveStatus);
                    this.iLinesFree.setText(linesPrintedStatus);
                } else if (linesCompleted > 0 && linesActive == 0 && linesFree == 0 && linesPrinted == 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(itemLineCompletedStatus);
                } else if (linesCompleted > 0 && linesActive == 0 && linesFree == 0 && linesPrinted > 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLinesActive.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(itemLineCompletedStatus);
                    this.iLinesActive.setText(linesPrintedStatus);
                } else if (linesCompleted > 0 && linesActive == 0 && linesFree > 0 && linesPrinted == 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLinesActive.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesFreeStatus);
                    this.iLinesActive.setText(itemLineCompletedStatus);
                } else if (linesCompleted > 0 && linesActive == 0 && linesFree > 0 && linesPrinted > 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLinesActive.setVisibility(View.VISIBLE);
                    this.iLinesFree.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesFreeStatus);
                    this.iLinesActive.setText(itemLineCompletedStatus);
                    this.iLinesFree.setText(linesPrintedStatus);
                } else if (linesCompleted > 0 && linesActive > 0 && linesFree == 0 && linesPrinted == 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLinesActive.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesActiveStatus);
                    this.iLinesActive.setText(itemLineCompletedStatus);
                } else if (linesCompleted > 0 && linesActive > 0 && linesFree == 0 && linesPrinted > 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLinesActive.setVisibility(View.VISIBLE);
                    this.iLinesFree.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesActiveStatus);
                    this.iLinesActive.setText(itemLineCompletedStatus);
                    this.iLinesFree.setText(linesPrintedStatus);
                } else if (linesCompleted > 0 && linesActive > 0 && linesFree > 0 && linesPrinted == 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLinesActive.setVisibility(View.VISIBLE);
                    this.iLinesFree.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesFreeStatus);
                    this.iLinesActive.setText(linesActiveStatus);
                    this.iLinesFree.setText(itemLineCompletedStatus);
                } else if (linesCompleted > 0 && linesActive > 0 && linesFree > 0 && linesPrinted > 0) {
                    this.iLineCompleted.setVisibility(View.VISIBLE);
                    this.iLinesActive.setVisibility(View.VISIBLE);
                    this.iLinesFree.setVisibility(View.VISIBLE);
                    this.iLinesPrinted.setVisibility(View.VISIBLE);
                    this.iLineCompleted.setText(linesFreeStatus);
                    this.iLinesActive.setText(linesActiveStatus);
                    this.iLinesFree.setText(itemLineCompletedStatus);
                    this.iLinesPrinted.setText(linesPrintedStatus);
                }
            }
        }
    }

    /**
     * android.widget.Filter runs performFiltering on a worker thread and publishResults on the
     * main thread, so only publishResults touches the shown list and the views.
     */
    private class OrdersFilter extends Filter {

        /**
         * A blank or whitespace-only constraint returns the full list unchanged. Any other
         * constraint is lowercased and trimmed, so "  AB12 " becomes "ab12", and Utils matches it
         * against the full list. If anything throws, the results object is returned as created,
         * with no values or count set.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            try {
                if (TextUtils.isEmpty(constraint.toString().trim())) {
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    String filterCriteria = constraint.toString().toLowerCase().trim();
                    ArrayList<InspectionOrder> filteredList = Utils.getFilteredInspectionOrders(tempList, filterCriteria, context);
                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return filterResults;
        }

        /**
         * Swaps in the result list and redraws before calling the listener, so the listener sees
         * the same list the rows now display. Any exception is printed and not rethrown.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            try {
                inspectionOrderArrayList = (ArrayList<InspectionOrder>)filterResults.values;
                notifyDataSetChanged();
                searchListener.onNoReports(inspectionOrderArrayList.size());
                searchListener.navigateToDetails(inspectionOrderArrayList);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
