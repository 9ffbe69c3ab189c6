package pl.p88.inwentaryzacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.room.Room;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

import pl.p88.inwentaryzacja.models.Item;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    private Context context;
    private Item.ItemDao items;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        items = Room.databaseBuilder(context, Item.AppDatabase.class, "items").allowMainThreadQueries().build().itemDao();
        items.insert(new Item("KS0000012", "KS", "12", "Krzesło", "INW-12", null, "Pokój 2"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String lastTitle() {
        return Dialogs.titles().get(Dialogs.titles().size() - 1);
    }

    private ScannerActivity open(boolean useCamera) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putBoolean("setting_useCamera", useCamera).commit();
        return Robolectric.buildActivity(ScannerActivity.class).setup().get();
    }

    @Test
    public void typedCodesAreLookedUpAndChecked() {
        ScannerActivity activity = open(false);
        EditText field = activity.findViewById(R.id.scanner_editText);
        TextView last = activity.findViewById(R.id.scanner_last);
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);

        field.setText("XX0000001");
        activity.findViewById(R.id.scanner_search).performClick();
        assertEquals(activity.getString(R.string.item_not_found), lastTitle());
        press(DialogInterface.BUTTON_NEGATIVE);

        field.setText("KS0000012");
        field.dispatchKeyEvent(enter);
        assertEquals(activity.getString(R.string.confirm_add_item), lastTitle());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(items.getByCode("KS0000012").checked);

        field.setText("KS0000012");
        field.dispatchKeyEvent(enter);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(items.getByCode("KS0000012").toString(activity), message.getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(items.getByCode("KS0000012").checked);
        assertEquals("KS - 12 (Krzesło)\n", last.getText().toString());
        assertEquals("", field.getText().toString());

        field.setText("KS0000012");
        field.dispatchKeyEvent(enter);
        assertEquals(activity.getString(R.string.item_already_found), lastTitle());
    }

    @Test
    public void keyboardButtonShowsAndHidesKeyboard() {
        ScannerActivity activity = open(false);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        activity.findViewById(R.id.scanner_keyboard).performClick();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.findViewById(R.id.scanner_keyboard).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    private static Camera camera(BarcodeView view) throws Exception {
        CameraInstance instance = view.getCameraInstance();
        Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        manager.setAccessible(true);
        return ((com.journeyapps.barcodescanner.camera.CameraManager) manager.invoke(instance)).getCamera();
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

    private static void openCamera(boolean flash) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
    }

    @Test
    public void cameraFrameIsDecodedIntoTheLookUp() throws Exception {
        openCamera(false);
        ScannerActivity activity = open(true);
        byte[] frame = frame("KS0000012");
        BarcodeView view = ((CompoundBarcodeView) activity.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // Robolectric draws nothing, so the preview's surface is handed over as a drawn view gets it
        TextureView surface = (TextureView) view.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());

        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Camera camera = camera(view);
            if (camera != null) shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(50);
            idle();
        }
        assertEquals(activity.getString(R.string.confirm_add_item), lastTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.scanner_fab).getVisibility());
    }

    @Test
    public void torchAndVolumeButtonMode() {
        openCamera(true);
        ScannerActivity activity = open(true);
        FloatingActionButton torch = activity.findViewById(R.id.scanner_fab);
        Button volumeButton = activity.findViewById(R.id.scanner_volumeButton);
        View viewfinder = activity.findViewById(R.id.scanner_view);

        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        assertEquals(R.drawable.ic_flash_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
        torch.performClick();
        assertEquals(R.drawable.ic_flash_off, shadowOf(torch.getDrawable()).getCreatedFromResId());

        volumeButton.performClick();
        assertEquals(activity.getString(R.string.volume_buttons_trigger), volumeButton.getText().toString());
        assertEquals(View.VISIBLE, viewfinder.getVisibility());

        activity.onResult("KS0000012");
        assertNull(ShadowDialog.getLatestDialog());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(View.GONE, viewfinder.getVisibility());
        activity.onResult("KS0000012");
        assertEquals(activity.getString(R.string.confirm_add_item), lastTitle());
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(View.VISIBLE, viewfinder.getVisibility());

        volumeButton.performClick();
        assertEquals(activity.getString(R.string.volume_buttons_flashlight), volumeButton.getText().toString());
        assertEquals(View.GONE, viewfinder.getVisibility());
    }
}
