/*
 * Edits the database connection, device and camera preferences stored through PrefsHelper. Values
 * are loaded into the fields when the screen is created and each time it resumes, and written back
 * each time it pauses. Each get passes a fallback value along with the key. Leaving through the
 * toolbar arrow finishes the activity, which pauses it and so saves first.
 */
package pl.p88.inwentaryzacja;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.switchmaterial.SwitchMaterial;

import pl.p88.inwentaryzacja.prefs.PrefsHelper;

public class SettingsActivity extends AppCompatActivity {

    private PrefsHelper prefsHelper;

    // dane z bazy
    private EditText editAddress;
    private EditText editLogin;
    private EditText editPassword;
    private EditText editDatabase;
    private EditText editPort;

    // dane z konsylenta
    private EditText editName;
    private EditText editLicence;
    private EditText editUnit;

    private SwitchMaterial switchCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        // Requires the toolbar to have become the action bar; if it has not, creation stops with
        // an AssertionError instead of failing later on a null.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            throw new AssertionError();
        }

        // referencja do pomocnika sharedPreferences i ustawianie referencji do pól
        prefsHelper = new PrefsHelper(this);
        editAddress = findViewById(R.id.setting_address);
        editLogin = findViewById(R.id.setting_login);
        editPassword = findViewById(R.id.setting_password);
        editDatabase = findViewById(R.id.setting_database);
        editPort = findViewById(R.id.setting_port);
        editName = findViewById(R.id.setting_name);
        editLicence = findViewById(R.id.setting_licence);
        editUnit = findViewById(R.id.setting_unit);
        switchCamera = findViewById(R.id.setting_useCamera);

        // wczytywanie ustawień
        loadSettings();
    }

    // strzałka powrotna
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes the activity; the settings are written by onPause on the way
        // out.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // zapisywanie ustawień
    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
    }

    // wczytywanie ustawień
    @Override
    protected void onResume() {
        // Reloading on resume replaces the field text with what onPause stored. For example, a
        // unit typed as "abc" is not saved and comes back as the last stored number.
        super.onResume();
        loadSettings();
    }

    // wczytywanie ustawień
    private void loadSettings() {
        // The fallbacks are empty text for the connection fields, "1433" for the port, "STW1" for
        // the name, "Brak licencji" for the licence, 1 for the unit and true for the camera
        // switch.
        editAddress.setText(prefsHelper.get("setting_address", ""));
        editLogin.setText(prefsHelper.get("setting_login", ""));
        editPassword.setText(prefsHelper.get("setting_password", ""));
        editDatabase.setText(prefsHelper.get("setting_database", ""));
        editPort.setText(prefsHelper.get("setting_port", "1433"));
        editName.setText(prefsHelper.get("setting_name", "STW1"));
        editLicence.setText(prefsHelper.get("setting_licence", "Brak licencji"));
        // The unit is stored as a number under setting_jk and shown as text.
        editUnit.setText(String.valueOf(prefsHelper.get("setting_jk", 1)));
        switchCamera.setChecked(prefsHelper.get("setting_useCamera", true));
    }

    // zapisywanie ustawień
    private void saveSettings() {
        prefsHelper.put("setting_address", editAddress.getText().toString());
        prefsHelper.put("setting_login", editLogin.getText().toString());
        prefsHelper.put("setting_password", editPassword.getText().toString());
        prefsHelper.put("setting_database", editDatabase.getText().toString());
        // The port is stored exactly as typed; only the unit is parsed.
        prefsHelper.put("setting_port", editPort.getText().toString());
        prefsHelper.put("setting_name", editName.getText().toString());
        try {
            // Only whole numbers within int range are saved. "3" stores 3, while "", "3a" or
            // "99999999999" throw, and the previously stored value stays.
            prefsHelper.put("setting_jk", Integer.parseInt(editUnit.getText().toString()));
        } catch (NumberFormatException e) {
            // niepoprawna jednostka - zostaje poprzednia zapisana wartość
        }
        prefsHelper.put("setting_useCamera", switchCamera.isChecked());
    }
}
