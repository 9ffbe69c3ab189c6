package pl.p88.inwentaryzacja;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

/** The device's camera for the tests and the start: Robolectric's camera, shown a QR code. */
final class TestCamera {

    /** A back camera, with or without a flash, and the CAMERA permission granted. */
    static void install(boolean flash) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
    }

    /** Holds a QR code of the text before the camera until a dialog opens, 10 s at most. */
    static void show(ScannerActivity activity, String text) throws Exception {
        BarcodeView view = ((CompoundBarcodeView) activity.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // Robolectric draws nothing, so the preview's surface is handed over as a drawn view gets it
        TextureView surface = (TextureView) view.getChildAt(0);
        if (surface.getSurfaceTexture() == null) {
            SurfaceTexture texture = new SurfaceTexture(0);
            surface.setSurfaceTexture(texture);
            surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());
        }
        Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        manager.setAccessible(true);
        byte[] frame = frame(text);
        int dialogs = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < 200 && ShadowDialog.getShownDialogs().size() == dialogs; i++) {
            Camera camera = ((CameraManager) manager.invoke(view.getCameraInstance())).getCamera();
            if (camera != null) shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A 640x480 NV21 preview frame with a QR code of the text in its middle. */
    private static byte[] frame(String text) throws Exception {
        int width = 640, height = 480;
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) frame[(y + (height - 200) / 2) * width + x + (width - 200) / 2] = 0;
            }
        }
        return frame;
    }
}
