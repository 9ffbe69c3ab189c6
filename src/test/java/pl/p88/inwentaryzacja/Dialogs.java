/*
 * Reads each dialog Robolectric recorded as shown, dismissed ones included, and returns the text
 * of its alertTitle view; every dialog must have that view.
 */
package pl.p88.inwentaryzacja;

import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Titles of the dialogs shown so far, oldest first. */
final class Dialogs {
    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        }
        return titles;
    }
}
