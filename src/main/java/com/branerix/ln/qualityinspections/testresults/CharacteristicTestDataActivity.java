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

/**
 * A single screen acts as the click, list-item and tab listener and as the network callback for
 * lot serial requests, so each of those handlers branches on a view id, tab position or request
 * type.
 */
public class CharacteristicTestDataActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        TabLayout.BaseOnTabSelectedListener, OnNetworkResponseCallbacks {

    private SearchView searchView;

    /**
     * The arrows are never disabled, only redrawn with enabled or disabled images, so onClick has
     * to clamp the index itself.
     */
    private ImageView charTestPrev, charTestNext;

    private XMLParser xmlParser;
    private ListView testDataList;
    private TextView itemTextView,orderNameTextView,orderNumberTextView,
            inspOrderIdTextView, operationNumberTextView,bodyTitleTextView,whwcTextView,reInspection,whwcValueTextView,sampleNumberTextView,
            attachmentsTextView;
    /**
     * Read from the extras and used only while the first count text is built in initViews, then
     * cleared.
     */
    private String serialSamplePart;
    /**
     * Null until setOrderDetails finds test data for a characteristic, and replaced with a new
     * adapter each time the shown characteristic changes; the search listener and the update
     * methods all work on whichever adapter is current.
     */
    private CharacteristicsMeasurementsAdapter characteristicsMeasurementsAdapter;

    private TabLayout tabLayout;
    private ViewFlipper viewFlipper;
    private LinearLayout reInspectionLayout,partLayout;
    private int listItemClickPosition;

    /**
     * Submitting and typing both filter the current adapter, so the list narrows as the user
     * types. The null check covers a search typed before any characteristic with test data has
     * been shown.
     */
    SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (characteristicsMeasurementsAdapter != null)
                characteristicsMeasurementsAdapter.getFilter().filter(query);

            // Returning false leaves the SearchView's own submit handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            if (characteristicsMeasurementsAdapter != null)
                characteristicsMeasurementsAdapter.getFilter().filter(query);

