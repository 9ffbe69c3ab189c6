/*
 * Wraps one private SharedPreferences file, named by the app-name string resource, in typed get
 * and put overloads; each put writes one key through its own editor and apply(), so later reads
 * see it at once while the disk write runs in the background.
 */
package pl.p88.inwentaryzacja.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import pl.p88.inwentaryzacja.R;

public class PrefsHelper {
    private SharedPreferences prefs;

    public PrefsHelper(Activity context) {
        this.prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Def comes back only when the key is absent; a key stored with another type throws
     * ClassCastException.
     */
    public String get(String name, String def) {
        return this.prefs.getString(name, def);
    }
    public int get(String name, int def) {
        return this.prefs.getInt(name, def);
    }
    public boolean get(String name, boolean def) {
        return this.prefs.getBoolean(name, def);
    }
    public Set<String> get(String name, Set<String> def) {
        return this.prefs.getStringSet(name, def);
    }

    public void put(String name, String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(name, value);
        editor.apply();
    }
    /**
     * The value is unboxed for putInt, so null throws NullPointerException, as does null in the
     * Boolean overload.
     */
    public void put(String name, Integer value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(name, value);
        editor.apply();
    }
    public void put(String name, Boolean value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }
    public void put(String name, Set<String> value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putStringSet(name, value);
        editor.apply();
    }
}
