/*
 * Runs inventory scanning: each scanned code is looked up in the local Room item store, and items
 * that are found can be marked as checked. onCreate chooses one of two layouts from the
 * setting_useCamera preference. One is a camera viewfinder decoded continuously through the ZXing
 * CaptureManager; the other is a text field that takes typed or keyed-in codes. Both paths lead
 * into onResult, which keeps at most one dialog open at a time by holding dialogReturn until that
 * dialog closes. In camera mode the volume keys either go to the barcode view's own key handling
 * or, with volume-button mode on, act as a hold-to-scan trigger through the triggered flag that
 * onKeyDown sets and onKeyUp and onPause clear.
 */
package pl.p88.inwentaryzacja;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.room.Room;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

import pl.p88.inwentaryzacja.models.Item;
import pl.p88.inwentaryzacja.prefs.PrefsHelper;

public class ScannerActivity extends AppCompatActivity implements CompoundBarcodeView.TorchListener {

    private Vibrator vibrator;
    /**
     * Opened in onCreate with main-thread queries allowed, so the lookup and update in onResult
     * run synchronously on the UI thread; closed in onDestroy.
     */
    private Item.AppDatabase database;

    // skaner
    private CaptureManager captureManager;
    /**
     * Only useCamera sets captureManager and barcodeView. In text-field mode both stay null, and
     * the lifecycle and key methods check captureManager for null to tell the two modes apart.
     */
    private CompoundBarcodeView barcodeView;

    // rozwiązania alternatywne
    private EditText editText;
    /**
     * Only useScanner sets editText and textLast, so the dialog handlers check both for null.
     * textLast accumulates the items confirmed on this screen, newest first.
     */
    private TextView textLast;

    // logika guzików
    private boolean triggered;
    /**
     * True from the moment onResult accepts a code until its dialog is cancelled, dismissed or
     * answered. While it is true, further codes are ignored, including the same barcode delivered
     * again by continuous decoding.
     */
    private boolean dialogReturn;
    /**
     * Mirrors the torch state. It is flipped by the flash button and then overwritten by onTorchOn
     * and onTorchOff, so a torch change made through the view's key handling also updates it.
     */
    private boolean torch;
    /**
     * Records whether the keyboard button last forced the soft keyboard open; only that button
     * changes it.
     */
    private boolean keyboardState;
    /**
     * Can only become true in camera mode, through the volume button. When true, onResult accepts
     * a code only while a volume key is held down.
     */
    private boolean volumeButtonState;

    // ikonka flesza, jedna żeby się nie czytała dwa razy
    private FloatingActionButton floatingActionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read only here, so a changed setting applies the next time this activity is created.
        boolean useCamera = new PrefsHelper(this).get("setting_useCamera", false);

        if (useCamera) {
            useCamera(savedInstanceState);
        } else {
            useScanner();
        }

        database = Room.databaseBuilder(this, Item.AppDatabase.class, "items").allowMainThreadQueries().build();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    private void useCamera(Bundle savedInstanceState) {
        setContentView(R.layout.activity_scanner_camera);

        // ustawianie cameraView
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        captureManager = new CaptureManager(this, barcodeView);
        // Lets CaptureManager apply intent options and restore saved state before decoding starts.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);

        // Delivers every decoded barcode to barcodeCallback rather than stopping after the first
        // one.
        barcodeView.decodeContinuous(barcodeCallback);

        // do obsługi flashlight
        floatingActionButton = findViewById(R.id.scanner_fab);
        // Hides the flash button on devices that report no camera flash.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            floatingActionButton.setVisibility(View.GONE);
        }

        // obsługa flashlight
        barcodeView.setTorchListener(this);
        // Flips the local flag first and then asks the view to switch. The view reports back
        // through onTorchOn or onTorchOff, which set the icon.
        floatingActionButton.setOnClickListener(view -> {
            torch = !torch;
            if (torch) {
                barcodeView.setTorchOn();
            } else {
                barcodeView.setTorchOff();
            }
        });

