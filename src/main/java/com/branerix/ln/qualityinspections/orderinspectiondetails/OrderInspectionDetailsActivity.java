/*
 * Shows one order inspection passed in the launching intent: a header of order, status and
 * quantity fields, a list of its inspection orders, and three action buttons whose enabled state
 * follows flags on the inspection. Tapping an order picks a sample and opens the characteristic or
 * unit test data screen for a result. Arriving with a filtered order and barcode left in Utils
 * picks the order and sample the same way, without a tap. Complete, process and re-inspect either
 * go to the server through NetworkAdapter or, in offline mode, are saved through QIDBOperations
 * and handed back as the activity result. Online, onSuccess merges each reply into the held
 * inspection and the shared Utils.orderInspectionArrayList, then reloads the orders.
 */
package com.branerix.ln.qualityinspections.orderinspectiondetails;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;
import com.branerix.ln.qualityinspections.AnalyticsService;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionListAdapter;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrderLine;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.network.BDERequest;
import com.branerix.ln.qualityinspections.network.BDEResponse;
import com.branerix.ln.qualityinspections.network.NetworkAdapter;
import com.branerix.ln.qualityinspections.network.OnNetworkResponseCallbacks;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspection;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspectionListAdapter;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;
import com.branerix.ln.qualityinspections.testresults.CharacteristicTestDataActivity;
import com.branerix.ln.qualityinspections.testresults.InspectionOrderTestData;
import com.branerix.ln.qualityinspections.testresults.LotSerial;
import com.branerix.ln.qualityinspections.testresults.SampleTestDataActivity;
import com.branerix.ln.qualityinspections.testresults.SamplesListAdapter;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * This encapsulates all the operations with order details of a single order inspection.
 * This screen also allows user to perform
 * operations like completing, re-inspecting or processing a single order inspection.
 */
