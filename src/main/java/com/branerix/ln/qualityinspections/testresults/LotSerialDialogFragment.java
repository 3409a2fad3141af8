/*
 * Shows a dialog listing the lots or serials held by one sample and sample part, and lets the user
 * replace any row with an unallocated lot or serial. The replacement is either picked from a
 * second list or scanned through SerialBarCodeActivity. Each replacement moves the old row's
 * sample and sample part onto the new entry, sets the old entry to "0"/"0", adds it to swappedOut
 * and sets isChanged. Pressing OK hands the adapter's list to the hosting SampleTestDataActivity
 * or CharacteristicTestDataActivity: online as a change request, offline together with swappedOut.
 * When isChanged is false, OK sends nothing.
 */
package com.branerix.ln.qualityinspections.testresults;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.branerix.ln.qualityinspections.AnalyticsService;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.QIConstants;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.qrbarcodescan.SerialBarCodeActivity;

import java.util.ArrayList;

public class LotSerialDialogFragment extends DialogFragment implements QIConstants {
    private LotSerialAdapter lotSerialAdapter;
    /**
     * Set only after a row has been replaced, by the picker or by a scan; the OK handler checks it
     * on both the online and offline paths.
     */
    private boolean isChanged;
    /**
     * Entries swapped out of the list, now unallocated ("0"/"0"). Offline they are stored with the
     * list, so the store no longer has them on their old sample.
     */
    private final ArrayList<LotSerial> swappedOut = new ArrayList<>();

    /**
     * Row callbacks the adapter raises with the list position of the tapped row: drill-down opens
     * the unallocated picker, and scan starts the barcode scanner.
     */
    interface DrillDownAndScanListener {
        void onDrillDownListener(int position);

        void onScanListener(int position);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Utils.trackLogThread("LotSerialDialogFragment Placed");
        AnalyticsService.getInstance().trackPage("LotSerialsDialog", getLifecycle());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        try {

            ListView view = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_ls, null);
            InspectionOrderTestData inspectionOrderTestData = getArguments().getParcelable("bundle_order_test_data");
            InspectionOrder inspectionOrder = getArguments().getParcelable("bundle_order_insp");
            ArrayList<LotSerial> list = Utils.getLotSerialForGivenSampleAndSamplePart(inspectionOrderTestData.sample, inspectionOrderTestData.samplePart, inspectionOrder);

