/*
 * Checks that the settings screen stores what is typed into it and shows it again when reopened.
 * edit opens the screen, fills the chosen fields, turns off the camera switch and leaves through
 * the up arrow, running the full lifecycle down to destroy so the values are stored. shown reads
 * the fields back in FIELDS order from a fresh screen.
 */
package pl.p88.inwentaryzacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Field order shared by edit's arguments and shown's result; index 6 is the unit.
     */
    private static final int[] FIELDS = {R.id.setting_address, R.id.setting_login, R.id.setting_password,
            R.id.setting_database, R.id.setting_port, R.id.setting_name, R.id.setting_unit};

    private static List<String> shown(SettingsActivity activity) {
        String[] texts = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) texts[i] = ((EditText) activity.findViewById(FIELDS[i])).getText().toString();
        return Arrays.asList(texts);
    }

    /** Types the texts into the fields, then leaves the screen with its up arrow. */
    private static void edit(String... texts) {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        for (int i = 0; i < FIELDS.length; i++) {
            if (texts[i] != null) ((EditText) screen.get().findViewById(FIELDS[i])).setText(texts[i]);
        }
        ((SwitchMaterial) screen.get().findViewById(R.id.setting_useCamera)).setChecked(false);
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        // The up arrow must finish the screen before the lifecycle is run down.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void typedValuesAreStoredOnPauseAndShownOnResume() {
        edit("serwer.local", "sa", "tajne", "inw", "1500", "Ewa", "7");

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Arrays.asList("serwer.local", "sa", "tajne", "inw", "1500", "Ewa", "7"), shown(activity));
        assertFalse(((SwitchMaterial) activity.findViewById(R.id.setting_useCamera)).isChecked());
        // No licence is stored in these tests, so the licence field shows "Brak licencji".
        assertEquals("Brak licencji", ((EditText) activity.findViewById(R.id.setting_licence)).getText().toString());
    }

    @Test
    public void unitThatIsNotWholeNumberKeepsStoredUnit() {
        edit(null, null, null, null, null, null, "7");
        // "7,5" is not a whole number, so the stored unit stays 7 instead of being overwritten.
        edit(null, null, null, null, null, null, "7,5");

        assertEquals("7", shown(Robolectric.buildActivity(SettingsActivity.class).setup().get()).get(6));
    }
}
