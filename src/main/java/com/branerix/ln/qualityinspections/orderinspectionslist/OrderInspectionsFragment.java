/*
 * Shows the order inspections screen inside MainActivity: it inflates the layout, looks up the
 * list and period views once the view exists, and then wires the period and refresh buttons to the
 * activity. The activity drives the screen through the OnViewInitialized callbacks, handing in the
 * adapter, toggling the empty-state text and setting the period text. When a failed-sync icon is
 * tapped, the adapter calls back here and the row's error message is shown in an alert.
 */
package com.branerix.ln.qualityinspections.orderinspectionslist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branerix.ln.qualityinspections.AnalyticsService;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionListAdapter;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;

public class OrderInspectionsFragment extends Fragment implements MainActivity.OnViewInitialized,
        OrderInspectionListAdapter.OnSyncFailedClickListener {

    private View mView;
    private MainActivity mActivity;
    private TextView mPeriodText;
    private ListView mOrderInspectionsList;
    private OrderInspectionListAdapter orderInspectionListAdapter;

    public OrderInspectionsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_inspections, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so later callbacks can find views; they rely on onViewCreated having run first.
        mView = view;
        TextView inspectionItem = mView.findViewById(R.id.inspection_item);
        if (inspectionItem != null) {
            inspectionItem.setText(getString(R.string.orderInspection));
        }

        mPeriodText = view.findViewById(R.id.periodText);

        mOrderInspectionsList = view.findViewById(R.id.order_inspections_list);
        mOrderInspectionsList.setSelector(R.color.internal_grey_10);

        // Page tracking is tied to this lifecycle and runs again each time the view is recreated.
        AnalyticsService.getInstance().trackPage("Order Inspections Page Launch - Android", getLifecycle());
        AnalyticsService.getInstance().trackPageEvent(" Order Inspections Page Launch Event - Android");

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be MainActivity, since the cast and the button listeners depend on it.
        mActivity = (MainActivity) getActivity();

        // The period and refresh buttons are handled by the activity itself, not by this fragment.
        mView.findViewById(R.id.nextPeriod).setOnClickListener(mActivity);
        mView.findViewById(R.id.previousPeriod).setOnClickListener(mActivity);
        mView.findViewById(R.id.refreshAndSync).setOnClickListener(mActivity);
        mActivity.setRequestPeriod(null);
    }

    @Override
    public void setupOrderInspList(OrderInspectionListAdapter orderInspectionListAdapter) {
        // Skipped when the list view does not exist yet; item clicks go to the activity, and
        // failed-sync taps come back to this fragment.
        if (null != mOrderInspectionsList) {
            mOrderInspectionsList.setAdapter(orderInspectionListAdapter);
            mOrderInspectionsList.setOnItemClickListener(mActivity);
            orderInspectionListAdapter.setSyncFailedListener(this);
        }
    }

    @Override
    public void noOrderInspections(boolean status) {
        // true shows the no-inspections text in place of the list; false shows the list again.
        if (status) {
            mView.findViewById(R.id.no_order_inspection_text).setVisibility(View.VISIBLE);
            mOrderInspectionsList.setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.no_order_inspection_text).setVisibility(View.GONE);
            mOrderInspectionsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This screen has no inspection-order list, so this callback and setupList do nothing here.
     */
    @Override
    public void noInspectionOrders(boolean status) {

    }

    @Override
    public void setupList(InspectionListAdapter inspectionListAdapter) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setPeriodText(String period) {
        mPeriodText.setText(period);
    }

    @Override
    public void onSyncFailedClick(OrderInspection orderInspection) {
        // Shows the row's stored error message with an empty title and an OK button.
        Utils.showAlert(getContext(), "",
                orderInspection.errorMessage,
                getString(R.string.ok),
                null, null, null);
    }
}
