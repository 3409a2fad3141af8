/*
 * Shows one inspection order's header and the measurements of one sample part at a time, lets the
 * user step through the parts, filter measurements, open a row for editing, change lot or serial
 * numbers and reach attachments. Intent extras feed initViews, which builds sampleParts and sets
 * partsCount and testData to the starting part; setOrderDetails then fills the header and rebuilds
 * the measurement adapter from testData, and next/previous clicks repeat that for another part.
 * Public update methods write edited values into the adapter row and the order's own test data,
 * then set RESULT_OK carrying the order. Network replies come back through the callbacks and are
 * told apart by request type, "attachments" or "change_request".
 */
package com.branerix.ln.qualityinspections.testresults;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.branerix.ln.qualityinspections.AnalyticsService;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.attachments.AttachmentsActivity;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrderLine;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.BDERequest;
import com.branerix.ln.qualityinspections.network.BDEResponse;
import com.branerix.ln.qualityinspections.network.NetworkAdapter;
import com.branerix.ln.qualityinspections.network.OnNetworkResponseCallbacks;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.offline.TableQuery;
import com.branerix.ln.qualityinspections.sharedpreferences.LoginSession;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class SampleTestDataActivity extends BaseActivity implements View.OnClickListener, TabLayout.BaseOnTabSelectedListener, AdapterView.OnItemClickListener, OnNetworkResponseCallbacks {

    private TabLayout tabLayout;
    /**
     * Replaced by the parcelable from the intent in initViews; the default only matters when there
     * are no extras.
     */
    private InspectionOrder inspectionOrder = new InspectionOrder();
    private TextView bodyTitleTextView;
    private ImageView sampleTestPrev, sampleTestNext;
    private ViewFlipper viewFlipper;
    private TextView itemTextView, orderNameTextView, orderNumberTextView, inspOrderIdTextView, attachmentsTextView, operationNumberTextView, whwcTextView, reInspection, whwcValueTextView;
    private LinearLayout sampleLayout;
    private TextView serialHeading, lotHeading, sampleNumberTextView;
    private ListView testDataList;
    private SamplePartsMeasurementsAdapter samplePartsMeasurementsAdapter;
    private SearchView searchView;
    /**
     * Position within the adapter's current list, which may be filtered by the search box, not
     * within sampleParts.
     */
    private int listItemClickPosition;
    /**
     * Ordered parts of the current sample; next and previous move through this list by index.
     */
    private ArrayList<InspectionOrderTestData> sampleParts;
    /**
     * Index into sampleParts of the part on screen; kept between 0 and size - 1 by the next and
     * previous handlers.
     */
    private int partsCount = 0;
    /**
     * Set once a test-data dialog confirms, so leaving by back or up returns RESULT_OK with
     * "isAutoRefresh".
     */
    private Boolean isAutoRefresh = false;
    /**
     * Part and sample from a scanned serial; they pick the starting part and are cleared after the
     * first setOrderDetails match so later part changes use testData alone.
     */
    private String serialSamplePart, serialSample;
    private XMLParser xmlParser;

    /**
     * Filters the measurement list on both submit and every keystroke; when there is no test data
     * the adapter is null and the query is ignored. Returning false leaves the SearchView's own
     * handling in place.
     */
    SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (samplePartsMeasurementsAdapter != null)
                samplePartsMeasurementsAdapter.getFilter().filter(query);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (samplePartsMeasurementsAdapter != null)
                samplePartsMeasurementsAdapter.getFilter().filter(newText);
            return false;
        }
    };
    /**
     * The part currently shown; its sample and samplePart choose which measurements
     * setOrderDetails lists.
     */
    private InspectionOrderTestData testData = new InspectionOrderTestData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackLogThread("SampleTestDataActivity Created");
        AnalyticsService.getInstance().trackPage("SampleTestData - Android", getLifecycle());
        setContentView(R.layout.activity_sample_test_data);
        // getSupportActionBar can return null, so the action bar setup is wrapped and initViews
        // still runs if it fails.
        try {
            setScreenTitle(R.string.orderDetails);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        initViews();
    }

    /**
     * Used when the sample has a single part, so there is nothing to step to.
     */
    private void hideNextPrev() {
        findViewById(R.id.activity_sample_test_previous).setVisibility(View.GONE);
        findViewById(R.id.activity_sample_test_next).setVisibility(View.GONE);
        findViewById(R.id.activity_sample_test_previous_word).setVisibility(View.GONE);
        findViewById(R.id.activity_sample_test_next_word).setVisibility(View.GONE);
    }

    /**
     * Reads the extras, binds views, picks the starting part, sets up tabs, fills details through
     * setOrderDetails and loads the attachment count. Without extras it returns before binding
     * anything, so no order data is shown.
     */
    private void initViews() {
        xmlParser = XMLParser.getInstance(this);
        final Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }

        inspectionOrder = bundle.getParcelable("bundle_order_insp");
        testData = bundle.getParcelable("bundle_order_test_data");
        serialSamplePart = bundle.getString("serialSamplePart");
        serialSample = bundle.getString("serialSample");

        searchView = findViewById(R.id.activity_sample_test_search);
        searchView.setOnQueryTextListener(onQueryTextListener);

        attachmentsTextView = findViewById(R.id.activity_sample_attachments);
        findViewById(R.id.activity_sample_attachments).setOnClickListener(this);

        sampleTestPrev = findViewById(R.id.activity_sample_test_previous);
        sampleTestPrev.setOnClickListener(this);
        sampleTestNext = findViewById(R.id.activity_sample_test_next);
        sampleTestNext.setOnClickListener(this);

        testDataList = findViewById(R.id.activity_sample_test_measurements_list);
        testDataList.setOnItemClickListener(this);

        bodyTitleTextView = findViewById(R.id.activity_sample_test_part_text);
        itemTextView = findViewById(R.id.activity_sample_test_item_text);
        orderNameTextView = findViewById(R.id.activity_sample_test_order_name_text);
        orderNumberTextView = findViewById(R.id.activity_sample_test_order_id_text);
        inspOrderIdTextView = findViewById(R.id.activity_sample_test_insp_order_id_text);
        operationNumberTextView = findViewById(R.id.activity_sample_test_operation_number_text);
        whwcTextView = findViewById(R.id.activity_sample_test_warehouse_or_work_center_text);
        whwcValueTextView = findViewById(R.id.activity_sample_test_warehouse_or_work_center_id_text);
        reInspection = findViewById(R.id.reInspection);
        sampleNumberTextView = findViewById(R.id.activity_sample_test_sample_number_text);
        sampleLayout = findViewById(R.id.activity_sample_test_operation_name_layout);

        // Built from the incoming test data's sample and the order's full test-data list;
        // everything below indexes into it.
        sampleParts = Utils.getSampleParts(testData.sample, inspectionOrder.inspectionOrderTestDataArrayList);

        String bodyTitle = "";

        int position = 0;
        // position ends as the index of the part whose samplePart equals serialSamplePart,
        // ignoring case, and the title is that part's; without a match it is the first part's.
        // A matching serialSamplePart must be numeric or parseInt throws.
        for (int i = 0; i < sampleParts.size(); i++) {
            if (sampleParts.get(i).samplePart.equalsIgnoreCase(serialSamplePart)) {
                bodyTitle = getString(R.string.partCount, Integer.parseInt(serialSamplePart), sampleParts.size());
                position = i;
                break;
            } else {
                bodyTitle = getString(R.string.partCount, ((partsCount + 1)), sampleParts.size());
            }
        }
        // An empty list leaves testData as received and the part title unset.
        if (!sampleParts.isEmpty()) {
            if (sampleParts.size() == 1) {
                hideNextPrev();
                testData = sampleParts.get(0);
                bodyTitleTextView.setText(bodyTitle);
            } else {
                // Starts at the scanned serial's part (position), else at the first part.
                partsCount = position;
                testData = sampleParts.get(position);
                bodyTitleTextView.setText(bodyTitle);

                // With 3 parts and a start at index 2 (the last), previous is drawn enabled and
                // next disabled; any other start draws previous disabled and next enabled.
                if (position >= sampleParts.size() - 1) {
                    sampleTestPrev.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_prev_enable));
                    sampleTestNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_next_disabled));
                } else {
                    sampleTestPrev.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_prev_disabled));
                    sampleTestNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_next_enable));
                }
            }
        }
        // Tabs are only set up when the layout contains the view flipper.
        if (findViewById(R.id.activity_sample_test_view_flipper) != null) {
            viewFlipper = findViewById(R.id.activity_sample_test_view_flipper);
            tabLayout = findViewById(R.id.activity_sample_test_tabs);
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.details)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.measurements)));
            // The measurements tab (index 1) is selected before the listener is attached, so
            // onTabSelected doesn't run for this first selection and the children's visibility is
            // set by hand.
            tabLayout.getTabAt(1).select();
            viewFlipper.getChildAt(1).setVisibility(View.VISIBLE);
            viewFlipper.getChildAt(0).setVisibility(View.INVISIBLE);
            tabLayout.addOnTabSelectedListener(this);
        }

        // Must run after testData and sampleParts are final, since it builds the list from them.
        setOrderDetails();

        // Offline users get a count of locally stored attachment rows for this user and order;
        // online users trigger a download whose reply updates the label in onSuccess.
        UserData currentLoggedInUser = XMLParser.getInstance(this).getCurrentLoggedInUser();
        if (currentLoggedInUser.isOffline) {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Attachments";
            tableQuery.where = "userId=? AND inspectionOrderID=?";
            tableQuery.selectionArgs = new String[]{currentLoggedInUser.userId, inspectionOrder.inspectionOrderId};
            long attachmentsSize = QIDBOperations.getInstance(this).getDataCount(tableQuery);

            attachmentsTextView.setText(getString(R.string.attachments) + " (" + attachmentsSize + ")");
        } else {
            downloadAttachments();
        }

        // The operation/sample layout is shown only when orderOrigin equals "rou.ti", ignoring
        // case.
        if (inspectionOrder.orderOrigin.equalsIgnoreCase("rou.ti")) {
            sampleLayout.setVisibility(View.VISIBLE);
        } else {
            sampleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_ATTACHMENTS is used when opening AttachmentsActivity; the count is refreshed
        // only when that screen returns RESULT_OK.
        if (requestCode == REQUEST_CODE_ATTACHMENTS && resultCode == RESULT_OK) {
            // Same count logic as in initViews; any exception is printed and the label keeps its
            // previous count.
            try {

                UserData currentLoggedInUser = XMLParser.getInstance(this).getCurrentLoggedInUser();
                if (currentLoggedInUser.isOffline) {
                    TableQuery tableQuery = new TableQuery();
                    tableQuery.tableName = "Attachments";
                    tableQuery.where = "userId=? AND inspectionOrderID=?";
                    tableQuery.selectionArgs = new String[]{currentLoggedInUser.userId, inspectionOrder.inspectionOrderId};
                    long attachmentsSize = QIDBOperations.getInstance(this).getDataCount(tableQuery);
                    attachmentsTextView.setText(getString(R.string.attachments) + " (" + attachmentsSize + ")");
                } else {
                    downloadAttachments();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The base class still receives every result, including ones handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests the attachment list for this order; the reply arrives in onSuccess, onErrorCallback
     * or the other network callbacks, each of which hides the progress indicator.
     */
    private void downloadAttachments() {
        UserData currentLoggedInUser = XMLParser.getInstance(this).getCurrentLoggedInUser();
        // Skipped when offline or when there is no access token, in which case no progress
        // indicator is shown.
        if (currentLoggedInUser.isOffline) return;
        if (TextUtils.isEmpty(LoginSession.getInstance().getAccessToken()))
            return;
        showProgress();
        new NetworkAdapter(this).apiRequest(getDownloadRequest(inspectionOrder.inspectionOrderId), this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up navigation reports the auto-refresh flag to the caller the same way onBackPressed
        // does.
        if (menuItem.getItemId() == android.R.id.home) {
            if (isAutoRefresh) {
                Intent intent = new Intent();
                intent.putExtra("isAutoRefresh", isAutoRefresh);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before the activity finishes, otherwise it is lost
        if (isAutoRefresh) {
            Intent intent = new Intent();
            intent.putExtra("isAutoRefresh", isAutoRefresh);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
        finish();
    }

    /**
     * Fills the header from inspectionOrder and the measurement list from testData. It runs on
     * every part change, replacing the adapter each time, and any exception is printed so a partly
     * filled screen still appears.
     */
    private void setOrderDetails() {
        try {
            itemTextView.setText(inspectionOrder.itemDescription);
            String orderValue = Utils.getOriginValue(inspectionOrder.orderOrigin, XMLParser.getInstance(this).getOrigins());
            orderNameTextView.setText(orderValue + " " + getString(R.string.order));
            // Written as order number, a literal backslash between spaces, then line number.
            orderNumberTextView.setText(inspectionOrder.orderNumber + " \\ " + inspectionOrder.lineNumber);
            inspOrderIdTextView.setText(inspectionOrder.inspectionOrderId);

            if (!TextUtils.isEmpty(inspectionOrder.operation)) {
                operationNumberTextView.setText(inspectionOrder.operation);
            }

            // Title should be either Warehouse or Work Center depending on the kind of the order
            if (!TextUtils.isEmpty(inspectionOrder.workcenter)) {
                whwcTextView.setText(getString(R.string.work_center));
                whwcValueTextView.setText(inspectionOrder.workcenter);
            }
            // Checked after work center, so when an order has both, the warehouse label and value
            // are what remain.
            if (!TextUtils.isEmpty(inspectionOrder.warehouse)) {
                whwcTextView.setText(getString(R.string.warehouse));
                whwcValueTextView.setText(inspectionOrder.warehouse);
            }
            if (TextUtils.isEmpty(inspectionOrder.warehouse) && TextUtils.isEmpty(inspectionOrder.workcenter)) {
                whwcTextView.setVisibility(View.GONE);
                whwcValueTextView.setVisibility(View.GONE);
            }

            // An empty sample leaves the text from the previous part in place.
            if (!TextUtils.isEmpty(testData.sample)) {
                sampleNumberTextView.setText(testData.sample);
            }

            if (inspectionOrder.reInspectionOrder == null || inspectionOrder.reInspectionOrder.isEmpty()) {
                reInspection.setText("");
            } else {
                reInspection.setText(inspectionOrder.reInspectionOrder);
            }
            // Looks up the measurements for the part to show; a part matching the scanned serial
            // clears the serial fields so later calls on next or previous use testData.
            ArrayList<InspectionOrderTestData> testDataArrayList = new ArrayList<>();
            for (int i = 0; i < sampleParts.size(); i++) {
                if (sampleParts.get(i).samplePart.equalsIgnoreCase(serialSamplePart)) {
                    testDataArrayList = Utils.getTestDataForGivenSampleAndSamplePart(sampleParts.get(i).samplePart, sampleParts.get(i).sample, inspectionOrder);
                    serialSamplePart = "";
                    serialSample = "";
                } else {
                    testDataArrayList = Utils.getTestDataForGivenSampleAndSamplePart(testData.samplePart, testData.sample, inspectionOrder);
                }
            }

            // A null adapter marks "no test data"; the search listener and showDialogFragment both
            // check for it.
            if (testDataArrayList.size() > 0) {
                testDataList.setVisibility(View.VISIBLE);
                findViewById(R.id.activity_sample_test_no_test_data).setVisibility(View.GONE);
                samplePartsMeasurementsAdapter = new SamplePartsMeasurementsAdapter(testDataArrayList, inspectionOrder);
                testDataList.setAdapter(samplePartsMeasurementsAdapter);
            } else {
                testDataList.setVisibility(View.GONE);
                samplePartsMeasurementsAdapter = null;
                findViewById(R.id.activity_sample_test_no_test_data).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Captured before the switch so the labels use the part count at click time.
        int partsCountSize = sampleParts.size();
        switch (view.getId()) {
            case R.id.activity_sample_attachments:
                AnalyticsService.getInstance().trackPageEvent("Attachments Click - Android");
                Intent intent = new Intent(this, AttachmentsActivity.class);
                intent.putExtra("intent_insp_order_id", inspectionOrder.inspectionOrderId);
                startActivityForResult(intent, REQUEST_CODE_ATTACHMENTS);
                break;
            case R.id.activity_sample_serial_num_heading:
                AnalyticsService.getInstance().trackPageEvent("Serial Dialog from Sample Test Data - Android");
                showDialogFragment("serial");
                break;
            case R.id.activity_sample_lot_num_heading:
                AnalyticsService.getInstance().trackPageEvent("Lot Dialog from Sample Test Data - Android");
                showDialogFragment("lot");
                break;
            case R.id.activity_sample_test_next:
                AnalyticsService.getInstance().trackPageEvent("Next Click from Sample Test Data - Android");
                // With 3 parts at index 2, next makes 3, which is clamped back to 2 and nothing on
                // screen changes; from index 1 it moves to 2, formats partCount with 3 and 3, and
                // disables next.
                partsCount++;
                if (partsCount >= sampleParts.size()) {
                    partsCount = sampleParts.size() - 1;
                } else {
                    String partLabel = getString(R.string.partCount, ((partsCount + 1)), partsCountSize);
                    bodyTitleTextView.setText(partLabel);
                    testData = sampleParts.get(partsCount);
                    sampleTestPrev.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_prev_enable));
                    if (partsCount >= sampleParts.size() - 1) {
                        sampleTestNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_next_disabled));
                    }
                    setOrderDetails();
                }
                break;
            case R.id.activity_sample_test_previous:
                AnalyticsService.getInstance().trackPageEvent("Previous Click from Sample Test Data - Android");
                // From index 1 this reaches 0 and takes the first branch; from index 0 it reaches
                // -1 and is clamped to 0, which redraws the first part. Either way next is
                // re-enabled and the details rebuilt.
                partsCount--;
                if (partsCount <= 0) {
                    partsCount = 0;
                    String partLabel = getString(R.string.partCount, ((partsCount + 1)), partsCountSize);
                    bodyTitleTextView.setText(partLabel);
                    testData = sampleParts.get(partsCount);
                    sampleTestPrev.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_prev_disabled));
                    sampleTestNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_next_enable));
                    setOrderDetails();
                } else {
                    String partLabel = getString(R.string.partCount, ((partsCount + 1)), partsCountSize);
                    bodyTitleTextView.setText(partLabel);
                    testData = sampleParts.get(partsCount);
                    sampleTestNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_next_enable));
                    setOrderDetails();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the lot or serial dialog for the current part; changeFor is "serial" or "lot" and is
     * passed through as "change_for".
     */
    private void showDialogFragment(String changeFor) {
        LotSerialDialogFragment dialog = new LotSerialDialogFragment();
        Bundle bundle = new Bundle();

        // Drill-down stays true only when every listed row has result "not.inspected", ignoring
        // case, or when there is no adapter; one inspected row turns it off.
        boolean enableDrillDown = true;


        if (samplePartsMeasurementsAdapter != null) {
            ArrayList<InspectionOrderTestData> adapterList = samplePartsMeasurementsAdapter.getAdapterList();
            for (InspectionOrderTestData testData : adapterList) {
                if (!testData.result.equalsIgnoreCase("not.inspected")) {
                    enableDrillDown = false;
                }
            }
        }

        bundle.putBoolean("should_enable_drill_down", enableDrillDown);
        bundle.putString("change_for", changeFor);
        bundle.putParcelable("bundle_order_insp", inspectionOrder);
        // This testData is the field for the part on screen, not the loop variable above, whose
        // scope ends with the loop.
        bundle.putParcelable("bundle_order_test_data", testData);

        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "LotSerialDialogFragment");
    }

    /**
     * Tab 0 shows the details child and tab 1 the measurements child of the view flipper; the
     * flipper is null when the layout lacks it, and then nothing changes.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        switch (tab.getPosition()) {
            case 0:
                if (viewFlipper != null) {
                    viewFlipper.getChildAt(0).setVisibility(View.VISIBLE);
                    viewFlipper.getChildAt(1).setVisibility(View.GONE);
                }
                break;
            case 1:
                if (viewFlipper != null) {
                    viewFlipper.getChildAt(1).setVisibility(View.VISIBLE);
                    viewFlipper.getChildAt(0).setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Opens the test-data dialog for the tapped row, passing the adapter's current (possibly
     * filtered) list together with the row's index in it.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AnalyticsService.getInstance().trackPageEvent("Sample Test Data List item click - Android");
        listItemClickPosition = position;
        SamplePartsMeasurementsAdapter adapter = (SamplePartsMeasurementsAdapter) adapterView.getAdapter();
        InspectionOrderTestData orderTestData = adapter.getItem(listItemClickPosition);

        // The order line supplies the row's line settings for the dialog.
        InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(orderTestData.lineNumber, inspectionOrder);

        Utils.mapToNewObject(orderTestData);
        Bundle bundle = new Bundle();
        bundle.putInt("list_position", listItemClickPosition);
        bundle.putParcelableArrayList("bundle_order_test_data_list", adapter.getAdapterList());
        bundle.putParcelable("bundle_order_insp", inspectionOrder);
        bundle.putParcelable("bundle_insp_line", inspectionOrderLine);
        bundle.putString("coming_from_activity", "sample_screen");

        // On confirm, both the shared Utils flag and this screen's flag are set, so back or up
        // will report a refresh.
        TestDataDialogFragment testDataDialogFragment = new TestDataDialogFragment(new TestDataDialogButtonsClick() {
            @Override
            public void OnConfirmSuccess() {
                Utils.isAutoRefreshed = true;
                isAutoRefresh = true;
            }
        });
        testDataDialogFragment.setArguments(bundle);
        testDataDialogFragment.show(getSupportFragmentManager(), "TestDataDialogFragment");
    }

    /**
     * Applies a server response to the row at position in the adapter list, then copies the new
     * value and result to the first order-level entry with the same sample part, sample and line.
     * An empty lookup makes get(0) throw, which is caught and printed, and no result is set.
     */
    public void updateDataFromDialogFragment(int position, BDEResponse response) {
        try {


            InspectionOrderTestData orderTestData = samplePartsMeasurementsAdapter.getItem(position);
            InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(orderTestData.lineNumber, inspectionOrder);
            XMLParser.getInstance(this).parseTestDataResponse(response, orderTestData, inspectionOrderLine);
            samplePartsMeasurementsAdapter.notifyDataSetChanged();
            ArrayList<InspectionOrderTestData> orderTestDataArrayList = Utils.getTestDataForGivenSampleAndSamplePartAndLine(orderTestData.samplePart, orderTestData.sample, orderTestData.lineNumber, inspectionOrder);
            InspectionOrderTestData testData = orderTestDataArrayList.get(0);
            // Quantitative lines copy measuredValue and qualitative lines copy option; any other
            // result type copies nothing.
            switch (inspectionOrderLine.resultType) {
                case "quantitative":
                    testData.measuredValue = orderTestData.measuredValue;
                    testData.result = orderTestData.result;
                    break;
                case "qualitative":
                    testData.option = orderTestData.option;
                    testData.result = orderTestData.result;
                    break;
            }
            Intent intent = new Intent();
            intent.putExtra("test_data", "by.unit");
            intent.putExtra("bundle_order_insp", inspectionOrder);
            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the order-level entry for the row at position: quantitative lines get measured value
     * "0", qualitative lines get the noFilter string, and both get result "not.inspected". Other
     * result types are left unchanged, but the list is still refreshed and RESULT_OK set.
     */
    public void resetDataToUninspected(int position) {
        try {
            InspectionOrderTestData orderTestData = samplePartsMeasurementsAdapter.getItem(position);
            InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(orderTestData.lineNumber, inspectionOrder);
            ArrayList<InspectionOrderTestData> orderTestDataArrayList = Utils.getTestDataForGivenSampleAndSamplePartAndLine(orderTestData.samplePart, orderTestData.sample, orderTestData.lineNumber, inspectionOrder);
            InspectionOrderTestData testData = orderTestDataArrayList.get(0);
            switch (inspectionOrderLine.resultType) {
                case "quantitative":
                    testData.measuredValue = "0";
                    testData.result = "not.inspected";
                    break;
                case "qualitative":
                    testData.option = getString(R.string.noFilter);
                    testData.result = "not.inspected";
                    break;
            }
            samplePartsMeasurementsAdapter.notifyDataSetChanged();
            Intent intent = new Intent();
            intent.putExtra("test_data", "by.unit");
            intent.putExtra("bundle_order_insp", inspectionOrder);
            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a lot/serial change request; success is handled under "change_request" in onSuccess,
     * and an authorization failure resends the same request after a token refresh.
     */
    public void updateLotSerials(BDERequest bdeRequest) {
        showProgress();
        new NetworkAdapter(this).apiRequest(bdeRequest, this);
    }

    /**
     * Marks each lot serial as not synced before storing it locally, so the stored copies show
     * they still have to be sent; an empty list still writes and sets RESULT_OK.
     */
    public void updateLotSerialsOffline(InspectionOrder inspectionOrder, ArrayList<LotSerial> list) {
        try {
            QIDBOperations qidbOperations = QIDBOperations.getInstance(this);
            for (LotSerial lotSerial : list) {
                lotSerial.isSynced = false;
            }
            qidbOperations.updateLotSerials(this, inspectionOrder.inspectionOrderId, list);

            Intent intent = new Intent();
            intent.putExtra("test_data", "by.unit");
            intent.putExtra("bundle_order_insp", inspectionOrder);
            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(BDERequest bdeRequest, BDEResponse bdeResponse) {
        switch (bdeRequest.requestType) {
            case "attachments":
                // Parsing runs on a worker thread; only the label update and dismissing progress
                // go back to the UI thread, since views can only be touched there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            xmlParser.parseAttachments(bdeResponse, inspectionOrder.inspectionOrderId);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    // A null list from the parser shows the count as 0.
                                    ArrayList attachmentsList = xmlParser.getAttachmentsForOrder(inspectionOrder.inspectionOrderId);
                                    if (attachmentsList != null)
                                        attachmentsTextView.setText(getString(R.string.attachments) + " (" + attachmentsList.size() + ")");
                                    else
                                        attachmentsTextView.setText(getString(R.string.attachments) + " (0)");
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                break;
            // A confirmed lot/serial change returns the order to the caller, sets the shared
            // refresh flag and saves the order's lot serials locally.
            case "change_request":
                dismissProgress();
                Intent intent = new Intent();
                intent.putExtra("test_data", "by.unit");
                intent.putExtra("bundle_order_insp", inspectionOrder);
                setResult(RESULT_OK, intent);
                Utils.isAutoRefreshed = true;
                QIDBOperations.getInstance(this).updateLotSerials(this, inspectionOrder.inspectionOrderId, inspectionOrder.lotSerials);
                break;
        }
    }

    @Override
    public void onServerNotTrusted(BDERequest bdeRequest, BDEResponse bdeResponse, X509Certificate certificate) {
        dismissProgress();
    }

    @Override
    public void onCertAllow(BDERequest bdeRequest, BDEResponse bdeResponse, X509Certificate certificate) {
        dismissProgress();
    }

    @Override
    public void onNullResponse(BDERequest bdeRequest, BDEResponse bdeResponse) {
        dismissProgress();
        // A null response hides the progress indicator and offers to send logs.
        showSendLogAlert();
    }

    /**
     * Refreshes the token and retries the same kind of request: attachments are downloaded again
     * and change requests are resent. Other request types are not retried, and a failed refresh
     * does nothing further.
     */
    @Override
    public void onAuthorizationFailed(final BDERequest bdeRequest, BDEResponse bdeResponse) {
        dismissProgress();
        refreshAccessToken(new BaseActivity.OnTokenRefresh() {
            @Override
            public void onTokenReceived() {
                switch (bdeRequest.requestType) {
                    case "attachments":
                        downloadAttachments();
                        break;
                    case "change_request":
                        updateLotSerials(bdeRequest);
                        break;
                }
            }

            @Override
            public void onTokenReceiveFailed() {

            }
        });
    }

    @Override
    public void onErrorCallback(BDERequest bdeRequest, BDEResponse bdeResponse, String
            errorMsg) {
        // Progress is hidden for every error; only an attachments error changes the screen.
        dismissProgress();
        try {
            if ("attachments".equals(bdeRequest.requestType)) {
                attachmentsTextView.setText(getString(R.string.attachments) + " (0)");
                // A disabled view doesn't deliver clicks, so after this the label no longer opens
                // the attachments screen.
                attachmentsTextView.setEnabled(false);
                attachmentsTextView.setTextColor(ContextCompat.getColor(this, R.color.internal_grey_60));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offline counterpart of updateDataFromDialogFragment: copies the dialog's values into the
     * adapter row at position, then mirrors value and result into the first order-level entry for
     * the same part, sample and line.
     */
    public void updateDataInOffline(int position, InspectionOrderTestData indexOrderTestData) {
        try {

            InspectionOrderTestData orderTestData = samplePartsMeasurementsAdapter.getItem(position);
            InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(orderTestData.lineNumber, inspectionOrder);
            switch (inspectionOrderLine.resultType) {
                case "quantitative":
                    // An empty measured value or unit keeps the row's current one; for qualitative
                    // lines optionSet and option are copied even when empty.
                    if (!TextUtils.isEmpty(indexOrderTestData.measuredValue))
                        orderTestData.measuredValue = indexOrderTestData.measuredValue;
                    if (!TextUtils.isEmpty(indexOrderTestData.uom))
                        orderTestData.uom = indexOrderTestData.uom;
                    break;
                case "qualitative":
                    orderTestData.optionSet = indexOrderTestData.optionSet;
                    orderTestData.option = indexOrderTestData.option;
                    break;
            }
            // Sync and reset flags are copied for every result type; result itself is not copied
            // here, so the row keeps its current result.
            orderTestData.isSynced = indexOrderTestData.isSynced;
            orderTestData.isReset = indexOrderTestData.isReset;
            samplePartsMeasurementsAdapter.notifyDataSetChanged();
            ArrayList<InspectionOrderTestData> orderTestDataArrayList = Utils.getTestDataForGivenSampleAndSamplePartAndLine(orderTestData.samplePart, orderTestData.sample, orderTestData.lineNumber, inspectionOrder);
            InspectionOrderTestData testData = orderTestDataArrayList.get(0);
            switch (inspectionOrderLine.resultType) {
                case "quantitative":
                    testData.measuredValue = orderTestData.measuredValue;
                    testData.result = orderTestData.result;
                    break;
                case "qualitative":
                    testData.option = orderTestData.option;
                    testData.result = orderTestData.result;
                    break;
            }
            Intent intent = new Intent();
            intent.putExtra("test_data", "by.unit");
            intent.putExtra("bundle_order_insp", inspectionOrder);

            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
