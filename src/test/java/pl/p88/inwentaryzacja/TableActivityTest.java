/*
 * Checks the item table's sorting: three items are seeded, and each click on a column header
 * re-sorts the rows and moves the arrow. column reads one column's cells below the header row, and
 * headers reads the header texts in HEADERS order.
 */
package pl.p88.inwentaryzacja;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.room.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.p88.inwentaryzacja.models.Item;

@RunWith(RobolectricTestRunner.class)
public class TableActivityTest {
    /**
     * Header views in display order, matching the expected lists below.
     */
    private static final int[] HEADERS = {R.id.tv_type, R.id.tv_number, R.id.tv_serial, R.id.tv_name,
            R.id.tv_code, R.id.tv_char, R.id.tv_location};

    private static List<String> column(TableActivity activity, int id) {
        TableLayout table = activity.findViewById(R.id.tv_table);
        List<String> cells = new ArrayList<>();
        // Row 0 is the header row, so reading starts at 1.
        for (int i = 1; i < table.getChildCount(); i++) {
            cells.add(((TextView) ((TableRow) table.getChildAt(i)).findViewById(id)).getText().toString());
        }
        return cells;
    }

    private static List<String> headers(TableActivity activity) {
        List<String> texts = new ArrayList<>();
        for (int id : HEADERS) texts.add(((TextView) activity.findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void headerClicksSortByColumnAndFlipDirection() {
        Context context = RuntimeEnvironment.getApplication();
        Room.databaseBuilder(context, Item.AppDatabase.class, "items").allowMainThreadQueries().build().itemDao().insert(
                new Item("KS0000012", "KS", "12", "Zebra", "INW-12", "dąb", "Pokój 2"),
                new Item("MB0000007", "MB", "7", "Łódź", "INW-7", "sosna", "Pokój 1"),
                new Item("AA0000003", "AA", "3", "Lampa", "INW-3", "buk", "Pokój 3"));
        TableActivity activity = Robolectric.buildActivity(TableActivity.class).setup().get();

        // Initial order is by type, descending, marked by "↓" on the type header: MB, KS, AA.
        assertEquals(Arrays.asList("MB", "KS", "AA"), column(activity, R.id.table_type));
        assertEquals(Arrays.asList("Rodzaj ↓", "Numer", "Nr inwentarzowy", "Nazwa", "Kod kreskowy", "Charakterystyka", "Lokalizacja"),
                headers(activity));

        // A click on a column not yet sorted by sorts it ascending and moves the arrow there as
        // "↑". Łódź lands between Lampa and Zebra, so the order is not plain character order: by
        // code point Ł would sort after Z.
        activity.findViewById(R.id.tv_name).performClick();
        assertEquals(Arrays.asList("Lampa", "Łódź", "Zebra"), column(activity, R.id.table_name));
        // Whole rows move together, so the barcodes follow the names.
        assertEquals(Arrays.asList("AA0000003", "MB0000007", "KS0000012"), column(activity, R.id.table_barcode));
        assertEquals(Arrays.asList("Rodzaj", "Numer", "Nr inwentarzowy", "Nazwa ↑", "Kod kreskowy", "Charakterystyka", "Lokalizacja"),
                headers(activity));

        // A second click on the same header reverses the order and turns the arrow to "↓".
        activity.findViewById(R.id.tv_name).performClick();
        assertEquals(Arrays.asList("Zebra", "Łódź", "Lampa"), column(activity, R.id.table_name));
        assertEquals("Nazwa ↓", headers(activity).get(3));

        activity.findViewById(R.id.tv_location).performClick();
        // Switching to another column starts ascending again: Pokój 1, 2, 3.
        assertEquals(Arrays.asList("Pokój 1", "Pokój 2", "Pokój 3"), column(activity, R.id.table_location));
    }
}
