/*
 * Lists every stored item as a table row, sorted by the column whose header was tapped. Each tap
 * rebuilds the table through showData. It builds a Room database, removes the previous rows, moves
 * the arrow marker to the tapped header and flips the shared isAsc flag. It then asks the DAO for
 * all items sorted by that column and closes the database again. Because the flag is shared, the
 * direction alternates on every tap, whichever column is tapped.
 */
package pl.p88.inwentaryzacja;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.room.Room;

import pl.p88.inwentaryzacja.models.Item;

public class TableActivity extends AppCompatActivity {

    /**
     * One flag serves all columns and is flipped on every showData call. Its value before the flip
     * picks the arrow; its value after the flip sets the query order.
     */
    private boolean isAsc = true;
    /**
     * Both markers are two characters long, a space and an arrow, which is exactly what replace
     * strips.
     */
    private final String arrowUp = " \u2191";
    private final String arrowDown = " \u2193";

    private TextView typeText;
    private TextView numberText;
    private TextView serialText;
    private TextView nameText;
    private TextView codeText;
    private TextView charText;
    private TextView locationText;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);

        typeText = findViewById(R.id.tv_type);
        numberText = findViewById(R.id.tv_number);
        serialText = findViewById(R.id.tv_serial);
        nameText = findViewById(R.id.tv_name);
        codeText = findViewById(R.id.tv_code);
        charText = findViewById(R.id.tv_char);
        locationText = findViewById(R.id.tv_location);

        // Each header passes its column name to getAllSorted and its own view, which receives the
        // arrow.
        nameText.setOnClickListener(v -> {
            showData("name", v);
        });
        numberText.setOnClickListener(v -> {
            showData("number", v);
        });
        serialText.setOnClickListener(v -> {
            showData("serial", v);
        });
        typeText.setOnClickListener(v -> {
            showData("type", v);
        });
        locationText.setOnClickListener(v -> {
            showData("location", v);
        });
        charText.setOnClickListener(v -> {
            showData("characteristic", v);
        });
        codeText.setOnClickListener(v -> {
            showData("code", v);
        });

        // The first fill is sorted by type.
        showData();
    }

    // zmiana tekstu w polach z dopisywaniem strzałek
    private void replace(TextView textView) {
        String text = textView.getText().toString();
        if (text.endsWith(arrowDown) || text.endsWith(arrowUp)) {
            // Drops the two-character marker, so a header reading Name plus a space and an arrow
            // becomes Name; headers without a marker are left as they are.
            text = text.substring(0, text.length() - 2);
        }
        textView.setText(text);
    }

    // pokaz domyslnie typu
    private void showData() {
        showData("type", typeText);
    }

    // zrzut przedmiotów na ekran
    private void showData(String ord, View tView) {
        TableLayout table = findViewById(R.id.tv_table);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Built afresh on every call and closed at the end, so each sort runs as a synchronous
        // main-thread query.
        Item.AppDatabase db = Room.databaseBuilder(TableActivity.this, Item.AppDatabase.class, "items").allowMainThreadQueries().build();

        // czyszczenie starej tabeli
        if (table.getChildCount() > 1) {
            // Keeps the first child and removes every child after it, which includes the rows
            // added by the previous call.
            table.removeViewsInLayout(1, table.getChildCount() - 1);
        }

        // zmiana pol i dodawanie do nich strzalek dzieki replace ktore najpierw usuwa strzalki i dopisuje odpowiednia
        replace(typeText);
        replace(numberText);
        replace(serialText);
        replace(nameText);
        replace(codeText);
        replace(charText);
        replace(locationText);

        TextView textView = (TextView)tView;
        // Trace: on the first call isAsc is true, so the type header gets the down arrow and the
        // query runs with false. The next tap on any header gets the up arrow and queries with
        // true.
        textView.setText(textView.getText() + (isAsc ? arrowDown : arrowUp));

        // bo image view robi później inne. muszę zmieniać po każdym i dopiero używać w finalnym ifie
        isAsc = !isAsc;

        // zrzucanie na ekran
        for (Item item : db.itemDao().getAllSorted(ord, isAsc)) {
            // Inflated without attaching, so each row is added to the table exactly once, by
            // addView below.
            View row = inflater.inflate(R.layout.row_table, table, false);

            // przypisane nazw table do zamienienia na z
            TextView name = row.findViewById(R.id.table_name);
            name.setText(item.name);

            // przypisanie numeru do wyszukania i podmiany
            TextView number = row.findViewById(R.id.table_number);
            number.setText(item.number);

            // przypisanie seria
            TextView serial = row.findViewById(R.id.table_serial);
            serial.setText(item.serial);

            // przypisanie typ
            TextView type = row.findViewById(R.id.table_type);
            type.setText(item.type);

            // przypisanie location
            TextView location = row.findViewById(R.id.table_location);
            location.setText(item.location);

            // przypisanie characteristic
            TextView characteristic = row.findViewById(R.id.table_char);
            characteristic.setText(item.characteristic);

            // przypisanie barcodu
            TextView barcode = row.findViewById(R.id.table_barcode);
            barcode.setText(item.code);

            table.addView(row);
        }
        // Closed only after the loop, once every row has its text.
        db.close();
    }
}
