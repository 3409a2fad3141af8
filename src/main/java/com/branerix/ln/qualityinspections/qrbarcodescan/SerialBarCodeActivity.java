package com.branerix.ln.qualityinspections.qrbarcodescan;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;

import java.io.File;

/**
 * Scans the barcode of a lot or serial number for LotSerialDialogFragment (request 111). It shows
 * nothing itself: it asks the camera app for a picture and decodes the barcode in it. The result
 * is RESULT_OK with the text in "extra_serial_num" and the "scan_position" it was started with,
 * or RESULT_CANCELED when the camera is cancelled or no barcode is found.
 */
public class SerialBarCodeActivity extends BaseActivity {

    private static final String PICTURE_FILE_NAME = "QI_serial_scan.jpeg";

    private int scanPosition;
    private File pictureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanPosition = getIntent().getIntExtra(SCAN_POSITION, -1);
        // A fixed name, so the picture is found again if the activity is recreated meanwhile.
        pictureFile = new File(getFilesDir(), PICTURE_FILE_NAME);
        // After a recreation the camera is already open, and its result still comes here.
        if (savedInstanceState == null) {
            openCamera();
        }
    }

    private void openCamera() {
        if (!BarcodeScanHelper.openCamera(this, pictureFile)) {
            cancelScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                cancelScan();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_BAR_CODE) {
            return;
        }
        if (resultCode != RESULT_OK) {
            cancelScan();
            return;
        }
        String serialNumber = BarcodeScanHelper.readCode(this, data, pictureFile);
        if (TextUtils.isEmpty(serialNumber)) {
            cancelScan();
            return;
        }
        Utils.trackLogThread("Scanned serial: " + serialNumber);
        Intent result = new Intent();
        result.putExtra(EXTRA_SERIAL_NUMBER, serialNumber);
        result.putExtra(SCAN_POSITION, scanPosition);
        setResult(RESULT_OK, result);
        finish();
    }

    private void cancelScan() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
