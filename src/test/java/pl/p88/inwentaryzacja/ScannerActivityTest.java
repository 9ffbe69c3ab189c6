/*
 * Tests the scanner screen with the local Room database seeded with one item, KS0000012. Typed
 * codes go through the search button or Enter and are answered with dialogs, which press clicks
 * and lastTitle reads. TestCamera feeds frames and controls the torch. open stores the camera
 * setting before the activity is built, because the screen's behaviour depends on it.
 */
package pl.p88.inwentaryzacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.room.Room;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import pl.p88.inwentaryzacja.models.Item;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    private Context context;
    private Item.ItemDao items;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Opens the Room database named "items" so the test can seed it and check the checked
        // flag.
        items = Room.databaseBuilder(context, Item.AppDatabase.class, "items").allowMainThreadQueries().build().itemDao();
        // The only item the lookups can find; it starts unchecked.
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
        List<String> titles = Dialogs.titles();
        // Title of the newest dialog shown; fails with an exception if no dialog has been shown
        // yet.
        return titles.get(titles.size() - 1);
    }

    private ScannerActivity open(boolean useCamera) {
        // Written before the activity is built, so the scanner starts with the camera on or off.
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putBoolean("setting_useCamera", useCamera).commit();
        return Robolectric.buildActivity(ScannerActivity.class).setup().get();
    }

    @Test
    public void typedCodesAreLookedUpAndChecked() {
        ScannerActivity activity = open(false);
        EditText field = activity.findViewById(R.id.scanner_editText);
        TextView last = activity.findViewById(R.id.scanner_last);
        // Only the down event is sent; the field's key handling reacts to it.
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);

        field.setText("XX0000001");
        activity.findViewById(R.id.scanner_search).performClick();
        // An unknown code shows a not-found dialog instead of changing anything.
        assertEquals(activity.getString(R.string.item_not_found), lastTitle());
        press(DialogInterface.BUTTON_NEGATIVE);

        field.setText("KS0000012");
        field.dispatchKeyEvent(enter);
        assertEquals(activity.getString(R.string.confirm_add_item), lastTitle());
        // Declining the confirmation leaves the item unchecked.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(items.getByCode("KS0000012").checked);

        field.setText("KS0000012");
        field.dispatchKeyEvent(enter);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The confirmation shows the item as its toString(Context) renders it.
        assertEquals(items.getByCode("KS0000012").toString(activity), message.getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(items.getByCode("KS0000012").checked);
        // After confirming, the item is checked, the last-scanned line shows its type, number and
        // name, and the field is emptied for the next code.
        assertEquals("KS - 12 (Krzesło)\n", last.getText().toString());
        assertEquals("", field.getText().toString());

        field.setText("KS0000012");
        field.dispatchKeyEvent(enter);
        // Scanning an already checked item is reported instead of being confirmed again.
        assertEquals(activity.getString(R.string.item_already_found), lastTitle());
    }

    @Test
    public void keyboardButtonShowsAndHidesKeyboard() {
        ScannerActivity activity = open(false);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The same button toggles the soft keyboard: the first click shows it and the second hides
        // it.
        activity.findViewById(R.id.scanner_keyboard).performClick();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.findViewById(R.id.scanner_keyboard).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void cameraFrameIsDecodedIntoTheLookUp() throws Exception {
        // Unlike install(true) in the torch test, this camera leaves the torch button hidden, as
        // the check below shows.
        TestCamera.install(false);
        ScannerActivity activity = open(true);
        // The frame's QR code decodes to the seeded code and leads to the same confirmation as
        // typing it.
        TestCamera.show(activity, "KS0000012");
        assertEquals(activity.getString(R.string.confirm_add_item), lastTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.scanner_fab).getVisibility());
    }

    @Test
    public void torchAndVolumeButtonMode() {
        TestCamera.install(true);
        ScannerActivity activity = open(true);
        FloatingActionButton torch = activity.findViewById(R.id.scanner_fab);
        Button volumeButton = activity.findViewById(R.id.scanner_volumeButton);
        View viewfinder = activity.findViewById(R.id.scanner_view);

        assertEquals(View.VISIBLE, torch.getVisibility());
        // Each click flips the torch, and the button's icon follows: on, then off.
        torch.performClick();
        assertEquals(R.drawable.ic_flash_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
        torch.performClick();
        assertEquals(R.drawable.ic_flash_off, shadowOf(torch.getDrawable()).getCreatedFromResId());

        // Switching to trigger mode shows the viewfinder and changes the button's label.
        volumeButton.performClick();
        assertEquals(activity.getString(R.string.volume_buttons_trigger), volumeButton.getText().toString());
        assertEquals(View.VISIBLE, viewfinder.getVisibility());

        activity.onResult("KS0000012");
        // In trigger mode a decoded result is ignored while no volume key is held, so no dialog
        // has been shown at all.
        assertNull(ShadowDialog.getLatestDialog());
        // Holding volume-down hides the viewfinder, and from then on a result opens the
        // confirmation.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(View.GONE, viewfinder.getVisibility());
        activity.onResult("KS0000012");
        assertEquals(activity.getString(R.string.confirm_add_item), lastTitle());
        // Releasing the key shows the viewfinder again.
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(View.VISIBLE, viewfinder.getVisibility());

        // Switching back to flashlight mode restores the label and hides the viewfinder.
        volumeButton.performClick();
        assertEquals(activity.getString(R.string.volume_buttons_flashlight), volumeButton.getText().toString());
        assertEquals(View.GONE, viewfinder.getVisibility());
    }
}
