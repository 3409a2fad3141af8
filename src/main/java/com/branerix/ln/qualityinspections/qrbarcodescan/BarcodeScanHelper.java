package com.branerix.ln.qualityinspections.qrbarcodescan;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.QIConstants;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a barcode or QR code through the device camera: the camera app is asked for a picture
 * (MediaStore.ACTION_IMAGE_CAPTURE) and the picture it hands back is decoded with zxing.
 * Used by SerialBarCodeActivity and ServerSettingsActivity.
 */
public class BarcodeScanHelper {

    // Must match the FileProvider authority declared in the manifest.
    private static final String FILE_PROVIDER_AUTHORITY = "com.branerix.LN.QualityInspections.provider";
    // Camera pictures are scaled down to about this many pixels on their longer side before decoding.
    private static final int MAX_PICTURE_SIDE = 2048;

    /**
     * Asks the camera app for a picture (REQUEST_CODE_BAR_CODE), or first for the camera
     * permission (REQUEST_CODE_PERMISSION_CAMERA) while it is not granted. Returns false, after
     * telling the user, when there is no camera app.
     */
    public static boolean openCamera(Activity activity, File pictureFile) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, QIConstants.REQUEST_CODE_PERMISSION_CAMERA);
            return true;
        }
        try {
            activity.startActivityForResult(getCaptureIntent(activity, pictureFile), QIConstants.REQUEST_CODE_BAR_CODE);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.camera_not_available), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * The text of the code in the camera's picture, or null after telling the user that none was
     * found. The picture file is deleted.
     */
    public static String readCode(Context context, Intent data, File pictureFile) {
        String text = decode(getCapturedPicture(data, pictureFile));
        pictureFile.delete();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, context.getString(R.string.barcode_not_found), Toast.LENGTH_SHORT).show();
        }
        return text;
    }

    /**
     * The camera app is asked to write the full picture to pictureFile (EXTRA_OUTPUT). Camera apps
     * that ignore it hand back a thumbnail in the "data" extra instead.
     */
    private static Intent getCaptureIntent(Context context, File pictureFile) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // An earlier picture must not be decoded as this one.
            if (pictureFile.exists()) {
                pictureFile.delete();
            }
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, pictureFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * The picture written to pictureFile, else the thumbnail bitmap in the result's "data" extra,
     * else null.
     */
    private static Bitmap getCapturedPicture(Intent data, File pictureFile) {
        try {
            if (pictureFile != null && pictureFile.exists() && pictureFile.length() > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
                int sampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_PICTURE_SIDE) {
                    sampleSize *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null && extras.get("data") instanceof Bitmap) {
                    return (Bitmap) extras.get("data");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the text of the first barcode or QR code found in the picture, or null. A picture
     * taken with the phone turned (a 1D barcode running upright) is tried once more turned by 90
     * degrees.
     */
    private static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        String text = decode(width, height, pixels);
        if (text == null) {
            int[] turned = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + (height - 1 - y)] = pixels[y * width + x];
                }
            }
            text = decode(height, width, turned);
        }
        return text;
    }

    private static String decode(int width, int height, int[] pixels) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new MultiFormatReader().decode(binaryBitmap, hints).getText();
        } catch (NotFoundException e) {
            Utils.trackLogThread("No barcode found in the picture " + width + "x" + height);
        }
        return null;
    }
}
