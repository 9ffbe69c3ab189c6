/*
 * Drives the app through a scripted session: run reads the steps, step turns each into a click,
 * typed text, menu action, key or camera frame, and open and close keep a stack of activity
 * controllers in step with the activities the app starts and finishes. The stack's top is the
 * screen the next step acts on and the one print describes. describe walks its view tree, and find
 * locates the toolbar and dialog buttons. AsyncTasks run inline and the main looper is idled after
 * each step, so the printed state already holds that step's results.
 */
package pl.p88.inwentaryzacja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.StringJoiner;
import java.util.function.Predicate;

/**
 * Starts the app here: its launcher activity under Robolectric (the Android host here), then the
 * steps of -Dsteps, separated by ';', each done as a user does it:
 * "click ID", "type ID TEXT", "menu ID" (the toolbar's menu), "up", "back", "dialog TEXT" (a button
 * of an open dialog), "key NAME", "keydown NAME", "keyup NAME" (KeyEvent's KEYCODE_NAME) and
 * "camera TEXT" (a QR code of the text held before the device's back camera, which has a flash).
 * After each step it prints the screen on top, its dialogs and the last toast.
 * Run by stubs/start.sh; surefire runs it only when it is named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Stack of live screens, with the visible one on top: open pushes, close pops, and an empty
     * stack means the app has closed.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Runs every AsyncTask on the calling thread, so background jobs finish inside the step
        // that started them and before its printout.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Installed before the first activity is built, so any screen opened later finds the
        // camera already there.
        TestCamera.install(true);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        print("start");
        // An unset property yields the single empty step "", which the check below skips; empty
        // pieces between ";;" are skipped the same way.
        for (String text : System.getProperty("steps", "").split(";")) {
            String step = text.trim();
            // At most three words, so the last one keeps its spaces: "type scanner_editText KS 12"
            // gives "type", "scanner_editText" and "KS 12".
            String[] words = step.split(" ", 3);
            // Once the last screen has closed, every remaining step is skipped without output.
            if (words[0].isEmpty() || screens.isEmpty()) continue;
            Activity top = screens.peek().get();
            try {
                step(top, step, words);
            } catch (IllegalArgumentException e) {
                System.out.println("== " + step + "\n  !! " + e.getMessage());
                continue;
            }
            // Lets work posted during the step run before its effects are checked: new activities,
            // dialogs and toasts.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes one started intent per step; any further one stays queued until the next
            // step's check.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) open(started);
            if (top.isFinishing()) close();
            print(step);
        }
    }

    /**
     * Dispatches on the first word, and words[1] must exist for the steps that use it. "dialog"
     * and "camera" take everything after their 7-character prefix ("dialog " and "camera "), so
     * "dialog Tak" looks for a button labelled "Tak".
     */
    private void step(Activity top, String step, String[] words) throws Exception {
        switch (words[0]) {
            case "click": view(top, words[1]).performClick(); break;
            // Without a third word the field is emptied; a view that is not a TextView fails with
            // ClassCastException.
            case "type": ((TextView) view(top, words[1])).setText(words.length > 2 ? words[2] : ""); break;
            case "menu":
                // Gives a readable error instead of a NullPointerException on screens without a
                // toolbar.
                if (toolbar(top) == null) throw new IllegalArgumentException("No toolbar on " + top.getClass().getSimpleName());
                // An unknown ID name resolves to 0, which matches no menu item, so the action does
                // nothing.
                toolbar(top).getMenu().performIdentifierAction(id(words[1]), 0);
                break;
            // Sends the toolbar's up arrow as a click on the home menu item, the same path a
            // device takes.
            case "up": shadowOf(top).clickMenuItem(android.R.id.home); break;
            case "back": back(top); break;
            case "dialog": dialogButton(step.substring(7)).performClick(); break;
            // A full key press is a down event followed by an up event.
            case "key": key(top, KeyEvent.ACTION_DOWN, words[1]); key(top, KeyEvent.ACTION_UP, words[1]); break;
            case "keydown": key(top, KeyEvent.ACTION_DOWN, words[1]); break;
            case "keyup": key(top, KeyEvent.ACTION_UP, words[1]); break;
            // Only works while the scanner is on top; on any other screen the cast fails.
            case "camera": TestCamera.show((ScannerActivity) top, step.substring(7)); break;
            default: throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    /**
     * Keeps the device's order: the screen below pauses, the new one is created, started and
     * resumed, and only then is the one below stopped.
     */
    private void open(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null) below.pause();
        // The activity class comes from the intent's explicit component; an intent without a
        // component fails here.
        screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        if (below != null) below.stop();
    }

    /**
     * Mirrors a device finishing the top screen: the top pauses, the one below is restarted and
     * resumed, and then the old top is stopped and destroyed.
     */
    private void close() {
        ActivityController<? extends Activity> top = screens.pop().pause();
        if (!screens.isEmpty()) screens.peek().restart().resume();
        top.stop().destroy();
    }

    /**
     * Looks the name up among the app's own IDs; an unknown name gives 0.
     */
    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View view(Activity activity, String name) {
        View view = activity.findViewById(id(name));
        if (view == null) throw new IllegalArgumentException("No view " + name + " on " + activity.getClass().getSimpleName());
        return view;
    }

    /**
     * Depth-first and parent before children: the view itself is tested first, and the first match
     * found wins.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Toolbar toolbar(Activity activity) {
        // The first Toolbar in the window's view tree, or null if there is none.
        return (Toolbar) find(activity.getWindow().getDecorView(), v -> v instanceof Toolbar);
    }

    private static void key(Activity top, int action, String name) {
        // The name is upper-cased and prefixed, so "enter" and "ENTER" both become KEYCODE_ENTER;
        // any name Android does not know is rejected.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("No key " + name);
        // Goes through the activity, so the focused view and the activity's own key handlers both
        // see the event.
        top.dispatchKeyEvent(new KeyEvent(action, code));
    }

    /** Back goes to an open dialog first, as on a device. */
    private static void back(Activity top) {
        // Robolectric keeps dismissed dialogs in this list, so only one still showing takes the
        // back press; the oldest showing dialog wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.onBackPressed();
                return;
            }
        }
        top.onBackPressed();
    }

    private static View dialogButton(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matches only buttons on screen, ignoring case, so "ok" finds a button labelled "OK";
            // dialogs no longer showing are skipped.
            View button = dialog.isShowing() ? find(dialog.getWindow().getDecorView(),
                    v -> v instanceof Button && v.isShown() && ((Button) v).getText().toString().equalsIgnoreCase(text)) : null;
            if (button != null) return button;
        }
        throw new IllegalArgumentException("No dialog button " + text);
    }

    private void print(String step) {
        StringBuilder out = new StringBuilder("== ").append(step).append('\n');
        // Reached once close has popped the last controller.
        if (screens.isEmpty()) {
            System.out.println(out.append("(the app has closed)"));
            return;
        }
        Activity top = screens.peek().get();
        out.append('[').append(top.getClass().getSimpleName()).append("]\n");
        describe(top.getWindow().getDecorView(), out, "  ", true);
        Toolbar toolbar = toolbar(top);
        // Lists each toolbar menu item by its resource entry name and title, so the same name can
        // be used in a "menu" step.
        for (int i = 0; toolbar != null && i < toolbar.getMenu().size(); i++) {
            out.append("  menu ").append(app.getResources().getResourceEntryName(toolbar.getMenu().getItem(i).getItemId()))
                    .append(": ").append(toolbar.getMenu().getItem(i).getTitle()).append('\n');
        }
        // Dialogs are described with views set to false, so only their texts, table rows and
        // switches are listed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) describe(dialog.getWindow().getDecorView(), out.append("  dialog:\n"), "    ", false);
        }
        if (ShadowToast.getLatestToast() != null) out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        // Cleared after printing, so a toast is reported only after the step that showed it.
        ShadowToast.reset();
        System.out.print(out);
    }

    /** The shown texts under the view, each with its view's id, a table row on one line, and with views, its other views. */
    private void describe(View view, StringBuilder out, String indent, boolean views) {
        // A view that is not shown, counting hidden ancestors, is skipped together with its whole
        // subtree.
        if (!view.isShown()) return;
        if (view instanceof TableRow) {
            StringJoiner row = new StringJoiner(" | ");
            // Every cell of a table row must be a TextView, and cells are joined with " | " onto
            // one line.
            for (int i = 0; i < ((TableRow) view).getChildCount(); i++) row.add(((TextView) ((TableRow) view).getChildAt(i)).getText());
            out.append(indent).append(row).append('\n');
        } else if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view.getId() != View.NO_ID)) {
            out.append(indent);
            if (view.getId() != View.NO_ID) out.append(app.getResources().getResourceEntryName(view.getId())).append(": ");
            // Switches and checkboxes get "[x] " or "[ ] " before their text.
            if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup && !(view instanceof FloatingActionButton)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out, indent, views);
        } else if (views && view.getId() != View.NO_ID && app.getPackageName().equals(app.getResources().getResourcePackageName(view.getId()))) {
            out.append(indent).append(app.getResources().getResourceEntryName(view.getId())).append(": shown");
            if (view instanceof ImageView) {
                // For an image it adds the resource entry name of the drawable, read through
                // Robolectric's shadow, such as ic_flash_on.
                out.append(", ").append(app.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
            }
            out.append('\n');
        }
    }
}
