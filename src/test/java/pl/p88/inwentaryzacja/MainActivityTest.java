/*
 * Checks the main screen on its own: the item count on a fresh start, the two-step back press, and
 * the toolbar menu items that start the settings and about screens.
 */
package pl.p88.inwentaryzacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsCountAndSecondBackLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh database holds no items, so the count reads 0.
        assertEquals("Zeskanowane przedmioty: 0", ((TextView) activity.findViewById(R.id.main_size)).getText().toString());

        // The first back press only warns with a toast and keeps the screen; the second one
        // finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarMenuOpensSettingsAndAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted while the screen was set up finish before the toolbar menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.item_settings, 0));
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // about screen's intent.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.item_about, 0));
        Intent about = shadowOf(activity).getNextStartedActivity();
        // The about screen is built from the captured intent, as it would be when the menu starts
        // it.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The version string filled with the build's version name reads "Wersja 1.1".
        assertEquals("Wersja 1.1", ((TextView) aboutActivity.findViewById(R.id.about_version)).getText().toString());
    }
}
