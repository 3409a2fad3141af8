/*
 * Shows the inspection order list screen inside MainActivity and serves as that activity's view
 * callback. Views are looked up in onViewCreated. onActivityCreated runs after that; it makes the
 * activity the click listener for the period and refresh buttons and calls setRequestPeriod with
 * null. The activity then calls back through OnViewInitialized to install the adapter, switch the
 * empty-state text and set the period label.
 */
package com.branerix.ln.qualityinspections.inspectionorderslist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branerix.ln.qualityinspections.AnalyticsService;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspectionListAdapter;

public class InspectionsFragment extends Fragment implements MainActivity.OnViewInitialized {

    private ListView mInspectionList;
    private View mView;
    private MainActivity mActivity;
    private TextView mPeriodText;
    private InspectionListAdapter mInspectionListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inspections, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        // The header reads as the two string resources joined by a slash; it is skipped when the
        // layout has no such view.
        TextView inspectionOrderItem = view.findViewById(R.id.inspection_item);
        if (inspectionOrderItem != null) {
            inspectionOrderItem.setText(getString(R.string.inspection_order) + "/" +
                    getString(R.string.item));
        }
        mPeriodText = view.findViewById(R.id.periodText);
        mInspectionList = view.findViewById(R.id.inspections_list);
        mInspectionList.setSelector(R.color.internal_grey_10);
        AnalyticsService.getInstance().trackPage("Inspections Page Launch - Android",
                getLifecycle());
        AnalyticsService.getInstance().trackPageEvent("Inspections Page Launch Event - Android");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the host is any other activity; the activity
        // handles clicks on the three buttons below.
        mActivity = (MainActivity) getActivity();
        mView.findViewById(R.id.nextPeriod).setOnClickListener(mActivity);
        mView.findViewById(R.id.previousPeriod).setOnClickListener(mActivity);
        mView.findViewById(R.id.refreshAndSync).setOnClickListener(mActivity);
        mActivity.setRequestPeriod(null);
    }

    /**
     * Does nothing until onViewCreated has found the list view; item clicks go to the activity
     * stored in onActivityCreated.
     */
    @Override
    public void setupList(InspectionListAdapter inspectionListAdapter) {
        if (mInspectionList != null) {
            mInspectionList.setAdapter(inspectionListAdapter);
            mInspectionList.setOnItemClickListener(mActivity);
        }
    }

    @Override
    public void setupOrderInspList(OrderInspectionListAdapter orderInspectionListAdapter) {

    }

    /**
     * true shows the no-orders text and removes the list from the layout with GONE; false does the
     * reverse.
     */
    @Override
    public void noInspectionOrders(boolean isTrue) {
        if (isTrue) {
            mView.findViewById(R.id.no_inspection_orders_text).setVisibility(View.VISIBLE);
            mInspectionList.setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.no_inspection_orders_text).setVisibility(View.GONE);
            mInspectionList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void noOrderInspections(boolean isTrue) {

    }

    /**
     * mPeriodText is found in onViewCreated, so this must only be called after that.
     */
    @Override
    public void setPeriodText(String text) {
        mPeriodText.setText(text);
    }
}
