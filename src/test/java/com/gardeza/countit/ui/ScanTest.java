/*
 * Robolectric tests for barcode scanning into an item's reference field. The reference button asks
 * for the camera permission and, once it is granted, starts the scanner for a result. The scan
 * helper gives the running scanner one preview frame, built to hold a QR code, and the test hands
 * the scanner's result back to the form. A denied or empty permission answer shows a toast and
 * starts no scanner, on both the create form and the main screen.
 */
package com.gardeza.countit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.SoundPool;
import android.widget.TextView;

import com.gardeza.countit.AppTestCase;
import com.gardeza.countit.IntentCreator;
import com.gardeza.countit.managers.AudioManager;
import com.gardeza.inventory.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanTest extends AppTestCase {

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // Reads a private field declared on the given type; the owner is null for a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Runs the scanner the caller started (the device has a back camera) and gives it one camera frame with
     * a QR code of the text in the viewfinder; returns the scanner.
     */
    static Activity scan(ShadowActivity.IntentForResult started, String text) throws Exception {
        // The caller's started intent must be for the scanner, with request code 6.
        assertEquals(BarCodePickerScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(6, started.requestCode);
        // Registers one camera so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity scanner = Robolectric.buildActivity(BarCodePickerScannerActivity.class, started.intent).setup().get();
        ZXingScannerView view = scanner.findViewById(R.id.zs_scanner);
        CameraWrapper wrapper = null;
        // Polls up to 200 times, 10 ms apart (about two seconds), until the camera wrapper field
        // is set.
        for (int i = 0; i < 200 && wrapper == null; i++) { // the scanner opens the camera on its own thread
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            wrapper = (CameraWrapper) field(BarcodeScannerView.class, view, "mCameraWrapper");
        }
        Camera camera = wrapper.mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at the camera's preview size, and the viewfinder rectangle in preview
        // coordinates says where to put the code.
        Rect finder = view.getFramingRectInPreview(size.width, size.height);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        // YUV 4:2:0 layout: width times height luma bytes, then half as many chroma bytes; for
        // example, a 320x240 preview needs 76800 plus 38400 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Only the luma plane is filled with a light value; the chroma bytes stay zero.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 235);
        // Writes a dark luma value for each set module, centered on the viewfinder: the 160 by 160
        // code starts 80 pixels above and to the left of the center.
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                if (qr.get(x, y)) {
                    // Row-major index: the row times the width, plus the column.
                    frame[(finder.centerY() - 80 + y) * size.width + finder.centerX() - 80 + x] = 16;
                }
            }
        }
        view.onPreviewFrame(frame, camera); // Robolectric's surface never comes up, so the frame is handed over here
        ShadowLooper.idleMainLooper();
        return scanner;
    }

    @Test
    public void referenceButtonScansIntoTheCreateForm() throws Exception {
        CreateItemActivity form = Robolectric.buildActivity(CreateItemActivity.class,
                IntentCreator.getCreateItem(RuntimeEnvironment.getApplication(), null)).setup().get();
        // Before the permission is granted, the reference button starts a prompt recorded with
        // request code 21.
        form.findViewById(R.id.bt_reference).performClick();
        assertEquals(21, shadowOf(form).getNextStartedActivityForResult().requestCode); // the permission prompt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is recorded on the application and also reported to the form, and then the
        // form starts the scanner.
        form.onRequestPermissionsResult(21, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        Activity scanner = scan(started, "4006381333931");
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scan sound is checked on AudioManager's static SoundPool, read by reflection.
        SoundPool sounds = (SoundPool) field(AudioManager.class, null, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.barcode));

        // Hands the scanner's result intent to the form, which writes the scanned text into the
        // reference field.
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("4006381333931", ((TextView) form.findViewById(R.id.tv_reference)).getText().toString());
    }

    @Test
    public void deniedCameraStartsNoScanner() {
        CreateItemActivity form = Robolectric.buildActivity(CreateItemActivity.class,
                IntentCreator.getCreateItem(RuntimeEnvironment.getApplication(), null)).setup().get();
        form.findViewById(R.id.bt_reference).performClick();
        assertEquals(21, shadowOf(form).getNextStartedActivityForResult().requestCode);
        // A denied answer gives a toast and starts nothing else.
        form.onRequestPermissionsResult(21, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(form.getString(R.string.required_camera), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivityForResult());

        MainActivity main = BulkActionsTest.start();
        main.findViewById(R.id.bt_reference).performClick();
        assertEquals(21, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // An empty grant array, which Android sends when the request is cancelled, is treated like
        // a denial on the main screen.
        main.onRequestPermissionsResult(21, new String[]{Manifest.permission.CAMERA}, new int[0]);
        assertEquals(main.getString(R.string.required_camera), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