            // The adapter gets a new list holding the same entries, so swapping rows reorders temp
            // and not the list Utils returned, while the LotSerial objects themselves are shared.
            ArrayList<LotSerial> temp = new ArrayList<>();
            temp.addAll(list);
            lotSerialAdapter = new LotSerialAdapter(temp, getArguments().getBoolean("should_enable_drill_down", true));
            view.setAdapter(lotSerialAdapter);
            // Must be set before any row is tapped, since both drill-down and scan arrive through
            // this listener.
            lotSerialAdapter.setDrillDownClickListener(listener);
            builder.setTitle(getString(R.string.serialNumber) + " [ " + getString(R.string.lot) + " ] ");
            builder.setView(view);

            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        AnalyticsService.getInstance().trackPageEvent("Updating Lot/Serial to Test Data - Android");
                        // Online hosts get a change request built from the adapter list. Offline
                        // hosts store the list, and the entries swapped out of it, locally.
                        boolean isOffline = XMLParser.getInstance(getActivity()).getCurrentLoggedInUser().isOffline;
                        if (!isOffline) {
                            if (isChanged) {
                                // Any other host activity receives no update.
                                if (getActivity() instanceof SampleTestDataActivity) {
                                    SampleTestDataActivity activity = (SampleTestDataActivity) getActivity();
                                    // The list passed here holds the rows after every swap made in
                                    // this dialog, in their original positions.
                                    activity.updateLotSerials(activity.getChangeRequest(inspectionOrder, null, inspectionOrderTestData, lotSerialAdapter.getLotSerials()));
                                } else if (getActivity() instanceof CharacteristicTestDataActivity) {
                                    CharacteristicTestDataActivity activity = (CharacteristicTestDataActivity) getActivity();
                                    activity.updateLotSerials(activity.getChangeRequest(inspectionOrder, null, inspectionOrderTestData, lotSerialAdapter.getLotSerials()));
                                }
                            }
                        } else {
                            if (isChanged) {
                                // A new list, so that appending swappedOut does not add rows to
                                // the adapter's own list.
                                ArrayList<LotSerial> changed = new ArrayList<>(lotSerialAdapter.getLotSerials());
                                changed.addAll(swappedOut);
                                if (getActivity() instanceof SampleTestDataActivity) {
                                    SampleTestDataActivity activity = (SampleTestDataActivity) getActivity();
                                    activity.updateLotSerialsOffline(inspectionOrder, changed);
                                } else if (getActivity() instanceof CharacteristicTestDataActivity) {
                                    CharacteristicTestDataActivity activity = (CharacteristicTestDataActivity) getActivity();
                                    activity.updateLotSerialsOffline(inspectionOrder, changed);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder.create();
    }

    /**
     * Shows the list of lots/serials which are not assigned to any sample yet. On selection of one lot/serial
     * it replaces the one at the given position.
     */
    private void showUnallocatedSerialsOrLots(final int position) {
        try {

            InspectionOrder inspectionOrder = getArguments().getParcelable("bundle_order_insp");
            final ArrayList<LotSerial> unAllocatedLots = Utils.getUnallocatedLotsOrSerials(inspectionOrder);

            // ArrayAdapter shows each entry by its toString().
            final ArrayAdapter<LotSerial> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, unAllocatedLots);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.serialNumber) + " [ " + getString(R.string.lot) + " ] ");

            builder.setCancelable(false);

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            // Tapping an entry both picks it and closes the picker.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int j) {
                    isChanged = true;
                    LotSerial unallocated = adapter.getItem(j);

                    ArrayList<LotSerial> list = lotSerialAdapter.getLotSerials();
                    // Example: row 2 holds sample "5", part "1". It is removed, the picked entry
                    // takes "5"/"1", the removed entry becomes "0"/"0", and the picked entry goes
                    // back in at index 2, so the row order is kept.
                    LotSerial current = list.remove(position);
                    unallocated.sample = current.sample;
                    unallocated.samplePart = current.samplePart;
                    current.samplePart = "0";
                    current.sample = "0";
                    list.add(position, unallocated);

                    lotSerialAdapter.notifyDataSetChanged();
                    unAllocatedLots.add(current);
                    // Kept so that the offline OK path can store the old entry with its cleared
                    // sample and part.
                    swappedOut.add(current);
                    dialogInterface.dismiss();
                }
            });

            builder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both callbacks do nothing until onCreateDialog has created lotSerialAdapter.
     */
    DrillDownAndScanListener listener = new DrillDownAndScanListener() {
        @Override
        public void onDrillDownListener(int position) {
            AnalyticsService.getInstance().trackPageEvent("Lot Serials Drill Down Clicked - Android ");
            try {
                if (lotSerialAdapter != null) {
                    showUnallocatedSerialsOrLots(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScanListener(int position) {
            try {
                if (lotSerialAdapter != null) {
                    Intent intent = new Intent(getContext(), SerialBarCodeActivity.class);
                    // The row position goes through the scan activity and comes back in the
                    // result. onActivityResult checks the same request code.
                    intent.putExtra("scan_position", position);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE_SERIAL_SCAN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SERIAL_SCAN) {
            AnalyticsService.getInstance().trackPageEvent("Serial Scan Clicked - Android");
            // A cancelled scan changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String serialLotNo = data.getStringExtra("extra_serial_num");
                    int position = data.getIntExtra("scan_position", -1);

                    InspectionOrder inspectionOrder = getArguments().getParcelable("bundle_order_insp");
                    final ArrayList<LotSerial> unAllocatedLots = Utils.getUnallocatedLotsOrSerials(inspectionOrder);

                    // The match is made among unallocated entries only, so a scanned code already
                    // held by a sample is not looked up among those.
                    int matchedIndex = Utils.getLotSerialPositionofScanned(unAllocatedLots, serialLotNo, getArguments().getString("change_for"));

                    LotSerial scannedLotSerialItem = unAllocatedLots.get(matchedIndex);

                    ArrayList<LotSerial> list = lotSerialAdapter.getLotSerials();
                    LotSerial current = list.remove(position);

                    // Same swap as in the picker: the scanned entry takes over the row's sample
                    // and part, and the old entry is reset to "0"/"0".
                    scannedLotSerialItem.sample = current.sample;
                    scannedLotSerialItem.samplePart = current.samplePart;
                    current.samplePart = "0";
                    current.sample = "0";
                    list.add(position, scannedLotSerialItem);

                    lotSerialAdapter.notifyDataSetChanged();
                    unAllocatedLots.add(current);
                    swappedOut.add(current);
                    isChanged = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