        // guzik przycisk me od glośności
        Button volumeButton = findViewById(R.id.scanner_volumeButton);
        // Toggles volume-button mode. The label shows what the volume keys will do next.
        // scanner_view is visible only while the mode is on, so that onKeyDown and onKeyUp can
        // hide and show it around a key press.
        volumeButton.setOnClickListener(v -> {
            volumeButtonState = !volumeButtonState;
            ((Button)v).setText(volumeButtonState ? R.string.volume_buttons_trigger : R.string.volume_buttons_flashlight);
            findViewById(R.id.scanner_view).setVisibility(volumeButtonState ? View.VISIBLE : View.GONE);
        });
    }

    private void useScanner() {
        setContentView(R.layout.activity_scanner);

        editText = findViewById(R.id.scanner_editText);
        textLast = findViewById(R.id.scanner_last);

        // Keeps the soft keyboard hidden when the window opens; the keyboard button below is what
        // brings it up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        // Flips keyboardState and then either forces the soft keyboard open or hides it using
        // editText's window token.
        findViewById(R.id.scanner_keyboard).setOnClickListener(v -> {
            keyboardState = !keyboardState;
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (keyboardState) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });

        // Focus alone never raises the soft keyboard, so the field can keep focus and take key
        // input while the keyboard stays down.
        editText.setShowSoftInputOnFocus(false);

        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Only an action that carries an Enter key event submits the text. IME actions that
            // arrive without an event are swallowed by the true return and submit nothing.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                onResult(v.getText().toString());
            }
            return true; //consume the event
        });

        // Submits whatever is in the field by hand, through the same gate in onResult.
        findViewById(R.id.scanner_search).setOnClickListener(v -> {
            onResult(editText.getText().toString());
        });

    }

    // Bo wibrator inaczej działa w API 26+
    private void vibrate(long duration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            // Before API 26 only the duration-only call is available.
            vibrator.vibrate(duration);
        }
    }

    // callback z barcodeView
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Runs for every decode; all filtering happens in onResult.
            onResult(result.getText());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Accepts a code only if no dialog is open and, in volume-button mode, only while a volume key
     * is held. With volumeButtonState true and triggered false, a code is dropped without
     * vibrating. An accepted code sets dialogReturn, vibrates, looks up the item and opens one of
     * three dialogs: not found, confirm adding an unchecked item, or already found. Every way out
     * of each dialog clears dialogReturn and empties editText, which opens the gate for the next
     * code.
     */
    public void onResult(String code) {
        if (!dialogReturn && (!volumeButtonState || triggered)) {
            dialogReturn = true;
            vibrate(100);
            // Null means no stored item has exactly this code.
            Item item = database.itemDao().getByCode(code);
            if (item == null) {
                // item not found dialog
                new MaterialAlertDialogBuilder(this, R.style.myDialog)
                        .setTitle(R.string.item_not_found)
                        .setOnCancelListener(dialog -> {
                            // Cancelling a dialog also dismisses it, and button clicks dismiss it
                            // too, so these resets may run twice; running again only clears the
                            // flag and field once more.
                            dialogReturn = false;
                            if (editText != null) {
                                editText.setText("");
                            }
                        })
                        .setOnDismissListener(dialog -> {
                            dialogReturn = false;
                            if (editText != null) {
                                editText.setText("");
                            }
                        })
                        .setNegativeButton(R.string.ok, ( dialog, which) -> {
                            dialogReturn = false;
                            if (editText != null) {
                                editText.setText("");
                            }
                        })
                        .show();
            } else if (!item.checked) {
                // add item dialog
                vibrate(100);
                new MaterialAlertDialogBuilder(this, R.style.myDialog)
                        .setTitle(R.string.confirm_add_item)
                        .setMessage(item.toString(this))
                        .setOnCancelListener(dialog -> {
                            dialogReturn = false;
                            if (editText != null) {
                                editText.setText("");
                            }
                        })
                        .setOnDismissListener(dialog -> {
                            dialogReturn = false;
                            if (editText != null) {
                                editText.setText("");
                            }
                        })
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            // The item is marked and saved before the gate reopens, so a rescan of
                            // the same code reaches the already-found branch.
                            item.checked = true;
                            database.itemDao().update(item);
                            dialogReturn = false;
                            if (editText != null) {
                                editText.setText("");
                            }
                            if (textLast != null) {
                                String last = textLast.getText().toString();
                                // Prepends the confirmed item to the log. With type Chair, number
                                // 12, name Desk and an empty log, the text becomes "Chair - 12
                                // (Desk)" followed by a newline.
                                textLast.setText(String.format("%s - %s (%s)\n%s", item.type, item.number, item.name, last));
                            }
                        })
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                            dialogReturn = false;
                            if (editText != null) {
                                editText.setText("");
                            }
                        })
                        .show();
            } else {
                // item already found dialog
                new MaterialAlertDialogBuilder(this, R.style.myDialog)
                        .setTitle(R.string.item_already_found)
                        .setOnCancelListener(dialog -> {
                            dialogReturn = false;
                            if (editText != null) {
                                editText.setText("");
                            }
                        })
                        .setOnDismissListener(dialog -> {
                            dialogReturn = false;
                            if (editText != null) {
                                editText.setText("");
                            }
                        })
                        .setNegativeButton(R.string.ok, ( dialog, which) -> {
                            dialogReturn = false;
                            if (editText != null) {
                                editText.setText("");
                            }
                        })
                        .show();
            }
        }
    }

    // zatrzymywanie captureManagera
    @Override
    protected void onPause() {
        // Only camera mode has a CaptureManager to pause. triggered is cleared because the key-up
        // for a volume key held while the activity lost focus may never arrive here; without this,
        // onResult would keep accepting codes with no key held.
        if (captureManager != null) {
            triggered = false;
            captureManager.onPause();
        }
        super.onPause();
    }


    // wznawianie captureManagera
    @Override
    protected void onResume() {
        super.onResume();
        if (captureManager != null) {
            captureManager.onResume();
            floatingActionButton.setImageResource(R.drawable.ic_flash_off);
        }
    }

    // niszczenie captureManagera
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; no lookup may run after this.
        database.close();
        if (captureManager != null) {
            captureManager.onDestroy();
        }
    }

    // dzięki za przycisk me od głośności
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In camera mode, a volume key sets triggered only on its first down event, so key repeat
        // does not vibrate again. With volume-button mode on, the key is consumed, so the system
        // volume does not change, and scanner_view stays hidden until key-up. With the mode off,
        // the key goes to barcodeView's own key handling. In text-field mode, volume keys fall
        // through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (captureManager != null) {
                    if (!triggered) {
                        triggered = true;
                        if (volumeButtonState) {
                            // vibration and hide scanner viewfinder if volume button mode is on
                            vibrate(50);
                            findViewById(R.id.scanner_view).setVisibility(View.GONE);
                        }
                    }
                    if (volumeButtonState) {
                        return true;
                    } else {
                        return barcodeView.onKeyDown(keyCode, event);
                    }
                }
                break;

            case KeyEvent.KEYCODE_FOCUS:

            case KeyEvent.KEYCODE_CAMERA:
                // Handle these events so they don't launch the Camera app
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Ends the trigger in camera mode. If volume-button mode is on, scanner_view is shown
        // again with a vibration. triggered is then cleared and the key-up is consumed whichever
        // mode is set. In text-field mode the key goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (captureManager != null) {
                    // show scanner viewfinder and vibrate if volume button mode is on
                    if (volumeButtonState) {
                        findViewById(R.id.scanner_view).setVisibility(View.VISIBLE);
                        vibrate(50);
                    }
                    triggered = false;
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    // ikonka flesza dla dwóch funkcji poniżej
    @Override
    public void onTorchOn() {
        // Called by the barcode view whenever the torch turns on, whether through the flash button
        // or the view's key handling, so the field and icon follow the actual torch state.
        torch = true;
        vibrate(50);
        floatingActionButton.setImageResource(R.drawable.ic_flash_on);
    }

    // ikonka flesza dla dwóch funkcji powyżej
    @Override
    public void onTorchOff() {
        torch = false;
        vibrate(50);
        floatingActionButton.setImageResource(R.drawable.ic_flash_off);
    }

}