public class OrderInspectionDetailsActivity extends BaseActivity implements View.OnClickListener, MainActivity.OnViewInitialized,
        AdapterView.OnItemClickListener, OnNetworkResponseCallbacks {

    /**
     * Rows of the extended detail block; showLessFields and showMoreFields hide or show all of
     * them together with the accept, reject and destroy titles declared below.
     */
    LinearLayout detailsLayout, bpLayout, itemLayout, quantityLayout, acceptLayout, rejectLayout, destroyLayout;
    private LinearLayout partLayout;
    private XMLParser xmlParser;
    private InspectionListAdapter inspectionListAdapter;
    private InspectionOrderLine inspectionOrderLine;
    private InspectionOrder inspectionOrder;
    private InspectionOrderTestData inspectionOrderTestData;
    private OrderInspection orderInspection;
    /**
     * Sample and sample part preset by navigateToDetails for a matching lot or serial. They are
     * passed to the test data screens and reset to empty after each launch, so the preset applies
     * to one launch only.
     */
    private String serialSample, serialSamplePart;
    private int characteristicsCount;
    private ArrayList<InspectionOrderLine> characteristicsList;
    Button btnMoreDetails, btnComplete, btnProcess, btnReInspect;
    TextView accept, reject, destroy;
    private TextView rejectText;
    private ImageView charTestNext, charTestPrev;
    private ViewFlipper viewFlipper;
    private ListView mInspectionList;
    private TextView orderNumberTextView, sampleNumberTextView, itemTextView, orderNameTextView, whTextView, whInspectionTextView;
    private TextView operationNumberTextView, bpTextview, orderQuanTextview, inspOrderIdTextView, bodyTitleTextView;
    private TextView acceptRecomText, acceptActualText, rejectRecomText, rejectActualText, destroyText;
    private TabLayout tabLayout;
    private TextView mPeriodText, rejectionReason, logisticText, attachmentsTextView, orderInspStatus;
    private SearchView searchView;
    private ListView testDataList;
    private QIDBOperations qidbOperations;
    /**
     * position is this inspection's row index in the calling list, read from the intent and put
     * back into every offline result intent.
     */
    private int listItemClickPosition, position;
    /**
     * Result intent of the most recent offline action, kept so onBackPressed can set it again; it
     * stays null until an offline action runs.
     */
    private Intent unsyncResult;

    /**
     * Gives every model field an empty instance and zero count before onCreate runs; initViews
     * then replaces orderInspection with the one from the intent.
     */
    public OrderInspectionDetailsActivity() {
        inspectionOrderLine = new InspectionOrderLine();
        inspectionOrder = new InspectionOrder();
        inspectionOrderTestData = new InspectionOrderTestData();
        orderInspection = new OrderInspection();
        characteristicsCount = 0;
        characteristicsList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackLogThread("OrderInspectionDetails Activity Created");
        AnalyticsService.getInstance().trackPage("Order Details Screen - Android ", getLifecycle());
        setContentView(R.layout.activity_order_inspection_details);
        // Action bar and database setup are wrapped so that an exception is only printed and
        // initViews still runs afterwards.
        try {

            setScreenTitle(R.string.orderDetails);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            // Offline complete, process and re-inspect write through this instance.
            qidbOperations = QIDBOperations.getInstance(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after setContentView, since every lookup in initViews needs the inflated layout.
        initViews();

    }

    private void initViews() {
        mInspectionList = findViewById(R.id.activity_insp_order_list);
        detailsLayout = findViewById(R.id.details_layout);
        bpLayout = findViewById(R.id.bpLayout);
        itemLayout = findViewById(R.id.itemLayout);
        quantityLayout = findViewById(R.id.quantitiyLayout);
        acceptLayout = findViewById(R.id.acceptLayout);
        rejectLayout = findViewById(R.id.rejectLayout);
        accept = findViewById(R.id.acceptTitle);
        reject = findViewById(R.id.rejectTitle);
        destroy = findViewById(R.id.destroyTitle);
        destroyLayout = findViewById(R.id.destroyLayout);
        btnMoreDetails = findViewById(R.id.btnMoreDetails);
        btnMoreDetails.setOnClickListener(this);
        // Tablets start with all fields shown and the toggle labelled Show Less; phones start with
        // the extended fields hidden. showLessOrMoreFields decides what to do from the label text
        // alone, so label and visibility have to agree from the start.
        if (getResources().getBoolean(R.bool.tablet)) {
            btnMoreDetails.setText("Show Less");
            showMoreFields();
        } else {
            showLessFields();
        }
        btnComplete = findViewById(R.id.btn_complete);
        btnProcess = findViewById(R.id.btn_process);
        btnReInspect = findViewById(R.id.btn_reinspect);
        btnComplete.setOnClickListener(this);
        btnProcess.setOnClickListener(this);
        btnReInspect.setOnClickListener(this);
        itemTextView = findViewById(R.id.activity_order_details_item);
        rejectionReason = findViewById(R.id.activity_charac_test_reason_number_text);
        orderNameTextView = findViewById(R.id.activity_order_inspection_origin);
        orderNumberTextView = findViewById(R.id.activity_order_details_order_number);
        orderInspStatus = findViewById(R.id.activity_order_details_status);
        operationNumberTextView = findViewById(R.id.activity_order_details_operation);
        bpTextview = findViewById(R.id.activity_charac_test_bp_text);
        whTextView = findViewById(R.id.activity_charac_test_wh_text);
        whInspectionTextView = findViewById(R.id.activity_wh_inspection);
        orderQuanTextview = findViewById(R.id.activity_charac_test_order_quan_text);
        acceptRecomText = findViewById(R.id.activity_order_details_accept_recomm);
        acceptActualText = findViewById(R.id.activity_order_details_accept_actual);
        rejectRecomText = findViewById(R.id.activity_order_details_reject_recomm);
        rejectActualText = findViewById(R.id.activity_order_details_reject_actual);
        destroyText = findViewById(R.id.activity_order_details_destroy_recomm);
        // Precondition: the launching intent carries extras holding the inspection under
        // bundle_insp_order and the caller's row index under position.
        orderInspection = getIntent().getExtras().getParcelable("bundle_insp_order");
        position = getIntent().getExtras().getInt("position");
        // Header first, then the order list; both read the inspection just taken from the intent.
        setOrderInspectionDetails(orderInspection);
        showAllOrders(orderInspection.inspectionOrders);
        // When the list screen left a non-empty filtered inspection order id in Utils, the order
        // with the same id is opened at once through navigateToDetails. Only the first order with
        // that id is used, and nothing opens when none matches.
        if (Utils.filteredInspection != null && Utils.filteredInspection.inspectionOrderId != null && !Utils.filteredInspection.inspectionOrderId.isEmpty()) {
            for (int i = 0; i < orderInspection.inspectionOrders.size(); i++) {
                InspectionOrder order = orderInspection.inspectionOrders.get(i);
                if (order.inspectionOrderId.equals(Utils.filteredInspection.inspectionOrderId)) {
                    navigateToDetails(order);
                    break;
                }
            }
            // The shared filter is reset to an empty order even when no order matched, so a later
            // initViews does not repeat the jump.
            Utils.filteredInspection = new InspectionOrder();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            // Up only finishes; an offline action has already called setResult with its intent, so
            // that result still reaches the caller.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills every header field from the given inspection, then refreshes the buttons. Item,
     * business partner and warehouse fall back to empty text when null. setButtonsEnabled reads
     * the field orderInspection, not this argument, so callers assign the field first, as the
     * orders_request branch of onSuccess does.
     */
    private void setOrderInspectionDetails(OrderInspection orderInspection) {
        itemTextView.setText(orderInspection.item != null ? orderInspection.item : "");
        // The stored origin code is mapped to its display text through the origins list held by
        // the XMLParser singleton.
        String originValue = Utils.getOriginValue(orderInspection.orderOrigin, XMLParser.getInstance(OrderInspectionDetailsActivity.this).getOrigins());
        orderNameTextView.setText(originValue);
        // Order number, line and sequence are joined by a backslash; the doubled backslash in the
        // Java literal is one character. For example, 100, 10 and 1 give "100 \ 10 \ 1".
        orderNumberTextView.setText(String.format("%s \\ %s \\ %s", orderInspection.orderNumber, orderInspection.originOrderLine,
                orderInspection.originOrderSequence));
        orderInspStatus.setText(orderInspection.inspStatusDesc);
        // Tints the status text according to the status code.
        Utils.getColorForStatus(orderInspStatus, orderInspection.inspStatus, OrderInspectionDetailsActivity.this);
        operationNumberTextView.setText(orderInspection.operation);
        bpTextview.setText(orderInspection.businessPartner != null ? orderInspection.businessPartner : "");
        whTextView.setText(orderInspection.warehouse != null ? orderInspection.warehouse : "");
        // The warehouse inspection and its line show only when the inspection number is non-empty.
        // Otherwise the field is cleared, so text from an earlier fill of this same view does not
        // linger.
        if (orderInspection.warehouseInspection != null && !orderInspection.warehouseInspection.isEmpty()) {
            whInspectionTextView.setText(String.format("%s \\ %s", orderInspection.warehouseInspection,
                    orderInspection.warehouseInspectionLine));
        } else {
            whInspectionTextView.setText("");
        }
        // Order quantity uses the accepted unit, the reject amounts use the rejected unit and
        // destroy uses its own unit; for example, 10 and pcs give "10 pcs".
        orderQuanTextview.setText(String.format("%s %s", orderInspection.orderQuantityValue, orderInspection.acceptedUom));
        acceptRecomText.setText(String.format("%s %s", orderInspection.acceptedRecommValue, orderInspection.acceptedUom));
        acceptActualText.setText(String.format("%s %s", orderInspection.acceptedActualValue, orderInspection.acceptedUom));
        rejectRecomText.setText(String.format("%s %s", orderInspection.rejectedRecommValue, orderInspection.rejectedUom));
        rejectActualText.setText(String.format("%s %s", orderInspection.rejectedActualValue, orderInspection.rejectedUom));
        destroyText.setText(String.format("%s %s", orderInspection.destroyedRecommValue, orderInspection.destroyedUom));
        rejectionReason.setText(orderInspection.rejectReasonDesc);
        setButtonsEnabled();
    }

    /**
     * Each button follows one flag on orderInspection. When the flag is true the button is
     * enabled, focusable and in the primary colour. When it is false the button is disabled, not
     * focusable and in the disableColorText colour.
     */
    private void setButtonsEnabled() {
        if (orderInspection.isCompleteEnabled) {
            btnComplete.setEnabled(true);
            btnComplete.setFocusable(true);
            btnComplete.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            btnComplete.setEnabled(false);
            btnComplete.setFocusable(false);
            btnComplete.setTextColor(getResources().getColor(R.color.disableColorText));
        }
        if (orderInspection.isProcessEnabled) {
            btnProcess.setEnabled(true);
            btnProcess.setFocusable(true);
            btnProcess.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            btnProcess.setEnabled(false);
            btnProcess.setFocusable(false);
            btnProcess.setTextColor(getResources().getColor(R.color.disableColorText));
        }
        if (orderInspection.isReInspectEnabled) {
            btnReInspect.setEnabled(true);
            btnReInspect.setFocusable(true);
            btnReInspect.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            btnReInspect.setEnabled(false);
            btnReInspect.setFocusable(false);
            btnReInspect.setTextColor(getResources().getColor(R.color.disableColorText));
        }
    }

    /**
     * Flips the label first and then picks the visibility from the new label. Tapping while it
     * reads Show More sets Show Less and calls showMoreFields; tapping while it reads Show Less
     * sets Show More and calls showLessFields. The switch matches only these two exact strings.
     */
    private void showLessOrMoreFields() {
        if (btnMoreDetails.getText().toString().equalsIgnoreCase("Show More")) {
            btnMoreDetails.setText("Show Less");
        } else {
            btnMoreDetails.setText("Show More");
        }
        switch (btnMoreDetails.getText().toString()) {
            case "Show More":
                showLessFields();
                break;
            case "Show Less":
                showMoreFields();
                break;
        }

    }

    /**
     * Displays the given inspection orders in the list and returns a copy of them.
     *
     * @param inspectionOrders the inspection orders to display
     */

    private ArrayList<InspectionOrder> showAllOrders(final ArrayList<InspectionOrder> inspectionOrders) {
        // The adapter is built from the caller's list, not from the copy made here; the copy is
        // only returned.
        Utils.trackLogThread(" ShowAll method Called");
        ArrayList<InspectionOrder> orders = new ArrayList<>();
        orders.addAll(inspectionOrders);
        // The no-data view is hidden on every call, even when the order list is empty.
        noInspectionOrders(false);
        inspectionListAdapter = new InspectionListAdapter(inspectionOrders);
        setupList(inspectionListAdapter);
        return orders;
    }

    /**
     * Hides the extended detail fields.
     */

    private void showLessFields() {
        bpLayout.setVisibility(View.GONE);
        itemLayout.setVisibility(View.GONE);
        quantityLayout.setVisibility(View.GONE);
        acceptLayout.setVisibility(View.GONE);
        rejectLayout.setVisibility(View.GONE);
        accept.setVisibility(View.GONE);
        reject.setVisibility(View.GONE);
        destroyLayout.setVisibility(View.GONE);
        destroy.setVisibility(View.GONE);
    }

    /**
     * Shows the extended detail fields.
     */

    private void showMoreFields() {
        bpLayout.setVisibility(View.VISIBLE);
        itemLayout.setVisibility(View.VISIBLE);
        quantityLayout.setVisibility(View.VISIBLE);
        acceptLayout.setVisibility(View.VISIBLE);
        rejectLayout.setVisibility(View.VISIBLE);
        accept.setVisibility(View.VISIBLE);
        reject.setVisibility(View.VISIBLE);
        destroyLayout.setVisibility(View.VISIBLE);
        destroy.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Routes each of the four buttons by view id; all four register this activity as their
        // listener in initViews.
        switch (v.getId()) {
            case R.id.btnMoreDetails:
                showLessOrMoreFields();
                break;
            case R.id.btn_complete:
                callCompleteRequest();
                break;
            case R.id.btn_process:
                callProcessRequest();
                break;
            case R.id.btn_reinspect:
                callReInspectRequest();
                break;
        }
    }

    /**
     * Online, shows progress and sends the complete request; the reply comes back through
     * onSuccess or one of the error callbacks. Offline, the action is stored locally and handed
     * back to the caller as the activity result.
     */
    private void callCompleteRequest() {
        if (!SharedPrefs.getInstance(OrderInspectionDetailsActivity.this).isOfflineEnabled()) {
            showProgress();
            NetworkAdapter adapter = new NetworkAdapter(OrderInspectionDetailsActivity.this);
            BDERequest request = getCompleteRequest(orderInspection);
            adapter.apiRequest(request, OrderInspectionDetailsActivity.this);
        } else {
            // All three buttons are disabled before saving, so the action cannot be repeated. The
            // saved and returned inspection also carries all three flags as false.
            orderInspection.isReInspectEnabled = false;
            orderInspection.isProcessEnabled = false;
            orderInspection.isCompleteEnabled = false;
            setButtonsEnabled();
            // Unsynced plus isComplete is what marks this inspection as holding a pending offline
            // complete.
            orderInspection.isSynced = false;
            orderInspection.isComplete = true;
            qidbOperations.updateOrderInspection(orderInspection);
            // The intent carries the whole inspection under isUnsync and its list row under
            // position. It is kept in unsyncResult so that onBackPressed sets the same result
            // again.
            Intent intent = new Intent();
            intent.putExtra("isUnsync", orderInspection);
            intent.putExtra("position", position);
            setResult(RESULT_OK, intent);
            unsyncResult = intent;
        }
    }

    /**
     * Works like callCompleteRequest, except that it builds the process request and, offline, sets
     * isProcess instead of isComplete.
     */
    private void callProcessRequest() {
        if (!SharedPrefs.getInstance(OrderInspectionDetailsActivity.this).isOfflineEnabled()) {
            showProgress();
            NetworkAdapter adapter = new NetworkAdapter(OrderInspectionDetailsActivity.this);
            BDERequest request = getProcessRequest(orderInspection);
            adapter.apiRequest(request, OrderInspectionDetailsActivity.this);
        } else {
            orderInspection.isReInspectEnabled = false;
            orderInspection.isProcessEnabled = false;
            orderInspection.isCompleteEnabled = false;
            setButtonsEnabled();
            orderInspection.isSynced = false;
            orderInspection.isProcess = true;
            qidbOperations.updateOrderInspection(orderInspection);
            Intent intent = new Intent();
            intent.putExtra("isUnsync", orderInspection);
            intent.putExtra("position", position);
            setResult(RESULT_OK, intent);
            unsyncResult = intent;
        }
    }

    /**
     * Works like callCompleteRequest, except that it builds the re-inspect request and, offline,
     * sets isReInspect instead of isComplete.
     */
    private void callReInspectRequest() {
        if (!SharedPrefs.getInstance(OrderInspectionDetailsActivity.this).isOfflineEnabled()) {
            showProgress();
            NetworkAdapter adapter = new NetworkAdapter(OrderInspectionDetailsActivity.this);
            BDERequest request = getReInspectRequest(orderInspection);
            adapter.apiRequest(request, OrderInspectionDetailsActivity.this);
        } else {
            orderInspection.isReInspectEnabled = false;
            orderInspection.isProcessEnabled = false;
            orderInspection.isCompleteEnabled = false;
            setButtonsEnabled();
            orderInspection.isSynced = false;
            orderInspection.isReInspect = true;
            qidbOperations.updateOrderInspection(orderInspection);
            Intent intent = new Intent();
            intent.putExtra("isUnsync", orderInspection);
            intent.putExtra("position", position);
            setResult(RESULT_OK, intent);
            unsyncResult = intent;
        }
    }

    /**
     * Binds the adapter and sends row taps to onItemClick. The list's height is then fixed to the
     * height of all its rows, so the list itself never scrolls.
     */
    @Override
    public void setupList(final InspectionListAdapter adapter) {
        if (mInspectionList != null) {
            mInspectionList.setAdapter(adapter);
            mInspectionList.setOnItemClickListener(this);

            if (adapter != null) {
                // Size the list to the full height of its items
                int totalHeight = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                    View listItem = adapter.getView(i, null, mInspectionList);
                    // measure(0, 0) passes unspecified size specs, so each row reports its natural
                    // height regardless of the list's width.
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
                ViewGroup.LayoutParams lp = mInspectionList.getLayoutParams();
                // Adds one divider between each pair of neighbouring rows. For example, three rows
                // of 100 px with 2 px dividers give 300 + 2 × 2 = 304 px. Math.max keeps an empty
                // list at zero instead of subtracting one divider.
                lp.height = totalHeight + (mInspectionList.getDividerHeight() * Math.max(0, mInspectionList.getCount() - 1));
                mInspectionList.setLayoutParams(lp);
                mInspectionList.requestLayout();
            }
        }
    }

    /**
     * Required by MainActivity.OnViewInitialized; this screen does nothing here.
     */
    @Override
    public void setupOrderInspList(final OrderInspectionListAdapter adapter) {
    }

    /**
     * Required by the same interface; this screen shows no period text.
     */
    @Override
    public void setPeriodText(String periodText) {
    }

    /**
     * Shows either the no-data view or the list, never both.
     */
    @Override
    public void noInspectionOrders(boolean shouldDisplay) {
        if (shouldDisplay) {
            findViewById(R.id.activity_no_data).setVisibility(View.VISIBLE);
            mInspectionList.setVisibility(View.GONE);
        } else {
            findViewById(R.id.activity_no_data).setVisibility(View.GONE);
            mInspectionList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Required by the same interface; nothing happens on this screen.
     */
    @Override
    public void noOrderInspections(boolean shouldDisplay) {
    }

    /**
     * Takes the tapped order from the list's adapter and ignores a pending barcode preset. An
     * order with no test data only shows a toast. When Utils.getSamples yields exactly one sample,
     * that sample opens directly; zero or several samples go to the dialog. Because the serials
     * were just cleared, the dialog always takes its manual-pick branch.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AnalyticsService.getInstance().trackPageEvent("List item clicked - Android");
        InspectionOrder item = ((InspectionListAdapter) parent.getAdapter()).getItem(position);
        // A tapped order opens at the sample picked, not at a scanned serial left from the start.
        serialSample = "";
        serialSamplePart = "";
        if (item.inspectionOrderTestDataArrayList.isEmpty()) {
            Toast.makeText(this, R.string.noDataAvailable, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<InspectionOrderTestData> samples = Utils.getSamples(item.inspectionOrderTestDataArrayList);
        if (samples.size() == 1) {
            launchActivity(item, samples.get(0));
        } else {
            showSamplesDialog(item);
        }
    }

    /**
     * Chooses the test data screen from enterTestDataBy. by.char and by.sequence open
     * CharacteristicTestDataActivity, by.unit opens SampleTestDataActivity, and any other value
     * opens nothing. Both screens receive the order, the chosen sample and the current serial
     * preset, which is cleared right after the launch.
     */
    private void launchActivity(final InspectionOrder item, final InspectionOrderTestData testData) {
        switch (item.enterTestDataBy) {
            case "by.char":
            case "by.sequence":
                Bundle bundle = new Bundle();
                Intent intent = new Intent(this, CharacteristicTestDataActivity.class);
                bundle.putParcelable("bundle_order_insp", item);
                bundle.putParcelable("bundle_order_test_data", testData);
                bundle.putString("serialSample", serialSample);
                bundle.putString("serialSamplePart", serialSamplePart);
                intent.putExtras(bundle);
                // REQUEST_CODE_TEST_DATA_CHANGE is the only code onActivityResult reacts to, for both
                // test data screens.
                startActivityForResult(intent, REQUEST_CODE_TEST_DATA_CHANGE);
                serialSample = "";
                serialSamplePart = "";
                break;
            case "by.unit":
                bundle = new Bundle();
                intent = new Intent(this, SampleTestDataActivity.class);
                bundle.putParcelable("bundle_order_insp", item);
                bundle.putParcelable("bundle_order_test_data", testData);
                bundle.putString("serialSample", serialSample);
                bundle.putString("serialSamplePart", serialSamplePart);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_TEST_DATA_CHANGE);
                serialSample = "";
                serialSamplePart = "";
                break;
        }
    }

    /**
     * Shared send path for the order reload and for retries after a token refresh. Each call shows
     * progress, and the callbacks that handle a request's outcome dismiss it.
     */
    private void callBde(final BDERequest request) {
        showProgress();
        NetworkAdapter adapter = new NetworkAdapter(OrderInspectionDetailsActivity.this);
        adapter.apiRequest(request, OrderInspectionDetailsActivity.this);
    }

    /**
     * Reloads the orders only when a test data screen returned RESULT_OK for
     * REQUEST_CODE_TEST_DATA_CHANGE and the shared Utils.isAutoRefreshed flag is on. Cancelled
     * results leave the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_TEST_DATA_CHANGE && Utils.isAutoRefreshed) {
            callBde(getInspectionOrdersRequest());
        }
    }

    /**
     * Lists the samples of one order in a dialog that closes only through Cancel or a pick. When a
     * serial preset is set, the dialog instead shows the samples without tap handling, opens the
     * matching sample by itself half a second later and closes. If no sample matches the preset,
     * no dialog appears at all.
     */
    private void showSamplesDialog(final InspectionOrder inspectionOrder) {
        AnalyticsService.getInstance().trackPageEvent("Samples list dialog - Android");
        LayoutInflater inflater = LayoutInflater.from(this);
        TextView view = (TextView) inflater.inflate(R.layout.dialog_custom_title, null);
        view.setText(R.string.title_samples);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(view);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, null);
        final SamplesListAdapter charSamplesAdapter;
        final SamplesListAdapter samplesListAdapter;
        // The by.char, by.sequence and by.unit branches build the same dialog. Any other
        // enterTestDataBy value shows nothing.
        switch (inspectionOrder.enterTestDataBy) {
            case "by.char":
            case "by.sequence":
                ArrayList<InspectionOrderTestData> samples = Utils.getSamples(inspectionOrder.inspectionOrderTestDataArrayList);
                if (serialSample != null && !serialSample.isEmpty()) {
                    // Briefly show the list, then open the sample matching the scanned serial
                    for (int i = 0; i < samples.size(); i++) {
                        InspectionOrderTestData data = samples.get(i);
                        if (data.sample.equalsIgnoreCase(serialSample)) {
                            final InspectionOrderTestData item = samples.get(i);
                            // A null listener leaves the rows inert, because the Runnable below
                            // makes the pick.
                            builder.setAdapter(new SamplesListAdapter(samples), null);
                            final AlertDialog dialog = builder.create();
                            dialog.show();
                            // Posting to the main looper with a 500 ms delay lets the list appear
                            // before the test data screen opens over it. cancel then closes the
                            // dialog behind that screen.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    launchActivity(inspectionOrder, item);
                                    serialSample = "";
                                    dialog.cancel();
                                }
                            }, 500);
                            // The match is case-insensitive, and the first sample whose name
                            // matches the preset wins.
                            break;
                        }
                    }
                } else {
                    charSamplesAdapter = new SamplesListAdapter(samples);
                    // A tapped row's index selects the sample from the same adapter the dialog
                    // shows.
                    builder.setAdapter(charSamplesAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsService.getInstance().trackPageEvent("Sample's List item click - Android");
                            InspectionOrderTestData item = charSamplesAdapter.getItem(which);
                            launchActivity(inspectionOrder, item);
                        }
                    });
                    builder.show();
                }
                break;
            case "by.unit":
                // In this branch the analytics event is logged when the dialog opens rather than
                // when a row is tapped.
                AnalyticsService.getInstance().trackPageEvent("Sample's List item click - Android");
                samples = Utils.getSamples(inspectionOrder.inspectionOrderTestDataArrayList);
                if (serialSample != null && !serialSample.isEmpty()) {
                    for (int i = 0; i < samples.size(); i++) {
                        InspectionOrderTestData data = samples.get(i);
                        if (data.sample.equalsIgnoreCase(serialSample)) {
                            final InspectionOrderTestData item = samples.get(i);
                            builder.setAdapter(new SamplesListAdapter(samples), null);
                            final AlertDialog dialog = builder.create();
                            dialog.show();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    launchActivity(inspectionOrder, item);
                                    serialSample = "";
                                    dialog.cancel();
                                }
                            }, 500);
                            break;
                        }
                    }
                } else {
                    samplesListAdapter = new SamplesListAdapter(samples);
                    builder.setAdapter(samplesListAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            InspectionOrderTestData item = samplesListAdapter.getItem(which);
                            launchActivity(inspectionOrder, item);
                        }
                    });
                    builder.show();
                }

                break;
        }
    }

    /**
     * Presets serialSample and serialSamplePart from the lot or serial that matches
     * Utils.filteredBarcode, then opens the order the same way onItemClick does. With a match and
     * several samples, showSamplesDialog then opens the matching sample without a tap.
     */
    public void navigateToDetails(InspectionOrder item) {
        // An entry is compared by serial number when it has one, otherwise by lot, ignoring case;
        // entries with both empty are skipped. For example, serial "" with lot "L1" matches
        // barcode "l1" through the lot. The first match ends the loop.
        for (LotSerial serial : item.lotSerials) {
            if (!serial.serialNumber.isEmpty()) {
                if (serial.serialNumber.equalsIgnoreCase(Utils.filteredBarcode)) {
                    serialSample = serial.sample;
                    serialSamplePart = serial.samplePart;
                    break;
                }
            } else if (!serial.lot.isEmpty()) {
                if (serial.lot.equalsIgnoreCase(Utils.filteredBarcode)) {
                    serialSample = serial.sample;
                    serialSamplePart = serial.samplePart;
                    break;
                }
            }
        }

        // Without test data only a toast appears. Any preset found above stays set until the next
        // launch or tap clears it.
        if (item.inspectionOrderTestDataArrayList.isEmpty()) {
            Toast.makeText(this, R.string.noDataAvailable, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<InspectionOrderTestData> samples = Utils.getSamples(item.inspectionOrderTestDataArrayList);
        if (samples.size() == 1) {
            launchActivity(item, samples.get(0));
        } else {
            showSamplesDialog(item);
        }
    }

    /**
     * Branches on the type of the request that finished. Every branch first dismisses the progress
     * shown when the request was sent.
     */
    @Override
    public void onSuccess(BDERequest bdeRequest, BDEResponse bdeResponse) {
        Utils.trackLogThread("onSuccess: " + bdeResponse.code);
        OrderInspection parsedInspection;
        switch (bdeRequest.requestType) {
            // Complete and process replies are copied onto the held inspection field by field: the
            // three button flags, the status code and the status text. Its orders and other fields
            // stay as they are.
            case "complete_request":
            case "process_request":
                dismissProgress();
                parsedInspection = XMLParser.getInstance(OrderInspectionDetailsActivity.this).parseCompleteOrProcessResponse(bdeResponse);
                this.orderInspection.isCompleteEnabled = parsedInspection.isCompleteEnabled;
                this.orderInspection.isProcessEnabled = parsedInspection.isProcessEnabled;
                this.orderInspection.isReInspectEnabled = parsedInspection.isReInspectEnabled;
                this.orderInspection.inspStatus = parsedInspection.inspStatus;
                this.orderInspection.inspStatusDesc = parsedInspection.inspStatusDesc;
                setOrderInspectionDetails(this.orderInspection);
                // The shared list entry with the same order number, line, sequence, warehouse
                // inspection and warehouse inspection line is replaced by this instance. Every
                // match is replaced, not just the first.
                for (int i = 0; i < Utils.orderInspectionArrayList.size(); i++) {
                    OrderInspection listedInspection = Utils.orderInspectionArrayList.get(i);
                    if (this.orderInspection.orderNumber.equals(listedInspection.orderNumber) &&
                            this.orderInspection.originOrderLine.equals(listedInspection.originOrderLine) &&
                            this.orderInspection.originOrderSequence.equals(listedInspection.originOrderSequence) &&
                            this.orderInspection.warehouseInspection.equals(listedInspection.warehouseInspection) &&
                            this.orderInspection.warehouseInspectionLine.equals(listedInspection.warehouseInspectionLine)) {
                        Utils.orderInspectionArrayList.set(i, this.orderInspection);
                    }
                }
                // A full order reload follows, and its orders_request reply refreshes the header
                // and list again.
                callBde(getInspectionOrdersRequest());
                break;
            // A re-inspect reply copies the same flags and status, and also brings new inspection
            // orders, which are appended to the existing ones.
            case "reinspect_request":
                dismissProgress();
                parsedInspection = XMLParser.getInstance(OrderInspectionDetailsActivity.this).parseReInspectResponse(bdeResponse);
                this.orderInspection.isCompleteEnabled = parsedInspection.isCompleteEnabled;
                this.orderInspection.isProcessEnabled = parsedInspection.isProcessEnabled;
                this.orderInspection.isReInspectEnabled = parsedInspection.isReInspectEnabled;
                this.orderInspection.inspStatus = parsedInspection.inspStatus;
                this.orderInspection.inspStatusDesc = parsedInspection.inspStatusDesc;
                this.orderInspection.inspectionOrders.addAll(parsedInspection.inspectionOrders);
                setOrderInspectionDetails(this.orderInspection);
                // The list is rebuilt with a new adapter over the extended order list.
                showAllOrders(this.orderInspection.inspectionOrders);
                inspectionListAdapter.notifyDataSetChanged();
                for (int i = 0; i < Utils.orderInspectionArrayList.size(); i++) {
                    OrderInspection listedInspection = Utils.orderInspectionArrayList.get(i);
                    if (this.orderInspection.orderNumber.equals(listedInspection.orderNumber) &&
                            this.orderInspection.originOrderLine.equals(listedInspection.originOrderLine) &&
                            this.orderInspection.originOrderSequence.equals(listedInspection.originOrderSequence) &&
                            this.orderInspection.warehouseInspection.equals(listedInspection.warehouseInspection) &&
                            this.orderInspection.warehouseInspectionLine.equals(listedInspection.warehouseInspectionLine)) {
                        Utils.orderInspectionArrayList.set(i, this.orderInspection);
                    }
                }
                // As after complete and process, the orders are then reloaded from the server.
                callBde(getInspectionOrdersRequest());
                break;
            // After the response is parsed, the loop looks up this inspection in
            // Utils.orderInspectionArrayList. The match here also requires the order origin, in
            // addition to the five fields used above.
            case "orders_request":
                dismissProgress();
                XMLParser.getInstance(OrderInspectionDetailsActivity.this).getInspectionOrders(bdeResponse);
                for (int i = 0; i < Utils.orderInspectionArrayList.size(); i++) {
                    OrderInspection listedInspection = Utils.orderInspectionArrayList.get(i);
                    if (this.orderInspection.orderNumber.equals(listedInspection.orderNumber)
                            && this.orderInspection.orderOrigin.equals(listedInspection.orderOrigin)
                            && this.orderInspection.originOrderLine.equals(listedInspection.originOrderLine)
                            && this.orderInspection.warehouseInspection.equals(listedInspection.warehouseInspection)
                            && this.orderInspection.warehouseInspectionLine.equals(listedInspection.warehouseInspectionLine)
                            && this.orderInspection.originOrderSequence.equals(listedInspection.originOrderSequence)) {
                        // The field itself is replaced, because setButtonsEnabled and later
                        // actions read the field rather than the argument passed to
                        // setOrderInspectionDetails.
                        this.orderInspection = listedInspection;
                        setOrderInspectionDetails(listedInspection);
                        showAllOrders(listedInspection.inspectionOrders);
                    }
                }
                break;
        }
    }

    /**
     * Both certificate callbacks only dismiss the progress; the request is not sent again here.
     */
    @Override
    public void onServerNotTrusted(BDERequest bdeRequest, BDEResponse bdeResponse, X509Certificate chain) {
        dismissProgress();
    }

    @Override
    public void onCertAllow(BDERequest bdeRequest, BDEResponse bdeResponse, X509Certificate certificate) {
        dismissProgress();
    }

    @Override
    public void onNullResponse(BDERequest bdeRequest, BDEResponse bdeResponse) {
        // An empty reply dismisses progress and also calls showSendLogAlert.
        dismissProgress();
        showSendLogAlert();
    }

    @Override
    public void onAuthorizationFailed(final BDERequest bdeRequest, final BDEResponse bdeResponse) {
        // Dismisses progress, refreshes the token, and on success sends the same request again
        // through callBde, which shows progress anew.
        dismissProgress();
        refreshAccessToken(new OnTokenRefresh() {
            @Override
            public void onTokenReceived() {
                // The request answered 401 is sent again with the new token.
                callBde(bdeRequest);
            }

            @Override
            public void onTokenReceiveFailed() {
                // A failed refresh ends here, with no retry and no message.
                dismissProgress();

            }
        });
    }

    @Override
    public void onErrorCallback(BDERequest bdeRequest, BDEResponse bdeResponse, String error) {
        // Errors only dismiss progress; the screen keeps its current data and shows no message.
        dismissProgress();
    }

    @Override
    public void onBackPressed() {
        // Keeps the result of an offline complete, process or re-inspect, if there was one.
        setResult(RESULT_OK, unsyncResult);
        // Finishing here makes sure the result set just above is what the caller receives.
        finish();
        super.onBackPressed();
    }
}