            return false;
        }
    };

    /**
     * These defaults are replaced by the parcelables from the extras; when there are no extras
     * initViews returns early and they stay as created.
     */
    private InspectionOrderLine inspectionOrderLine = new InspectionOrderLine();
    private InspectionOrder inspectionOrder = new InspectionOrder();
    private InspectionOrderTestData inspectionOrderTestData = new InspectionOrderTestData();
    /**
     * Zero-based index into characteristicsList of the characteristic on screen; the count label
     * shows it plus one.
     */
    private int characteristicsCount = 0;

    private ArrayList<InspectionOrderLine> characteristicsList = new ArrayList<>();

    /**
     * Becomes true once a test data dialog confirms, and is then handed back as a result when the
     * user leaves by the home button or back.
     */
    private Boolean isAutoRefresh = false;

    /**
     * Sets up the action bar, then hands all view and data setup to initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackLogThread("CharacteristicTestDataActivity Created");
        AnalyticsService.getInstance().trackPage("Order Details Screen - Android ", getLifecycle());
        setContentView(R.layout.activity_characteristic_test_data);
        // The action bar calls are wrapped so that a failure there is only printed and initViews
        // still runs.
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
     * Hides both arrow images and their word labels, used when there is at most one characteristic
     * to step through.
     */
    private void hideNextPrev() {
        findViewById(R.id.activity_charac_test_previous).setVisibility(View.GONE);
        findViewById(R.id.activity_charac_test_next).setVisibility(View.GONE);
        findViewById(R.id.activity_charac_test_previous_word).setVisibility(View.GONE);
        findViewById(R.id.activity_charac_test_next_word).setVisibility(View.GONE);
    }

    /**
     * Reads the intent extras and initialises the views.
     */
    private void initViews() {
        // Any exception from here on is printed and the rest of the setup is skipped, so views
        // after the failing step keep their layout defaults.
        try {
            xmlParser = XMLParser.getInstance(this);
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) return;
            inspectionOrder = bundle.getParcelable("bundle_order_insp");
            inspectionOrderTestData = bundle.getParcelable("bundle_order_test_data");
            serialSamplePart = bundle.getString("serialSamplePart");
            charTestPrev = (ImageView) findViewById(R.id.activity_charac_test_previous);
            charTestPrev.setOnClickListener(this);
            charTestNext = (ImageView) findViewById(R.id.activity_charac_test_next);
            charTestNext.setOnClickListener(this);
            searchView = (SearchView) findViewById(R.id.activity_charac_test_search);
            searchView.setOnQueryTextListener(onQueryTextListener);
            testDataList = (ListView) findViewById(R.id.activity_charac_test_measurements_list);
            testDataList.setOnItemClickListener(this);
            bodyTitleTextView = (TextView) findViewById(R.id.activity_charac_test_measurement_text);
            itemTextView = (TextView) findViewById(R.id.activity_charac_test_item_text);
            orderNameTextView = (TextView) findViewById(R.id.activity_charac_test_order_name_text);
            orderNumberTextView = findViewById(R.id.activity_order_details_status);
            inspOrderIdTextView = findViewById(R.id.activity_order_inspection_origin);
            operationNumberTextView = findViewById(R.id.activity_order_details_operation);
            whwcTextView = (TextView) findViewById(R.id.activity_charac_test_warehouse_or_work_center_text);
            whwcValueTextView = (TextView) findViewById(R.id.activity_charac_test_warehouse_or_work_center_id_text);
            sampleNumberTextView = (TextView) findViewById(R.id.activity_charac_test_sample_number_text);
            attachmentsTextView = findViewById(R.id.activity_charac_attachments);
            attachmentsTextView.setOnClickListener(this);
            reInspectionLayout = findViewById(R.id.reInspectionIDLayout);
            reInspection = findViewById(R.id.reInspection);
            partLayout = findViewById(R.id.activity_charac_test_operation_name_layout);

            // Characteristics that apply to this sample, worked out from the order's lines; the
            // arrows step through this list in this order.
            characteristicsList = Utils
                    .getCharacteristics(inspectionOrderTestData.sample,
                            inspectionOrder.inspectionOrderLineArrayList, inspectionOrder);

            // Each pass of the loop gives measurementText the same value, so only the last one
            // matters. When the test data's sample part equals the passed string, that string is
            // parsed as the current number; for example "3" with five characteristics gives
            // current 3 and total 5. Otherwise the current number is characteristicsCount + 1,
            // which is 1 here. With an empty list the loop does not run and the text stays empty.
            int total = characteristicsList.size();
            String measurementText = "";
            for (int cntr = 0; cntr < characteristicsList.size(); cntr++) {
                if (inspectionOrderTestData.samplePart.equalsIgnoreCase(serialSamplePart)) {
                    int current = Integer.parseInt(serialSamplePart);
                    measurementText = getString(R.string.measurementCount, current, total);

                } else {
                    measurementText = getString(R.string.measurementCount, characteristicsCount + 1, total);
                }
            }

            // characteristicsCount starts at 0, matching index 0 chosen here. With a single
            // characteristic, or none, both arrows are hidden. Otherwise previous starts disabled
            // and next enabled.
            if (!characteristicsList.isEmpty()) {
                if (characteristicsList.size() == 1) {
                    hideNextPrev();
                    inspectionOrderLine = characteristicsList.get(0);

                    bodyTitleTextView.setText(measurementText);
                } else {
                    inspectionOrderLine = characteristicsList.get(0);
                    bodyTitleTextView.setText(measurementText);

                    charTestPrev.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_prev_disabled));
                    charTestNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_next_enable));

                }
            } else {
                hideNextPrev();
            }

            // findViewById returns null when the inflated layout has no flipper; then no tabs are
            // built and viewFlipper stays null, which the checks in onTabSelected rely on.
            if (findViewById(R.id.activity_charac_test_view_flipper) != null) {
                viewFlipper = (ViewFlipper) findViewById(R.id.activity_charac_test_view_flipper);
                tabLayout = (TabLayout) findViewById(R.id.activity_charac_test_tabs);
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.details)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.parts)));
                // The tab is selected before the listener is added below, so onTabSelected does
                // not run for this first selection. The two lines below therefore set the flipper
                // children by hand, and no analytics event is sent for the starting tab.
                tabLayout.getTabAt(1).select();
                viewFlipper.getChildAt(1).setVisibility(View.VISIBLE);
                viewFlipper.getChildAt(0).setVisibility(View.INVISIBLE);
                tabLayout.addOnTabSelectedListener(this);
            }
            // Must run after inspectionOrderLine is picked above, because the header description
            // and the measurement list are both taken from that line.
            setOrderDetails();

            // Nothing later in the class reads this string, so the count shown from here on always
            // comes from characteristicsCount.
            serialSamplePart = "";


            // With no logged-in user the attachment label is left untouched.
            UserData currentLoggedInUser = XMLParser.getInstance(this).getCurrentLoggedInUser();
            if (currentLoggedInUser != null) {
                if (currentLoggedInUser.isOffline) {
                    TableQuery query = new TableQuery();
                    query.tableName = "Attachments";
                    query.where = "userId=? AND inspectionOrderID=?";
                    query.selectionArgs = new String[]{currentLoggedInUser.userId, inspectionOrder.inspectionOrderId};

                    QIDBOperations qidbOperations = QIDBOperations.getInstance(this);
                    long attachmentCount = qidbOperations.getDataCount(query);
                    attachmentsTextView.setText(getString(R.string.attachments) + " (" + attachmentCount + ")");
                } else {
                    downloadAttachments();
                }
            }

            // The part layout is only shown for routing operation orders
            if (inspectionOrder.orderOrigin.equalsIgnoreCase("rou.ti")){
                partLayout.setVisibility(View.VISIBLE);
            } else {
                partLayout.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without an access token it returns before showing progress. Otherwise every callback below
     * ends the progress dialog, and the count is written into the attachments label.
     */
    private void downloadAttachments() {
        String accessToken = LoginSession.getInstance().getAccessToken();
        if (TextUtils.isEmpty(accessToken)) return;
        showProgress();
        NetworkAdapter networkAdapter = new NetworkAdapter(this);
        BDERequest request = getDownloadRequest(inspectionOrder.inspectionOrderId);
        networkAdapter.apiRequest(request, new OnNetworkResponseCallbacks() {
            @Override
            public void onSuccess(BDERequest request, BDEResponse response) {
                // The response is parsed off the UI thread. Only the label update runs on it,
                // through runOnUiThread. A parse exception is printed and only ends the progress.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The response is parsed under the order id and read back with the
                            // same id, so the label shows the count the parser holds for this
                            // order, and a null list shows zero.
                            xmlParser.parseAttachments(response, inspectionOrder.inspectionOrderId);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissProgress();
                                    ArrayList attachments = xmlParser.getAttachmentsForOrder(inspectionOrder.inspectionOrderId);
                                    if (attachments != null) {
                                        attachmentsTextView.setText(getString(R.string.attachments) + " (" + (attachments.size()) + ")");
                                    } else {
                                        attachmentsTextView.setText(getString(R.string.attachments) + " (0)");
                                    }
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> dismissProgress());
                        }

                    }
                });
                thread.start();

            }

            @Override
            public void onServerNotTrusted(BDERequest request, BDEResponse response, X509Certificate cert) {
                dismissProgress();
            }

            @Override
            public void onCertAllow(BDERequest request, BDEResponse response, X509Certificate cert) {
                dismissProgress();
            }

            @Override
            public void onNullResponse(BDERequest request, BDEResponse response) {
                // A missing response shows the prompt to send logs rather than changing the label.
                dismissProgress();
                showSendLogAlert();
            }

            @Override
            public void onAuthorizationFailed(BDERequest request, BDEResponse response) {
                dismissProgress();
                // After a new token arrives the whole download is started again, which re-reads
                // the token; if the refresh fails nothing happens and the label keeps its earlier
                // text.
                refreshAccessToken(new OnTokenRefresh() {
                    @Override
                    public void onTokenReceived() {
                        downloadAttachments();
                    }

                    @Override
                    public void onTokenReceiveFailed() {

                    }
                });
            }

            @Override
            public void onErrorCallback(BDERequest request, BDEResponse response, String responseString) {
                dismissProgress();
                dismissProgress();
                try {
                    // Comparing from the literal side also copes with a null request type. Only an
                    // attachments request greys out and disables the label, so the user cannot
                    // open the attachments screen after it fails.
                    if ("attachments".equals(request.requestType)) {
                        attachmentsTextView.setText(getString(R.string.attachments) + " (0)");
                        attachmentsTextView.setEnabled(false);
                        attachmentsTextView.setTextColor(ContextCompat.getColor(CharacteristicTestDataActivity.this, R.color.internal_grey_60));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * The home arrow leaves the screen the same way back does, returning the auto-refresh flag
     * only when a dialog confirmed a change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isAutoRefresh) {
                    Intent intent = new Intent();
                    intent.putExtra("isAutoRefresh", isAutoRefresh);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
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
     * Refreshes the header and the measurement list for the current inspectionOrderLine and
     * inspectionOrder; both arrow handlers and initViews call it after changing the line.
     */
    private void setOrderDetails() {
        try {
            itemTextView.setText(inspectionOrderLine.characteristicDescription);
            // The origin code is turned into a display name through the origins list held by the
            // parser, then followed by the word for order.
            String typeName = Utils.getOriginValue(inspectionOrder.orderOrigin, XMLParser.getInstance(this).getOrigins());
            orderNameTextView.setText(typeName + " " + getString(R.string.order));
            orderNumberTextView.setText(inspectionOrder.orderNumber + " \\ " + inspectionOrder.lineNumber);
            inspOrderIdTextView.setText(inspectionOrder.inspectionOrderId);
            // Empty operation, sample and similar fields keep whatever the views showed before
            // rather than being blanked.
            if (!TextUtils.isEmpty(inspectionOrder.operation)) {
                operationNumberTextView.setText(inspectionOrder.operation);
            }
            // Warehouse is checked after work center, so when both are set the label and value end
            // up showing the warehouse.
            if (!TextUtils.isEmpty(inspectionOrder.workcenter)) {
                whwcTextView.setText(getString(R.string.work_center));
                whwcValueTextView.setText(inspectionOrder.workcenter);
            }
            if (!TextUtils.isEmpty(inspectionOrder.warehouse)) {
                whwcTextView.setText(getString(R.string.warehouse));
                whwcValueTextView.setText(inspectionOrder.warehouse);
            }
            if (!TextUtils.isEmpty(inspectionOrderTestData.sample)) {
                sampleNumberTextView.setText(inspectionOrderTestData.sample);
            }
            if (inspectionOrder.reInspectionOrder != null && !inspectionOrder.reInspectionOrder.isEmpty()) {
                reInspection.setText(inspectionOrder.reInspectionOrder);
            } else {
                reInspection.setText("");
            }
            if (TextUtils.isEmpty(inspectionOrder.warehouse) && TextUtils.isEmpty(inspectionOrder.workcenter)) {
                whwcTextView.setVisibility(View.GONE);
                whwcValueTextView.setVisibility(View.GONE);
            }
            // Test data for this sample restricted to the current characteristic's line number;
            // these rows feed the list adapter.
            ArrayList<InspectionOrderTestData> testDataLists = Utils
                    .getTestDataForGivenCharacteristic(inspectionOrderTestData.sample,
                            inspectionOrderLine.lineNumber, inspectionOrder);
            // An empty result hides the list and shows the no-data view instead.
            if (testDataLists.size() > 0) {
                testDataList.setVisibility(View.VISIBLE);
                findViewById(R.id.activity_charac_test_no_test_data).setVisibility(View.GONE);
                characteristicsMeasurementsAdapter = new CharacteristicsMeasurementsAdapter(inspectionOrder, testDataLists);
                testDataList.setAdapter(characteristicsMeasurementsAdapter);
            } else {
                testDataList.setVisibility(View.GONE);
                findViewById(R.id.activity_charac_test_no_test_data).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position 0 is the details tab and position 1 the parts tab; each one shows its flipper child
     * and hides the other, and logs its own page event.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        switch (tab.getPosition()) {
            case 0:
                AnalyticsService.getInstance().trackPageEvent("Order Details Screen - Android");
                if (viewFlipper != null) {
                    viewFlipper.getChildAt(0).setVisibility(View.VISIBLE);
                    viewFlipper.getChildAt(1).setVisibility(View.GONE);
                }
                break;
            case 1:
                AnalyticsService.getInstance().trackPageEvent("Characteristics Screen - Android");
                if (viewFlipper != null) {
                    viewFlipper.getChildAt(1).setVisibility(View.VISIBLE);
                    viewFlipper.getChildAt(0).setVisibility(View.GONE);
                }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * The row position is taken from the adapter, so it points into the filtered list when a
     * search is active. The dialog receives that position together with the adapter's full list,
     * the order and the row's order line, and the screen name tells it where it was opened from.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AnalyticsService.getInstance().trackPageEvent("Characteristic Test Data List item click - Android");
        listItemClickPosition = position;
        CharacteristicsMeasurementsAdapter listAdapter = (CharacteristicsMeasurementsAdapter) parent.getAdapter();
        InspectionOrderTestData inspectionOrderTestData = listAdapter.getItem(position);
        InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(inspectionOrderTestData.lineNumber, inspectionOrder);

        Utils.mapToNewObject(inspectionOrderTestData);
        Bundle bundle = new Bundle();
        bundle.putInt("list_position", position);
        bundle.putParcelableArrayList("bundle_order_test_data_list", listAdapter.getAdapterList());
        bundle.putParcelable("bundle_order_insp", inspectionOrder);
        bundle.putParcelable("bundle_insp_line", inspectionOrderLine);
        bundle.putString("coming_from_activity", "characteristic_screen");
        // On confirm both the shared Utils flag and this screen's flag are set, and home or back
        // then returns the flag to the caller.
        TestDataDialogFragment dialogFragment = new TestDataDialogFragment(new TestDataDialogButtonsClick() {
            @Override
            public void OnConfirmSuccess() {
                Utils.isAutoRefreshed = true;
                isAutoRefresh = true;
            }
        });
        dialogFragment.setArguments(bundle);
        // Not cancelable, so back or a touch outside cannot dismiss the dialog; it has to close
        // through its own buttons.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "TestDataDialogFragment");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_ATTACHMENTS is also used to start AttachmentsActivity in onClick. Only a
        // RESULT_OK return refreshes the count, from the local table when offline or from the
        // server otherwise.
        if (requestCode == REQUEST_CODE_ATTACHMENTS) {
            if (resultCode == RESULT_OK) {
                UserData currentLoggedInUser = XMLParser.getInstance(this).getCurrentLoggedInUser();
                if (currentLoggedInUser.isOffline) {
                    TableQuery query = new TableQuery();
                    query.tableName = "Attachments";
                    query.where = "userId=? AND inspectionOrderID=?";
                    query.selectionArgs = new String[]{currentLoggedInUser.userId, inspectionOrder.inspectionOrderId};

                    QIDBOperations qidbOperations = QIDBOperations.getInstance(this);
                    long attachmentCount = qidbOperations.getDataCount(query);
                    attachmentsTextView.setText(getString(R.string.attachments) + " (" + attachmentCount + ")");
                } else {
                    downloadAttachments();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Previous moves the index down and next moves it up, each redrawing the arrows and calling
     * setOrderDetails for the new line. Both arrows are hidden when there are fewer than two
     * characteristics, so these branches always have a list to index.
     */
    @Override
    public void onClick(View v) {

        int totalCharacteristics = characteristicsList.size();
        String measurementText;
        switch (v.getId()) {
            case R.id.activity_charac_attachments:
                AnalyticsService.getInstance().trackPageEvent("Attachments Click - Android");
                Intent intent = new Intent(this, AttachmentsActivity.class);
                intent.putExtra("intent_insp_order_id", inspectionOrder.inspectionOrderId);
                startActivityForResult(intent, REQUEST_CODE_ATTACHMENTS);
                break;
            case R.id.activity_charac_test_previous:
                AnalyticsService.getInstance().trackPageEvent("Previous Click from Characteristics Test Data - Android");

                // If the index is still above zero after stepping back, the next arrow is redrawn
                // as enabled. Otherwise the index is clamped to 0 and the previous arrow shows as
                // disabled. For example, going back from index 1 reaches 0, takes the else branch
                // and shows "1 of N"; pressing again at 0 gives -1, which is clamped back to 0
                // with the same display.
                characteristicsCount--;
                if (characteristicsCount > 0) {
                    int currentCharacteristic = characteristicsCount + 1;

                    measurementText = getString(R.string.measurementCount, currentCharacteristic, totalCharacteristics);
                    bodyTitleTextView.setText(measurementText);
                    charTestNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_next_enable));
                    inspectionOrderLine = characteristicsList.get(characteristicsCount);
                    setOrderDetails();

                } else {
                    characteristicsCount = 0;
                    int currentCharacteristic = characteristicsCount + 1;
                    measurementText = getString(R.string.measurementCount, currentCharacteristic, totalCharacteristics);
                    bodyTitleTextView.setText(measurementText);
                    inspectionOrderLine = characteristicsList.get(0);
                    charTestPrev.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_prev_disabled));
                    charTestNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_next_enable));
                    setOrderDetails();
                }
                break;
            case R.id.activity_charac_test_next:
                AnalyticsService.getInstance().trackPageEvent("Next Click from Characteristics Test Data - Android");
                // Stepping past the end clamps the index to the last entry and leaves the display
                // unchanged. For three characteristics, moving from index 1 to 2 shows "3 of 3",
                // and because 2 >= 3 - 1 the next arrow is drawn disabled.
                characteristicsCount++;
                if (characteristicsCount < characteristicsList.size()) {
                    int currentCharacteristic = characteristicsCount + 1;
                    measurementText = getString(R.string.measurementCount, currentCharacteristic, totalCharacteristics);
                    bodyTitleTextView.setText(measurementText);
                    inspectionOrderLine = characteristicsList.get(characteristicsCount);
                    charTestPrev.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_prev_enable));
                    if (characteristicsCount >= characteristicsList.size() - 1)
                        charTestNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_caret_next_disabled));
                    setOrderDetails();

                } else {
                    characteristicsCount = characteristicsList.size() - 1;
                }
                break;
        }
    }

    /**
     * Parses a server response for the row at this adapter position into that row's item and
     * redraws the list. It then copies the measured value or option, and the result, into the
     * first test data entry the order holds for the same sample, sample part and line. The result
     * extra says test data was entered by characteristic, so the caller gets back the updated
     * order. Result types other than the two cases skip the copy, and if no entry matches, get(0)
     * throws, the catch prints it and no result is set.
     */
    public void updateDataFromDialogFragment(int position, BDEResponse response) {
        try {
            InspectionOrderTestData item = characteristicsMeasurementsAdapter.getItem(position);
            InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(item.lineNumber, inspectionOrder);
            XMLParser.getInstance(this).parseTestDataResponse(response, item, inspectionOrderLine);
            characteristicsMeasurementsAdapter.notifyDataSetChanged();
            ArrayList<InspectionOrderTestData> testDatas = Utils.getTestDataForGivenCharacteristic(item.sample, item.samplePart, inspectionOrderLine.lineNumber, inspectionOrder);
            InspectionOrderTestData orderTestData = testDatas.get(0);
            switch (inspectionOrderLine.resultType) {
                case "quantitative":
                    orderTestData.measuredValue = item.measuredValue;
                    orderTestData.result = item.result;
                    break;
                case "qualitative":
                    orderTestData.option = item.option;
                    orderTestData.result = item.result;
                    break;
            }

            Intent intent = new Intent();
            intent.putExtra("test_data", "by.char");
            intent.putExtra("bundle_order_insp", inspectionOrder);
            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the matching order entry back to not inspected: a quantitative line gets measured value
     * "0", and a qualitative line gets the no-filter option string. The list is then redrawn and
     * the order is returned as the result, as in the update above.
     */
    public void resetDataToUninspected(int position) {
        try {
            InspectionOrderTestData item = characteristicsMeasurementsAdapter.getItem(position);
            InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(item.lineNumber, inspectionOrder);
            ArrayList<InspectionOrderTestData> testDatas = Utils.getTestDataForGivenCharacteristic(item.sample, item.samplePart, inspectionOrderLine.lineNumber, inspectionOrder);
            InspectionOrderTestData orderTestData = testDatas.get(0);
            switch (inspectionOrderLine.resultType) {
                case "quantitative":
                    orderTestData.measuredValue = "0";
                    orderTestData.result = "not.inspected";
                    break;
                case "qualitative":
                    orderTestData.option = getString(R.string.noFilter);
                    orderTestData.result = "not.inspected";
                    break;
            }
            characteristicsMeasurementsAdapter.notifyDataSetChanged();

            Intent intent = new Intent();
            intent.putExtra("test_data", "by.char");
            intent.putExtra("bundle_order_insp", inspectionOrder);
            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies values entered offline to the adapter row. For a quantitative line, an empty
     * measured value or unit leaves the row's current one in place. For a qualitative line, option
     * set and option are copied as given, even when empty. The sync and reset flags are always
     * copied. The row's result is not taken from testData, so the copy into the order uses the
     * result the row already had.
     */
    public void updateDataInOffline(int listPosition, InspectionOrderTestData testData) {
        try {
            InspectionOrderTestData item = characteristicsMeasurementsAdapter.getItem(listPosition);
            InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(item.lineNumber, inspectionOrder);
            switch (inspectionOrderLine.resultType) {
                case "quantitative":
                    if (!TextUtils.isEmpty(testData.measuredValue))
                        item.measuredValue = testData.measuredValue;

                    if (!TextUtils.isEmpty(testData.uom))
                        item.uom = testData.uom;
                    break;
                case "qualitative":
                    item.optionSet = testData.optionSet;
                    item.option = testData.option;
                    break;
            }
            item.isSynced = testData.isSynced;
            item.isReset = testData.isReset;
            characteristicsMeasurementsAdapter.notifyDataSetChanged();

            InspectionOrderTestData orderTestData = Utils.getTestDataForGivenCharacteristic(item.sample, item.samplePart,
                    inspectionOrderLine.lineNumber, inspectionOrder).get(0);
            switch (inspectionOrderLine.resultType) {
                case "quantitative":
                    orderTestData.measuredValue = item.measuredValue;
                    orderTestData.result = item.result;
                    break;
                case "qualitative":
                    orderTestData.option = item.option;
                    orderTestData.result = item.result;
                    break;
            }

            Intent intent = new Intent();
            intent.putExtra("test_data", "by.char");
            intent.putExtra("bundle_order_insp", inspectionOrder);
            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this activity as the callback, so the outcome arrives in onSuccess and the other
     * handlers below. The same request object is sent again after a token refresh.
     */
    public void updateLotSerials(BDERequest request) {
        showProgress();
        NetworkAdapter networkAdapter = new NetworkAdapter(this);
        networkAdapter.apiRequest(request, this);
    }

    /**
     * Only a change_request success is acted on. It returns the order as the result, sets the
     * shared auto-refresh flag and stores the order's lot serials locally; other request types
     * only end the progress dialog.
     */
    @Override
    public void onSuccess(BDERequest request, BDEResponse response) {
        dismissProgress();
        try {
            switch (request.requestType) {
                case "change_request":
                    dismissProgress();
                    Intent intent = new Intent();
                    intent.putExtra("test_data", inspectionOrder.enterTestDataBy);
                    intent.putExtra("bundle_order_insp", inspectionOrder);
                    setResult(RESULT_OK, intent);
                    Utils.isAutoRefreshed = true;
                    QIDBOperations.getInstance(this).updateLotSerials(this, inspectionOrder.inspectionOrderId, inspectionOrder.lotSerials);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServerNotTrusted(BDERequest request, BDEResponse response, X509Certificate cert) {
        dismissProgress();
    }

    @Override
    public void onCertAllow(BDERequest request, BDEResponse response, X509Certificate cert) {
        dismissProgress();
    }

    @Override
    public void onNullResponse(BDERequest request, BDEResponse response) {
        dismissProgress();
        showSendLogAlert();
    }

    /**
     * After a fresh token, the request type decides what to retry: a lot serial change resends the
     * same request, and an attachments request downloads again. Any other type, or a failed
     * refresh, ends with nothing more than the dismissed progress dialog.
     */
    @Override
    public void onAuthorizationFailed(BDERequest bdeRequest, BDEResponse response) {
        dismissProgress();
        try {
            refreshAccessToken(new OnTokenRefresh() {
                @Override
                public void onTokenReceived() {
                    switch (bdeRequest.requestType) {
                        case "change_request":
                            updateLotSerials(bdeRequest);
                            break;
                        case "attachments":
                            downloadAttachments();
                            break;
                    }
                }

                @Override
                public void onTokenReceiveFailed() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors on lot serial requests only end the progress dialog; no message is shown and no
     * result is set.
     */
    @Override
    public void onErrorCallback(BDERequest request, BDEResponse response, String responseString) {
        dismissProgress();
    }

    /**
     * The parameter hides the field of the same name, so the order id written and the order
     * returned come from the caller's object, not the one this screen loaded. Every lot serial is
     * marked as not synced before the list is stored locally.
     */
    public void updateLotSerialsOffline(InspectionOrder inspectionOrder, ArrayList<LotSerial> lotSerials) {
        try {
            QIDBOperations qidbOperations = QIDBOperations.getInstance(this);
            for (LotSerial lotSerial : lotSerials) lotSerial.isSynced = false;
            qidbOperations.updateLotSerials(this, inspectionOrder.inspectionOrderId, lotSerials);
            Intent intent = new Intent();
            intent.putExtra("test_data", inspectionOrder.enterTestDataBy);
            intent.putExtra("bundle_order_insp", inspectionOrder);
            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
