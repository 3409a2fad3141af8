package com.branerix.ln.qualityinspections.testresults;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.branerix.ln.qualityinspections.AnalyticsService;
import com.branerix.ln.qualityinspections.R;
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
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class TestDataDialogFragment extends DialogFragment implements View.OnClickListener, OnNetworkResponseCallbacks {
    /**
     * Option list for qualitative records; callAndMoveNext and reset read its checked row, and its
     * item clicks write the chosen option ID into the record.
     */
    private ListView listView;
    /**
     * Measured-value text field; the increment/decrement steps, confirm and next-with-accept all
     * copy its trimmed text into measuredValue.
     */
    private EditText normValue;
    /**
     * Set only when a qualitative record is shown, so it stays null until then and afterwards
     * holds the options of the last qualitative record shown; callAndMoveNext and reset check it
     * for null before use.
     */
    private ArrayAdapter<Option> optionsAdapter;
    /**
     * The prev arrow keeps this fragment as its click listener from onCreateDialog on. The next
     * arrow's listener is removed on the last record and put back by enableBothArrows or
     * enableNextArrow.
     */
    private ImageView prevArrow, nextArrow;
    /**
     * Root of the inflated layout; every widget lookup goes through it, so every helper here needs
     * onCreateDialog to have run first.
     */
    private View view;
    /**
     * Index into list of the record on screen. It starts at the "list_position" argument, and
     * movePrevious and moveNext keep it between 0 and list.size() - 1. The save paths and
     * onSuccess read it when they run, so a server answer is applied to whichever record is shown
     * at that moment.
     */
    private int currentListItemPosition = 0;
    /**
     * Replaced in onCreateDialog by the "bundle_order_test_data_list" argument; the empty list
     * only exists before that.
     */
    private ArrayList<InspectionOrderTestData> list = new ArrayList<>();
    /**
     * Worked out per order by toggleDocumentFieldEnablement; when it is true, the confirm listener
     * refuses a blank document number.
     */
    private boolean isDocumentNumberMandatory;
    private TextView documentNumberHeading;
    private EditText documentNumberValue;
    /**
     * Both buttons are looked up again in updateTestData, which gives them their final click
     * listeners.
     */
    private Button dismissButton;
    private Button confirmButton;

    /**
     * Used when the list holds a single record: hides both arrow images and their word labels. A
     * failed lookup is printed, and the rest of the dialog setup goes on.
     */
    private void hideBothArrows() {
        try {
            prevArrow.setVisibility(View.GONE);
            nextArrow.setVisibility(View.GONE);
            view.findViewById(R.id.test_data_previous_word).setVisibility(View.GONE);
            view.findViewById(R.id.test_data_next_word).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets this fragment as the listener, but in onCreateDialog updateTestData runs afterwards and
     * replaces it with the confirm listener; onClick has no case for this button.
     */
    private void enableConfirmButton() {
        confirmButton = view.findViewById(R.id.btn_confirm);
        confirmButton.setEnabled(true);
        confirmButton.setOnClickListener(this);
    }

    /**
     * A disabled button fires no clicks, so the confirm listener that updateTestData wires later
     * does nothing. The text is drawn in the secondary background colour to look greyed out.
     */
    private void disableConfirmButton() {
        confirmButton = view.findViewById(R.id.btn_confirm);
        confirmButton.setEnabled(false);
        confirmButton.setFocusable(false);
        confirmButton.setTextColor(getResources().getColor(R.color.secondaryBackGroundColor));
    }

    /**
     * Decides whether the document number can and must be typed. With the generate-document
     * preference on, the field is disabled whatever the order says. With it off, a
     * conformance-reporting order enables the field and makes it mandatory, and any other order
     * disables it. For example, preference off and isConformanceReportingChecked true gives an
     * editable field that confirm will not accept blank.
     */
    private void toggleDocumentFieldEnablement(InspectionOrder inspectionOrder) {
        // Reset flag
        isDocumentNumberMandatory = false;

        if (SharedPrefs.getInstance(getActivity()).isGenerateDocumentNumberChecked()) {
            // Always disable when GenerateDocument is true
            documentNumberHeading.setEnabled(false);
            documentNumberValue.setEnabled(false);
        } else {
            // GenerateDocument is false, handle conformance reporting
            if (inspectionOrder.isConformanceReportingChecked) {
                documentNumberHeading.setEnabled(true);
                documentNumberValue.setEnabled(true);
                isDocumentNumberMandatory = true;
            } else {
                documentNumberHeading.setEnabled(false);
                documentNumberValue.setEnabled(false);
            }
        }
    }

    /**
     * Confirm is usable when the record allows either a measured value or an option.
     * onCreateDialog calls this only for the first record shown, and navigation does not call it
     * again.
     */
    private void enableDisableConfirmDismissButton(InspectionOrderTestData inspectionOrderTestData) {
        if (inspectionOrderTestData.isMeasuredValueEnabled || inspectionOrderTestData.isOptionEnabled) {
            enableConfirmButton();
        } else {
            disableConfirmButton();
        }
    }

    /**
     * The next listener is attached again because the last-record state removes it. The prev
     * listener is never removed, so only its image changes here.
     */
    private void enableBothArrows() {
        try {
            nextArrow.setOnClickListener(this);
            prevArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_caret_prev_enable));
            nextArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_caret_next_enable));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the last-record look: prev active, next greyed. Only the images change; callers remove
     * the next listener themselves.
     */
    private void enablePrevArrow() {
        try {
            prevArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_caret_prev_enable));
            nextArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_caret_next_disabled));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the first-record look: prev greyed, next active with its listener back. The prev arrow
     * still has its listener, and if it is pressed here movePrevious keeps the index at 0.
     */
    private void enableNextArrow() {
        try {
            prevArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_caret_prev_disabled));
            nextArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_caret_next_enable));
            nextArrow.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Host callback. OnConfirmSuccess is called only after a change answer on the characteristic
     * screen, and the null check there covers dialogs built with the no-argument constructor.
     */
    TestDataDialogButtonsClick testDataDialogButtonsClick;

    /**
     * Keeps the callback that onSuccess notifies after a confirmed change.
     */
    public TestDataDialogFragment(TestDataDialogButtonsClick testDataDialogButtonsClick) {
        this.testDataDialogButtonsClick = testDataDialogButtonsClick;
    }

    /**
     * Used when the system recreates the dialog (rotation, process restore); the arguments are
     * restored, and no one is notified through OnConfirmSuccess.
     */
    public TestDataDialogFragment() {
    }


    /**
     * Builds the dialog in a fixed order. It inflates and binds the views, reads the arguments,
     * and sets the arrows, which need list and the position. It then sets the document field and
     * the confirm state. updateTestData comes last because it replaces the listener set by the
     * confirm-button helpers. Any exception, such as a missing argument or a position outside the
     * list, is printed, and the result of super.getDialog() is returned instead of the built
     * dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.trackLogThread("TestDataDialogFragment Placed");
        AnalyticsService.getInstance().trackPage("TestDataDialog - Android", getLifecycle());
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Inflated without a parent because AlertDialog.Builder.setView attaches the view to
            // the dialog.
            view = (LayoutInflater.from(getActivity())).inflate(R.layout.dialog_quantitative, null);
            listView = (ListView) view.findViewById(R.id.dialog_quantitaive_spinner);
            normValue = (EditText) view.findViewById(R.id.dialog_quantitative_norm_value);
            prevArrow = (ImageView) view.findViewById(R.id.test_data_previous);
            nextArrow = (ImageView) view.findViewById(R.id.test_data_next);
            documentNumberHeading = view.findViewById(R.id.activity_sample_document_num_heading);
            documentNumberValue = view.findViewById(R.id.dialog_document_num_value);
            // Both arrows and the reset button route through onClick; checkAndShowArrowState, just
            // below, may remove the next arrow's listener again.
            prevArrow.setOnClickListener(this);
            nextArrow.setOnClickListener(this);
            (view.findViewById(R.id.dialog_quantitative_imageButton_reset)).setOnClickListener(this);
            // showData, callAndMoveNext, reset, onSuccess and showDialogFragment read
            // "bundle_order_insp" and "coming_from_activity" from the arguments again each time
            // they run.
            currentListItemPosition = getArguments().getInt("list_position");
            list = getArguments().getParcelableArrayList("bundle_order_test_data_list");
            checkAndShowArrowState();
            InspectionOrder inspectionOrder = getArguments().getParcelable("bundle_order_insp");
            // The record at the starting position must exist; an index outside the list throws,
            // and the catch below ends setup.
            InspectionOrderTestData inspectionOrderTestData = list.get(currentListItemPosition);
            InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(inspectionOrderTestData.lineNumber, inspectionOrder);
            // The first record shown is edited through this copy, so a value typed before confirm
            // does not change the list entry. Records reached by navigation are edited in place by
            // showData.
            InspectionOrderTestData copyInspectionOrderTestData = Utils.mapToNewObject(inspectionOrderTestData);
            // Not cancelable, so Back and outside taps do not close it; closing goes through
            // explicit dismiss calls such as the dismiss button.
            builder.setCancelable(false);
            builder.setView(view);
            // The document number comes from the original record, not the copy; confirm later
            // writes the field's text into the record being saved.
            documentNumberValue.setText(inspectionOrderTestData.documentNumber);
            toggleDocumentFieldEnablement(inspectionOrder);
            enableDisableConfirmDismissButton(inspectionOrderTestData);
            updateTestData(inspectionOrder, inspectionOrderLine, copyInspectionOrderTestData);
            return builder.create();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getDialog();
    }


    /**
     * Shows at most one of the lot or serial headings for the record's sample and sample part.
     * With no entries, both are hidden. Entries without any serial number show the lot heading,
     * and entries with serial numbers show the serial heading. The heading shown opens
     * LotSerialDialogFragment with "lot" or "serial", and its text ends with the entry count; for
     * example, three lot entries give a lot heading ending in "(3)".
     */
    private void setLotSerials(final InspectionOrder inspectionOrder, InspectionOrderTestData inspectionOrderTestData) {
        try {

            final TextView lots = view.findViewById(R.id.activity_sample_lot_num_heading);
            final TextView serials = view.findViewById(R.id.activity_sample_serial_num_heading);
            ArrayList lotSerials = Utils.getLotSerialForGivenSampleAndSamplePart(inspectionOrderTestData.sample, inspectionOrderTestData.samplePart, inspectionOrder);

            if (lotSerials.isEmpty()) {
                lots.setEnabled(false);
                serials.setEnabled(false);
                lots.setVisibility(View.GONE);
                serials.setVisibility(View.GONE);
            } else {
                serials.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorText));
                lots.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorText));
                if (Utils.getSerialNumbers(lotSerials).isEmpty()) {
                    lots.setEnabled(true);
                    serials.setEnabled(false);
                    lots.setVisibility(View.VISIBLE);
                    serials.setVisibility(View.GONE);
                } else {
                    lots.setVisibility(View.GONE);
                    serials.setVisibility(View.VISIBLE);
                    lots.setEnabled(false);
                    serials.setEnabled(true);

                }
            }

            // isEnabled reads the state set just above, so only the visible heading gets a
            // listener. The hidden one keeps any listener an earlier record gave it, but it cannot
            // be tapped while it is gone.
            if (lots.isEnabled()) {
                lots.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialogFragment("lot", inspectionOrder, inspectionOrderTestData);
                    }
                });
                // Both headings get the same label text; only the count, the number of lot/serial
                // entries for this sample and part, changes from record to record.
                lots.setText(getString(R.string.serialNumber) + " [ " + getString(R.string.lot) + " ] " + "(" + lotSerials.size() + ")");
            }
            if (serials.isEnabled()) {
                serials.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialogFragment("serial", inspectionOrder, inspectionOrderTestData);
                    }
                });
                serials.setText(getString(R.string.serialNumber) + " [ " + getString(R.string.lot) + " ] " + "(" + lotSerials.size() + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens LotSerialDialogFragment for the record, passing the order, the record, "lot" or
     * "serial", and whether drill down is allowed. The bundle is filled before show so the
     * arguments are in place when the fragment appears.
     */
    private void showDialogFragment(String lotOrSerial, InspectionOrder inspectionOrder, InspectionOrderTestData orderTestData) {
        try {
            LotSerialDialogFragment fragment = new LotSerialDialogFragment();
            Bundle bundle = new Bundle();
            String activityName = getArguments().getString("coming_from_activity");
            // Drill down stays enabled only while every test data is still uninspected
            boolean shouldEnableDrillDown = true;
            // A null screen name throws in the switch and is caught, so no lot/serial dialog
            // opens; an unknown name matches neither case and leaves drill down enabled.
            switch (activityName) {
                case "characteristic_screen":
                    AnalyticsService.getInstance().trackPageEvent("Lot Serials dialog from Characteristics Test Data - Android");
                    // On the characteristic screen every record of the order counts: a single
                    // record whose result is anything other than "not.inspected" (compared
                    // ignoring case) turns drill down off.
                    for (InspectionOrderTestData data : inspectionOrder.inspectionOrderTestDataArrayList) {
                        if (!data.result.equalsIgnoreCase("not.inspected")) {
                            shouldEnableDrillDown = false;
                        }
                    }

                    break;
                case "sample_screen":
                    AnalyticsService.getInstance().trackPageEvent("Lot Serials dialog from Sample Test Data - Android");
                    // On the sample screen only this dialog's list counts, and a null list leaves
                    // drill down on.
                    if (list != null) {
                        for (InspectionOrderTestData data : list) {
                            if (!data.result.equalsIgnoreCase("not.inspected")) {
                                shouldEnableDrillDown = false;
                            }
                        }
                    }
                    break;
            }

            bundle.putBoolean("should_enable_drill_down", shouldEnableDrillDown);
            bundle.putString("change_for", lotOrSerial);
            bundle.putParcelable("bundle_order_insp", inspectionOrder);
            bundle.putParcelable("bundle_order_test_data", orderTestData);
            fragment.setArguments(bundle);
            fragment.setCancelable(false);
            // Not cancelable, so Back does not close it. It is shown through the activity's
            // fragment manager, not this fragment's child manager.
            fragment.show(getActivity().getSupportFragmentManager(), "LotSerialDialogFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the arrows for the starting position. With three records, position 2 shows prev only
     * and removes the next listener, position 0 shows next only, and position 1 shows both; a
     * single record hides them.
     */
    private void checkAndShowArrowState() {
        try {
            if (list.size() == 1) {
                hideBothArrows();
            } else { // List sizes are more than 1 in all other cases

                if (currentListItemPosition == list.size() - 1) {
                    // User has come to last of the list. So don't support Next action

                    nextArrow.setOnClickListener(null);
                    enablePrevArrow();
                } else if (currentListItemPosition == 0) {
                    // User is at the start of the list. So don't support Prev action
                    enableNextArrow();
                } else {
                    // User in the list and can go both previous and next
                    if (currentListItemPosition > 0 && currentListItemPosition < list.size()) {
                        enableBothArrows();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the dialog for one record and wires every listener again, so the previous record's
     * listeners are replaced. The record passed in is the one edited: confirm, the steppers and
     * the option list all write into it. An exception in the outer try is printed, and the rest of
     * this call, including the button listeners further down, is skipped.
     */
    private void updateTestData(InspectionOrder inspectionOrder, final InspectionOrderLine inspectionOrderLine, final InspectionOrderTestData inspectionOrderTestData) {
        try {
            // The lot/serial headings come first; setLotSerials catches its own failures, so they
            // cannot stop the rest.
            setLotSerials(inspectionOrder, inspectionOrderTestData);
            TextView dialogTitle = view.findViewById(R.id.dialog_title);
            TextView dialogAspect = view.findViewById(R.id.dialog_quantitative_aspect);
            TextView dialogChar = view.findViewById(R.id.dialog_quantitative_characteristics);
            TextView dialogSamplePart = view.findViewById(R.id.test_data_dialog_sample_part);

            // Cleared first so another record's part text does not remain when the order is not
            // entered by sequence or by characteristic.
            dialogSamplePart.setText("");

            try {
                // Has its own catch, so a missing aspect or characteristic description does not
                // stop the value and button setup below.
                dialogAspect.setText(Utils.getAspectDesc(inspectionOrder, inspectionOrderTestData.lineNumber));
                dialogChar.setText(Utils.getCharDesc(inspectionOrder, inspectionOrderTestData.lineNumber));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // By sequence or by characteristic, the dialog shows the part number and the count of
            // parts for the record's sample and line; for example, samplePart "2" with five
            // entries passes 2 and 5 to the partCount string. samplePart must parse as an integer;
            // otherwise the exception ends this call in the outer catch.
            switch (inspectionOrder.enterTestDataBy) {
                case "by.sequence":
                case "by.char":
                    int samplePartCount = Utils.getTestDataForGivenCharacteristic(inspectionOrderTestData.sample, inspectionOrderLine.lineNumber, inspectionOrder).size();
                    dialogSamplePart.setText(getString(R.string.partCount, Integer.parseInt(inspectionOrderTestData.samplePart), samplePartCount));
                    break;
                default:
                    break;
            }


            // Result types other than the two handled here leave both input layouts as the
            // previous record set them.
            switch (inspectionOrderLine.resultType) {
                case "quantitative":
                    dialogTitle.setText(getString(R.string.measurementValue));
                    (view.findViewById(R.id.dialog_quantitative_linearLayout)).setVisibility(View.VISIBLE);
                    (view.findViewById(R.id.dialog_qualitative_spinner_layout)).setVisibility(View.GONE);

                    TextView normUnit = view.findViewById(R.id.dialog_quantitative_norm_unit);
                    final ImageButton normalizeImageButtonPlus = (ImageButton) view.findViewById(R.id.dialog_quantitative_imageButton_add);
                    final ImageButton normalizeImageButtonMinus = (ImageButton) view.findViewById(R.id.dialog_quantitative_imageButton_minus);

                    // Picks the starting value. An unsynced record that was reset, or a synced
                    // record still "not.inspected", gets the default; any other record shows its
                    // stored measured value. The default is "0" when default insertion is off,
                    // otherwise the line's norm or nominal value depending on valueType; any other
                    // valueType leaves the field's current text.
                    try {
                        normUnit.setText(inspectionOrderTestData.uom.trim());
                        if (!inspectionOrderTestData.isSynced) { // i.e Local test data not synced with server
                            if (inspectionOrderTestData.isReset) { // Local test data which are reset
                                if (!SharedPrefs.getInstance(getActivity()).shouldInsertDefault()) {
                                    normValue.setText("0"); // Non settable default value to 0
                                } else {
                                    switch (inspectionOrderLine.valueType) {
                                        case "norm":
                                            normValue.setText(inspectionOrderLine.norm);
                                            break;
                                        case "nominal":
                                            normValue.setText(inspectionOrderLine.nominalValue);
                                            break;
                                    }
                                }
                            } else {
                                normValue.setText(inspectionOrderTestData.measuredValue);
                            }
                        } else {// i.e Local test data all synched with server
                            if (!inspectionOrderTestData.result.equalsIgnoreCase("not.inspected")) { // i.e Inspected Test Data
                                normValue.setText(inspectionOrderTestData.measuredValue);
                            } else { // Non Inspected Local Synced test data
                                if (!SharedPrefs.getInstance(getActivity()).shouldInsertDefault()) {
                                    normValue.setText("0");
                                } else {
                                    switch (inspectionOrderLine.valueType) {
                                        case "norm":
                                            normValue.setText(inspectionOrderLine.norm);
                                            break;
                                        case "nominal":
                                            normValue.setText(inspectionOrderLine.nominalValue);
                                            break;
                                    }
                                }
                            }
                        } // End else
                        // Puts the cursor at the end so typing continues after the value shown.
                        normValue.setSelection(normValue.getText().length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // The record takes the shown text at once, so the steppers and confirm start
                    // from what is on screen even if the user changes nothing.
                    inspectionOrderTestData.measuredValue = normValue.getText().toString().trim();


                    // Created per record, each bound to this record and the text field; the touch
                    // listeners below cancel these same instances.
                    final IncrementDecrement decrement = new IncrementDecrement(IncrementDecrement.DEC, inspectionOrderLine, inspectionOrderTestData, normValue);
                    final IncrementDecrement increment = new IncrementDecrement(IncrementDecrement.INC, inspectionOrderLine, inspectionOrderTestData, normValue);

                    // A long press starts the repeat after 300 ms. Returning true consumes the
                    // long press, so the button's single click does not also fire on release.
                    normalizeImageButtonMinus.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                handler.postDelayed(decrement, 300);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });

                    // ACTION_UP or ACTION_CANCEL removes the pending decrement and ends the
                    // repeat. Returning false lets the button still detect click and long-click
                    // from the same events.
                    normalizeImageButtonMinus.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            try {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        Utils.trackLogThread("onTouch: down " + event.getAction());
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        Utils.trackLogThread("onTouch: up " + event.getAction());
                                        handler.removeCallbacks(decrement);
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });

                    // Steps down once, by characteristic type; other types change nothing. For
                    // "integer", text such as "4.7" fails Integer.parseInt and is truncated
                    // through a double, giving 4 - 1 = 3. Negative values truncate toward zero, so
                    // "-2.5" gives -3. Empty or non-numeric text also makes parseDouble throw and
                    // leaves the field as it was.
                    normalizeImageButtonMinus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsService.getInstance().trackPageEvent("Decrement action clicked - Android");
                            try {

                                switch (inspectionOrderLine.characteristicType) {
                                    case "integer":
                                        String existingText = normValue.getText().toString().trim();
                                        try {
                                            int n = Integer.parseInt(existingText) - 1;
                                            normValue.setText(n + "");
                                        } catch (NumberFormatException nfe) {
                                            int n = (int) Double.parseDouble(existingText);
                                            n = n - 1;
                                            normValue.setText(n + "");
                                        }

                                        break;
                                    case "fraction":
                                        String existing = normValue.getText().toString().trim();

                                        // With a decimal point, the value is formatted in US style
                                        // using the pattern suffix Utils.getDecimalFormat derives
                                        // from the text. The step from Utils.getValue is then
                                        // subtracted, and the result is formatted with the same
                                        // pattern.
                                        if (existing.contains(".")) {

                                            String formatStr = Utils.getDecimalFormat(existing);
                                            DecimalFormat decimalFormat = forceEn(formatStr);
                                            String s = decimalFormat.format(Double.parseDouble(existing));
                                            double n = Double.parseDouble(s) - Utils.getValue(s);
                                            s = forceEn(formatStr).format(n);
                                            normValue.setText(s);
                                        } else {
                                            // Without a decimal point, the result is shown in
                                            // Java's double form, so a whole result gets a
                                            // trailing ".0"; for example, 5 minus a step of 1
                                            // shows "4.0".
                                            double n = Double.parseDouble(existing) - Utils.getValue(existing);
                                            normValue.setText(n + "");
                                        }
                                        break;
                                }
                                // Moves the cursor to the end and copies the new text into the
                                // record, the same two steps the repeating runnable does.
                                normValue.setSelection(normValue.getText().length());
                                inspectionOrderTestData.measuredValue = normValue.getText().toString().trim();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Starts the long-press repeat for the increment runnable, the same way as on
                    // the minus button.
                    normalizeImageButtonPlus.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                handler.postDelayed(increment, 300);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });


                    // Stops the increment repeat on release or cancel, the same way the minus
                    // button's listener stops the decrement.
                    normalizeImageButtonPlus.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            try {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        Utils.trackLogThread("onTouch: down " + event.getAction());
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        Utils.trackLogThread("onTouch: up " + event.getAction());
                                        handler.removeCallbacks(increment);
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });


                    // Steps up once, the same way as the minus button: "integer" text such as
                    // "4.7" is truncated first, giving 4 + 1 = 5, and "fraction" adds the step
                    // from Utils.getValue with the same US-style formatting.
                    normalizeImageButtonPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsService.getInstance().trackPageEvent("Increment action clicked - Android");
                            try {
                                switch (inspectionOrderLine.characteristicType) {
                                    case "integer":
                                        String existingText = normValue.getText().toString().trim();
                                        try {
                                            int n = Integer.parseInt(existingText) + 1;
                                            normValue.setText(n + "");
                                        } catch (NumberFormatException nfe) {
                                            int n = (int) Double.parseDouble(existingText);
                                            n = n + 1;
                                            normValue.setText(n + "");
                                        }

                                        break;
                                    case "fraction":
                                        String existing = normValue.getText().toString().trim();

                                        if (existing.contains(".")) {
                                            String formatStr = Utils.getDecimalFormat(existing);
                                            DecimalFormat decimalFormat = forceEn(formatStr);
                                            String s = decimalFormat.format(Double.parseDouble(existing));
                                            double n = Double.parseDouble(s) + Utils.getValue(s);
                                            s = forceEn(formatStr).format(n);
                                            normValue.setText(s);
                                        } else {
                                            double n = Double.parseDouble(existing) + Utils.getValue(existing);
                                            normValue.setText(n + "");
                                        }
                                        break;
                                }

                                normValue.setSelection(normValue.getText().length());
                                inspectionOrderTestData.measuredValue = normValue.getText().toString().trim();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    break;

                // For option entry, the text field's layout is hidden and the keyboard closed. The
                // list shows a "no filter" placeholder at index 0, followed by the option set.
                case "qualitative":
                    try {
                        dialogTitle.setText(getString(R.string.option));
                        (view.findViewById(R.id.dialog_quantitative_linearLayout)).setVisibility(View.GONE);
                        (view.findViewById(R.id.dialog_qualitative_spinner_layout)).setVisibility(View.VISIBLE);
                        ((BaseActivity) getActivity()).hideKeyboardFrom(normValue);

                        // This local list holds the options and hides the test-data field of the
                        // same name inside this block.
                        ArrayList<Option> list = Utils.getOptionsForOptionSet(getActivity(), inspectionOrderTestData);

                        ArrayList<Option> optionsList = new ArrayList<>();
                        Option option = new Option();
                        option.optionID = getString(R.string.noFilter);
                        option.optionDesc = getString(R.string.noFilter);

                        optionsList.add(option);
                        optionsList.addAll(list);

                        for (Option opt : optionsList) {
                            if (TextUtils.isEmpty(opt.optionDesc)) {
                                opt.optionDesc = opt.optionID;
                            }
                        }
                        optionsAdapter = new ArrayAdapter<Option>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, optionsList);
                        listView.setAdapter(optionsAdapter);
                        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        // A tap writes the tapped option's ID into the record at once; nothing is
                        // saved until confirm or next-with-accept.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                ArrayAdapter<Option> adapter = (ArrayAdapter<Option>) parent.getAdapter();
                                inspectionOrderTestData.option = adapter.getItem(position).optionID;
                            }
                        });

                        // Sets the initial check mark. An inspected record shows its stored
                        // option. A synced uninspected record gets the placeholder, and its option
                        // is set to the "no filter" text. A reset record gets the same, and then
                        // the placeholder's row is looked up again by that text. Any other record
                        // shows its stored option.
                        if (!inspectionOrderTestData.result.equalsIgnoreCase("not.inspected")) { // Inspected Test Data
                            listView.setItemChecked(Utils.getOptionPosition(optionsList, inspectionOrderTestData.option), true);
                        } else if (inspectionOrderTestData.isSynced) { // Non Inspected Local Synced test data
                            listView.setItemChecked(0, true);
                            inspectionOrderTestData.option = getString(R.string.noFilter);
                        } else if (inspectionOrderTestData.isReset) {
                            listView.setItemChecked(0, true);
                            inspectionOrderTestData.option = getString(R.string.noFilter);
                            listView.setItemChecked(Utils.getOptionPosition(optionsList, inspectionOrderTestData.option), true);
                        } else {
                            listView.setItemChecked(Utils.getOptionPosition(optionsList, inspectionOrderTestData.option), true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // Dismiss closes the dialog without any save, reset or request.
            dismissButton = view.findViewById(R.id.btn_dismiss);
            confirmButton = view.findViewById(R.id.btn_confirm);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
            // On confirm, a mandatory blank document number only raises an alert and keeps the
            // dialog open. A qualitative record still on the "no filter" placeholder is reset
            // instead of saved. Otherwise the record is marked unsynced, not reset and without
            // error, and gets the document number. For an offline user it is then stored locally
            // and handed to the host, and the dialog moves on and closes; otherwise a change
            // request is sent and onSuccess finishes the work.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDocumentNumberMandatory && documentNumberValue.getText().toString().trim().isEmpty()) {
                        showRequiredFieldAlert();
                    } else {
                        AnalyticsService.getInstance().trackPageEvent("Confirm action clicked - Android");
                        try {
                            InspectionOrderLine orderLine = Utils.getInspectionOrderLineInfo(inspectionOrderTestData.lineNumber, inspectionOrder);


                            switch (orderLine.resultType) {
                                case "quantitative":
                                    // Use editbox
                                    break;
                                case "qualitative":
                                    // Picking the placeholder counts as clearing the result, so
                                    // the reset path runs and the save below is skipped.
                                    if (inspectionOrderTestData.option.equalsIgnoreCase(getString(R.string.noFilter))) {
                                        reset();
                                        return;
                                    }
                                    // Use Listview
                                    break;
                            }

                            // Save Options or Normalize value to Local DB And sync with server
                            inspectionOrderTestData.measuredValue = normValue.getText().toString().trim();
                            // measuredValue is taken from the text field for both result types;
                            // the flags mark the record as a local edit not yet on the server.
                            inspectionOrderTestData.isReset = false;
                            inspectionOrderTestData.isSynced = false;
                            inspectionOrderTestData.errorMessage = "";
                            inspectionOrderTestData.documentNumber = documentNumberValue.getText().toString();
                            UserData user = XMLParser.getInstance(getActivity()).getCurrentLoggedInUser();
                            // A null user takes the online path below.
                            if (user != null && user.isOffline) {
                                QIDBOperations.getInstance(getActivity()).updateTestData(getActivity(), inspectionOrderTestData, inspectionOrder);
                                // Runs before moveNext because it passes currentListItemPosition
                                // to the host, and moveNext changes that index.
                                updateTestDataInOffline(inspectionOrderTestData);
                                moveNext();
                                // Offline confirm closes the dialog after advancing. The online
                                // path leaves closing to onSuccess, which closes only at the last
                                // record.
                                Objects.requireNonNull(getDialog()).dismiss();
                                return;
                            }
                            ((BaseActivity) getActivity()).showProgress();
                            new NetworkAdapter(getActivity()).apiRequest(((BaseActivity) getActivity()).getChangeRequest(inspectionOrder, Utils.getInspectionOrderLineInfo(inspectionOrderTestData.lineNumber, inspectionOrder), inspectionOrderTestData, null), TestDataDialogFragment.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a separate alert over this dialog; OK closes only the alert, so the user can type the
     * document number and confirm again.
     */
    private void showRequiredFieldAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(R.string.cui_servers_error_field_cannot_be_empty);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Builds a US-locale DecimalFormat so the decimal separator is always ".", which
     * Double.parseDouble needs when the stepped text is parsed again. With a format of "00" the
     * pattern is "##.00", so 3.5 is written "3.50".
     */
    private DecimalFormat forceEn(String format) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("##." + format);
        return decimalFormat;
    }


    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. The repeat
     * runnables schedule themselves on it, and the touch listeners remove them from it.
     */
    private Handler handler = new Handler();


    /**
     * Repeating stepper for a long press. Each run does one step on the UI thread and posts itself
     * again after 300 ms, until a release or cancel removes it from handler. The step rules match
     * the button click handlers, and every step copies the new text into the record.
     */
    private class IncrementDecrement implements Runnable {
        private InspectionOrderLine inspectionOrderLine;
        private InspectionOrderTestData inspectionOrderTestData;
        private EditText normValue;
        public static final String INC = "inc";
        public static final String DEC = "dec";
        private String incrementOrDecrement;

        /**
         * INC or DEC picks the direction; any other value changes nothing, but the runnable still
         * posts itself again.
         */
        IncrementDecrement(String incrementOrDecrement, InspectionOrderLine inspectionOrderLine, InspectionOrderTestData inspectionOrderTestData, EditText normValue) {
            this.incrementOrDecrement = incrementOrDecrement;
            this.inspectionOrderLine = inspectionOrderLine;
            this.inspectionOrderTestData = inspectionOrderTestData;
            this.normValue = normValue;
        }

        @Override
        public void run() {
            try {

                // getActivity() returns null once the fragment is detached; the exception is
                // caught, and since nothing posts the runnable again, the repeat stops.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            switch (incrementOrDecrement) {

                                case DEC:

                                    switch (inspectionOrderLine.characteristicType) {
                                        case "integer":
                                            String existingText = normValue.getText().toString().trim();
                                            try {
                                                int n = Integer.parseInt(existingText) - 1;
                                                normValue.setText(n + "");
                                            } catch (NumberFormatException nfe) {
                                                int n = (int) Double.parseDouble(existingText);
                                                n = n - 1;
                                                normValue.setText(n + "");
                                            }

                                            break;
                                        case "fraction":
                                            String existing = normValue.getText().toString().trim();

                                            if (existing.contains(".")) {
                                                String formatStr = Utils.getDecimalFormat(existing);
                                                DecimalFormat decimalFormat = forceEn(formatStr);
                                                String s = decimalFormat.format(Double.parseDouble(existing));
                                                double n = Double.parseDouble(s) - Utils.getValue(s);
                                                s = forceEn(formatStr).format(n);
                                                normValue.setText(s);
                                            } else {
                                                double n = Double.parseDouble(existing) - Utils.getValue(existing);
                                                normValue.setText(n + "");
                                            }
                                            break;
                                    }
                                    break;

                                case INC:
                                    switch (inspectionOrderLine.characteristicType) {
                                        case "integer":
                                            String existingText = normValue.getText().toString().trim();
                                            try {
                                                int n = Integer.parseInt(existingText) + 1;
                                                normValue.setText(n + "");
                                            } catch (NumberFormatException nfe) {
                                                int n = (int) Double.parseDouble(existingText);
                                                n = n + 1;
                                                normValue.setText(n + "");
                                            }

                                            break;
                                        case "fraction":
                                            String existing = normValue.getText().toString().trim();

                                            if (existing.contains(".")) {
                                                String formatStr = Utils.getDecimalFormat(existing);
                                                DecimalFormat decimalFormat = forceEn(formatStr);
                                                String s = decimalFormat.format(Double.parseDouble(existing));
                                                double n = Double.parseDouble(s) + Utils.getValue(s);
                                                s = forceEn(formatStr).format(n);
                                                normValue.setText(s);
                                            } else {
                                                double n = Double.parseDouble(existing) + Utils.getValue(existing);
                                                normValue.setText(n + "");
                                            }
                                            break;
                                    }
                                    break;
                            }
                            normValue.setSelection(normValue.getText().length());
                            inspectionOrderTestData.measuredValue = normValue.getText().toString().trim();


                            // Posting itself again is what makes the repeat. It happens only after
                            // a step that did not throw, so an unparsable value also ends the
                            // repeat.
                            handler.postDelayed(IncrementDecrement.this, 300);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the dialog for the record at the current index, editing the list entry directly
     * instead of a copy; the caller sets the arrow state.
     */
    private void showData() {
        try {

            InspectionOrder inspectionOrder = getArguments().getParcelable("bundle_order_insp");
            InspectionOrderTestData inspectionOrderTestData = list.get(currentListItemPosition);
            InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(inspectionOrderTestData.lineNumber, inspectionOrder);
            updateTestData(inspectionOrder, inspectionOrderLine, inspectionOrderTestData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Next with accept stores the shown record and then moves on. A quantitative value always
     * counts as something to sync. A qualitative record on the placeholder row goes to reset
     * instead. One with no row checked is only stored and skipped, and one with a real row takes
     * that row's option ID and is synced. The record is written locally as unsynced before any
     * request, so the local edit stays stored even if the request fails.
     */
    private void callAndMoveNext() {
        try {
            InspectionOrder inspectionOrder = getArguments().getParcelable("bundle_order_insp");
            InspectionOrderTestData inspectionOrderTestData = list.get(currentListItemPosition);
            InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(inspectionOrderTestData.lineNumber, inspectionOrder);
            boolean shouldSync = false;
            switch (inspectionOrderLine.resultType) {
                case "quantitative":
                    inspectionOrderTestData.measuredValue = normValue.getText().toString().trim();
                    shouldSync = true;
                    break;
                case "qualitative":
                    int position = listView.getCheckedItemPosition();
                    if (position == 0) {
                        reset();
                        return;
                    }
                    if (position != ListView.INVALID_POSITION) {
                        if (optionsAdapter != null) {
                            inspectionOrderTestData.option = optionsAdapter.getItem(position).optionID;
                            shouldSync = true;
                        }
                    } else {
                        shouldSync = false;
                    }
                    break;
            }
            // Save Options or Normalize value to Local DB And sync with server

            QIDBOperations qidbOperations = QIDBOperations.getInstance(getContext());
            // Every outcome that gets this far is stored here, including the no-selection case,
            // before the offline or online branch.
            inspectionOrderTestData.isSynced = false;
            inspectionOrderTestData.isReset = false;
            inspectionOrderTestData.errorMessage = "";
            qidbOperations.updateTestData(getActivity(), inspectionOrderTestData, inspectionOrder);

            if (shouldSync) {
                UserData user = XMLParser.getInstance(getActivity()).getCurrentLoggedInUser();
                // Offline, the host is told using the current index before moveNext changes it,
                // and no request is made.
                if (user.isOffline) {
                    updateTestDataInOffline(inspectionOrderTestData);
                    moveNext();
                    return;
                }
                ((BaseActivity) getActivity()).showProgress();
                // Online, this fragment receives the answer, and onSuccess moves on or closes the
                // dialog.
                new NetworkAdapter(getActivity()).apiRequest(((BaseActivity) getActivity()).getChangeRequest(inspectionOrder, Utils.getInspectionOrderLineInfo(inspectionOrderTestData.lineNumber, inspectionOrder), inspectionOrderTestData, null), this);
            } else {
                moveNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes back one record without saving the current one. From 1 the index becomes 0 and only
     * next stays active; pressing prev at 0 gives -1, which is clamped back to 0, and the same
     * record is shown again.
     */
    private void movePrevious() {
        if (--currentListItemPosition <= 0) {
            currentListItemPosition = 0;
            enableNextArrow();
        } else {
            enableBothArrows();
        }
        showData();
    }

    /**
     * Advances one record without saving anything; the save paths call it after storing. With
     * three records, index 1 becomes 2, which is the last, so the next listener is removed. With a
     * single record, 0 becomes 1, is clamped back to 0, and the same record is redrawn.
     */
    private void moveNext() {
        AnalyticsService.getInstance().trackPageEvent("Simply navigate to Next Test Data, without saving to LN");
        currentListItemPosition++;
        if (currentListItemPosition >= list.size() - 1) {
            currentListItemPosition = list.size() - 1;
            nextArrow.setOnClickListener(null);
            enablePrevArrow();
        } else {
            enableBothArrows();
        }
        showData();
    }

    /**
     * Handles the arrows and the reset button; the confirm and dismiss buttons have their own
     * listeners. Next either saves the current record first, when the next-with-accept preference
     * is on, or just moves on.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.test_data_previous:
                    AnalyticsService.getInstance().trackPageEvent("Previous Click from Test Data Dialog - Android");
                    movePrevious();
                    break;
                case R.id.test_data_next:
                    boolean isNextAcceptEnabled = SharedPrefs.getInstance(getActivity()).isNextAcceptEnabled();
                    if (isNextAcceptEnabled) {
                        AnalyticsService.getInstance().trackPageEvent("Navigate to Next Test Data and save current data to LN - Android");
                        callAndMoveNext();
                    } else {
                        moveNext();
                    }
                    break;
                case R.id.dialog_quantitative_imageButton_reset:
                    AnalyticsService.getInstance().trackPageEvent("Reset test data action dialog - Android");
                    reset();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the current record. For a quantitative record, the field goes back to its default and
     * a reset is due. For a qualitative one, the placeholder row or any checked option means a
     * reset is due; no checked row means none is. An offline user's record is marked reset and
     * unsynced, stored, and handed to the host as a reset, and the dialog moves on, whatever was
     * decided above. Online, the reset request is sent, or, when none is due, the dialog just
     * moves on.
     */
    private void reset() {
        try {
            InspectionOrder inspectionOrder = getArguments().getParcelable("bundle_order_insp");
            InspectionOrderTestData inspectionOrderTestData = list.get(currentListItemPosition);
            InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(inspectionOrderTestData.lineNumber, inspectionOrder);
            boolean shouldCallSync = false;
            switch (inspectionOrderLine.resultType) {
                case "quantitative":
                    if (!SharedPrefs.getInstance(getActivity()).shouldInsertDefault()) {
                        normValue.setText("0"); // Non settable default value to 0
                    } else {
                        switch (inspectionOrderLine.valueType) {
                            case "norm":
                                normValue.setText(inspectionOrderLine.norm);
                                break;
                            case "nominal":
                                normValue.setText(inspectionOrderLine.nominalValue);
                                break;
                        }
                    }
                    shouldCallSync = true;
                    break;
                case "qualitative":
                    int position = listView.getCheckedItemPosition();
                    if (position == 0) {
                        inspectionOrderTestData.option = getString(R.string.noFilter);
                        shouldCallSync = true;
                    } else {
                        if (position != ListView.INVALID_POSITION) {
                            if (optionsAdapter != null) {
                                inspectionOrderTestData.option = optionsAdapter.getItem(position).optionID;
                                shouldCallSync = true;
                            }
                        } else {
                            shouldCallSync = false;
                        }
                    }
                    break;
            }

            if (XMLParser.getInstance(getActivity()).getCurrentLoggedInUser().isOffline) {
                QIDBOperations qidbOperations = QIDBOperations.getInstance(getActivity());
                inspectionOrderTestData.isReset = true;
                inspectionOrderTestData.isSynced = false;
                qidbOperations.updateTestData(getActivity(), inspectionOrderTestData, inspectionOrder);
                updateTestDataInOffline(inspectionOrderTestData);
                moveNext();
                Toast.makeText(getActivity(), getString(R.string.testDataIsReset), Toast.LENGTH_SHORT).show();
                return;
            }
            // The record's flags are not changed before the online request; onSuccess marks it
            // synced and not reset when the answer comes.
            if (shouldCallSync) {
                ((BaseActivity) getActivity()).showProgress();
                new NetworkAdapter(getActivity()).apiRequest(((BaseActivity) getActivity()).getResetResultRequest(inspectionOrder, inspectionOrderTestData), this);
            } else {
                moveNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands an offline change to the host screen at the current index: a record flagged as reset
     * is turned back to uninspected, and any other record is copied in. Callers run this before
     * moveNext because it reads the index.
     */
    private void updateTestDataInOffline(final InspectionOrderTestData inspectionOrderTestData) {
        try {
            String activityName = getArguments().getString("coming_from_activity");
            // A null screen name throws and is caught, and an unknown name does nothing.
            switch (activityName) {
                case "characteristic_screen":
                    CharacteristicTestDataActivity characteristicTestDataActivity = (CharacteristicTestDataActivity) getActivity();
                    if (inspectionOrderTestData.isReset) {
                        characteristicTestDataActivity.resetDataToUninspected(currentListItemPosition);
                    } else {
                        characteristicTestDataActivity.updateDataInOffline(currentListItemPosition, inspectionOrderTestData);
                    }
                    break;
                case "sample_screen":
                    SampleTestDataActivity sampleTestDataActivity = (SampleTestDataActivity) getActivity();
                    if (inspectionOrderTestData.isReset) {
                        sampleTestDataActivity.resetDataToUninspected(currentListItemPosition);
                    } else {
                        sampleTestDataActivity.updateDataInOffline(currentListItemPosition, inspectionOrderTestData);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles answers to the change and reset requests this dialog sends. The record is looked up
     * by currentListItemPosition when the answer arrives, not when the request was sent. The
     * record is marked synced and not reset, and written to the local DB: for a reset before the
     * host activity is told, for a change after the host has taken the answer into the record, so
     * the stored row holds what the server keeps (the first record shown is edited through a copy).
     */
    @Override
    public void onSuccess(BDERequest request, BDEResponse response) {
        try {


            ((BaseActivity) getActivity()).dismissProgress();

            // Progress is dismissed before anything else, so an exception in the branches below
            // still leaves it closed.
            String activityName = getArguments().getString("coming_from_activity");
            switch (activityName) {
                case "characteristic_screen":
                    CharacteristicTestDataActivity characteristicTestDataActivity = (CharacteristicTestDataActivity) getActivity();
                    switch (request.requestType) {
                        case "reset_request": {
                            // On a reset answer the dialog stays on the same record and closes
                            // only when that record is the last one.
                            InspectionOrderTestData inspectionOrderTestData = list.get(currentListItemPosition);
                            inspectionOrderTestData.isReset = false;
                            inspectionOrderTestData.isSynced = true;
                            QIDBOperations.getInstance(getActivity()).updateTestData(getActivity(), inspectionOrderTestData, (InspectionOrder) getArguments().getParcelable("bundle_order_insp"));
                            characteristicTestDataActivity.resetDataToUninspected(currentListItemPosition);
                            Utils.isAutoRefreshed = true;
                            Toast.makeText(getActivity(), getString(R.string.testDataIsReset), Toast.LENGTH_SHORT).show();
                            if (currentListItemPosition == list.size() - 1) {
                                getDialog().dismiss();
                            } else if (list.size() == 1) {
                                getDialog().dismiss();
                            }
                            break;
                        }
                        case "change_request": {
                            InspectionOrderTestData inspectionOrderTestData = list.get(currentListItemPosition);
                            inspectionOrderTestData.isReset = false;
                            inspectionOrderTestData.isSynced = true;
                            // On a change answer, the host takes the server response into its row
                            // at the current index before the record is stored; the dialog then
                            // advances, or closes at the last record.
                            characteristicTestDataActivity.updateDataFromDialogFragment(currentListItemPosition, response);
                            QIDBOperations.getInstance(getActivity()).updateTestData(getActivity(), inspectionOrderTestData, (InspectionOrder) getArguments().getParcelable("bundle_order_insp"));
                            Utils.isAutoRefreshed = true;
                            // The confirm callback fires after the DB write and before advancing,
                            // while the index still points at the saved record.
                            if (testDataDialogButtonsClick != null) testDataDialogButtonsClick.OnConfirmSuccess();
                            if (currentListItemPosition == list.size() - 1) {
                                getDialog().dismiss();
                            } else if (list.size() == 1) {
                                getDialog().dismiss();
                            } else {
                                moveNext();
                            }

                            break;
                        }
                    }
                    break;
                case "sample_screen":
                    SampleTestDataActivity sampleTestDataActivity = (SampleTestDataActivity) getActivity();
                    switch (request.requestType) {
                        case "reset_request": {
                            InspectionOrderTestData inspectionOrderTestData = list.get(currentListItemPosition);
                            inspectionOrderTestData.isReset = false;
                            inspectionOrderTestData.isSynced = true;
                            QIDBOperations.getInstance(getActivity()).updateTestData(getActivity(), inspectionOrderTestData, (InspectionOrder) getArguments().getParcelable("bundle_order_insp"));
                            sampleTestDataActivity.resetDataToUninspected(currentListItemPosition);
                            Utils.isAutoRefreshed = true;
                            Toast.makeText(getActivity(), getString(R.string.testDataIsReset), Toast.LENGTH_SHORT).show();
                            if (currentListItemPosition == list.size() - 1) {
                                getDialog().dismiss();
                            } else if (list.size() == 1) {
                                getDialog().dismiss();
                            }
                            break;
                        }
                        case "change_request": {
                            InspectionOrderTestData inspectionOrderTestData = list.get(currentListItemPosition);
                            inspectionOrderTestData.isReset = false;
                            inspectionOrderTestData.isSynced = true;
                            // Follows the same order as the characteristic screen, but no
                            // OnConfirmSuccess call is made here.
                            sampleTestDataActivity.updateDataFromDialogFragment(currentListItemPosition, response);
                            QIDBOperations.getInstance(getActivity()).updateTestData(getActivity(), inspectionOrderTestData, (InspectionOrder) getArguments().getParcelable("bundle_order_insp"));
                            Utils.isAutoRefreshed = true;
                            if (currentListItemPosition == list.size() - 1) {
                                getDialog().dismiss();
                            } else if (list.size() == 1) {
                                getDialog().dismiss();
                            } else {
                                moveNext();
                            }
                            break;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This failure callback only takes the progress away; the dialog stays on the current record,
     * and the record keeps the fields already set on it.
     */
    @Override
    public void onServerNotTrusted(BDERequest request, BDEResponse response, X509Certificate certificate) {
        ((BaseActivity) getActivity()).dismissProgress();
    }

    /**
     * Also only clears progress; the request is not sent again from here.
     */
    @Override
    public void onCertAllow(BDERequest request, BDEResponse response, X509Certificate certificate) {
        ((BaseActivity) getActivity()).dismissProgress();

    }

    /**
     * With no answer, progress is cleared and the host offers to send logs; the record stays as it
     * was when the request went out.
     */
    @Override
    public void onNullResponse(BDERequest request, BDEResponse response) {
        ((BaseActivity) getActivity()).dismissProgress();
        ((BaseActivity) getActivity()).showSendLogAlert();


    }

    /**
     * The host refreshes the token. If that succeeds, the same request object is sent again with
     * this fragment as the callback, so its answer reaches onSuccess like any other; a failed
     * refresh just clears progress.
     */
    @Override
    public void onAuthorizationFailed(final BDERequest bdeRequest, BDEResponse response) {
        try {
            ((BaseActivity) getActivity()).dismissProgress();
            ((BaseActivity) getActivity()).refreshAccessToken(new BaseActivity.OnTokenRefresh() {
                @Override
                public void onTokenReceived() {
                    ((BaseActivity) getActivity()).showProgress();
                    new NetworkAdapter(getActivity()).apiRequest(bdeRequest, TestDataDialogFragment.this);
                }

                @Override
                public void onTokenReceiveFailed() {
                    ((BaseActivity) getActivity()).dismissProgress();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Error answers are not shown here; only the progress is cleared.
     */
    @Override
    public void onErrorCallback(BDERequest request, BDEResponse response, String error) {
        ((BaseActivity) getActivity()).dismissProgress();
    }
}
