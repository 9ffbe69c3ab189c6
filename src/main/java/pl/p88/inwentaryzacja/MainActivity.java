/*
 * The main screen of the app: it opens a local Room store of items and a preferences wrapper, then
 * wires the toolbar menu and buttons either to other activities or to background tasks.
 * GetDatabase checks the licence, empties the local item table and refills it from the remote
 * register. InitSyncDatabase runs the same licence check, picks an inventory sheet and starts
 * SyncDatabase, which writes each checked local item into that sheet. The tasks report results and
 * errors through dialogs posted to the UI thread. The database and preferences fields are static
 * and set in onCreate, so every task depends on onCreate having run first.
 */
package pl.p88.inwentaryzacja;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.room.Room;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pl.p88.inwentaryzacja.database.ConnectionHelper;
import pl.p88.inwentaryzacja.models.Item;
import pl.p88.inwentaryzacja.prefs.PrefsHelper;

public class MainActivity extends AppCompatActivity {
    // web service
    private static final String SERVICE_NAMESPACE = "http://tempuri.org/";
    private static final String SERVICE_URL = "http://licences.example/licmenadzer/licservice.asmx";

    private static final String METHOD_LICENCE = "GetFunctionActivationNumber";
    /**
     * Namespace and method name are joined to form the SOAP action value that the transport sends
     * with the call.
     */
    private static final String SOAP_ACTION_LICENCE = SERVICE_NAMESPACE + METHOD_LICENCE;

    /**
     * Static so the inner task classes can reach it; it is rebuilt on each onCreate.
     */
    private static Item.AppDatabase database;
    private static PrefsHelper prefsHelper;
    private boolean lastBackPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        // allowMainThreadQueries lets onResume read the item count on the UI thread; without it
        // Room rejects main-thread queries.
        database = Room.databaseBuilder(this, Item.AppDatabase.class, "items")
                .allowMainThreadQueries()
                .build();
        prefsHelper = new PrefsHelper(this);

        setSupportActionBar(toolbar);

        // Only the settings and about ids are consumed; any other item returns false and is left
        // to default handling.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.item_settings) {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.item_about) {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return true;
            }
            return false;
        });

        findViewById(R.id.main_scanButton).setOnClickListener(v -> {
            Intent intent = new Intent(this, ScannerActivity.class);
            startActivity(intent);
        });

        // An AsyncTask instance can be executed only once, so each click builds a new task.
        findViewById(R.id.main_getButton).setOnClickListener(v ->
                new GetDatabase().execute()
        );

        findViewById(R.id.main_clearButton).setOnClickListener(v ->
                new ClearDatabase().execute()
        );

        findViewById(R.id.main_syncButton).setOnClickListener(v ->
                new InitSyncDatabase().execute()
        );

        findViewById(R.id.main_tableButton).setOnClickListener(v -> {
            Intent intent = new Intent(this, TableActivity.class);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        // The count is refreshed every time the screen becomes visible again, so changes made
        // while another screen was on top are shown.
        super.onResume();

        ((TextView) findViewById(R.id.main_size)).setText(getString(R.string.scanned_items) + database.itemDao().size());
    }

    private void showWait() {
        // The tasks call this from doInBackground, so the toast has to be posted to the UI thread.
        runOnUiThread(() -> {
            Toast.makeText(MainActivity.this, R.string.please_wait, Toast.LENGTH_SHORT).show();
        });
    }

    private void showInfoDialog(int stringID) {
        showInfoDialog(getString(stringID));
    }

    private void showInfoDialog(String text) {
        // Callable from any thread; the whole message becomes the dialog title, with a single OK
        // button that only dismisses it.
        runOnUiThread(() -> {
            new MaterialAlertDialogBuilder(this, R.style.myDialog)
                    .setTitle(text)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {})
                    .show();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The first press shows a hint and arms the flag, and a timer clears it 2000 ms later.
        // Example: presses at 0 s and 1.5 s leave the screen, but a second press at 2.5 s only
        // shows the hint again.
        if (!lastBackPressed) {
            Toast.makeText(this, R.string.back_confirm, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> lastBackPressed = false, 2000);

            lastBackPressed = true;

            return;
        }
        super.onBackPressed();
    }

    //region Web service
    private String callWebService(String licence) {
        // Builds the request, wraps it in an envelope and sends it; returns the service's text
        // reply, or "" when the call fails.
        SoapObject request = prepareRequest(licence);
        SoapSerializationEnvelope envelope = prepareSoapEnvelope(request);

        return sendRequest(envelope);
    }

    private SoapObject prepareRequest(String licence) {
        SoapObject request = new SoapObject(SERVICE_NAMESPACE, METHOD_LICENCE);
        // These property names are the parameter names the remote method receives.
        request.addProperty("NumerLic", licence);
        request.addProperty("NazwaMod", "P88-STW");
        request.addProperty("NazwaFunkcji", "InwentAndro");
        return request;
    }

    private SoapSerializationEnvelope prepareSoapEnvelope(SoapObject request) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Marks the envelope for a .NET-style service, which changes how ksoap2 writes the
        // parameters.
        envelope.dotNet = true;

        return envelope;
    }

    private String sendRequest(SoapSerializationEnvelope envelope) {
        HttpTransportSE androidHttpTransport = new HttpTransportSE(SERVICE_URL);

        try {
            androidHttpTransport.call(SOAP_ACTION_LICENCE, envelope);
            // The reply must be a single simple value; any other shape throws ClassCastException,
            // which the catch below handles.
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

            return response.toString();
        } catch (Exception exception) {
            // On any failure the message is shown and execution falls through to return "".
            showInfoDialog(exception.getMessage());
        }

        // "" does not start with "ERR", so the callers store it as the key; because an empty key
        // is stored, the next run calls the service again.
        return "";
    }
    //endregion

    private class InitSyncDatabase extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // The task shows a wait toast, connects, checks the licence, lists recent sheets and
            // then either syncs or asks the user to choose.
            showWait();

            ConnectionHelper.ConnectionInfo connectionInfo = new ConnectionHelper.ConnectionInfo(prefsHelper);
            Connection conn;

            // Prepare connection to database
            try {
                conn = ConnectionHelper.RemoteConnection(connectionInfo);
            } catch (ClassNotFoundException | SQLException e) {
                showInfoDialog(R.string.database_error);
                return null;
            }

            try {
                PreparedStatement statement = conn.prepareStatement("select NrLicencji from toolSysLicencja where NazwaMod='P88-stw'");
                ResultSet resultSet = statement.executeQuery();

                String licence = null;

                // If several rows match, the last one read wins.
                while (resultSet.next())
                    licence = resultSet.getString("NrLicencji");

                if (licence == null) throw new MyError("Brak licencji w bazie");

                String key;
                // The service is called only when the licence differs from the stored one or no
                // key is stored; otherwise the cached key is kept. The licence is saved before the
                // call.
                if (!licence.equals(prefsHelper.get("setting_licence", "")) || prefsHelper.get("setting_key", "").equals("")) {
                    prefsHelper.put("setting_licence", licence);

                    key = callWebService(licence);
                    // An "ERR" reply aborts the sync; the new licence has already been saved, but
                    // the key keeps its previous value.
                    if (key.startsWith("ERR")) throw new MyError("Praca w trybie DEMO");

                    prefsHelper.put("setting_key", key);
                }

                // Selects sheets for the unit stored under "setting_jk" whose date lies within two
                // months either side of the server's current date.
                statement = conn.prepareStatement("SELECT ID, NrInw, DataInw from stwInwWykaz WHERE JK=? AND DataInw BETWEEN DATEADD(m, -2, GETDATE()) AND DATEADD(m, 2, GETDATE())");
                statement.setObject(1, prefsHelper.get("setting_jk", 0));

                ArrayList<String> ids = new ArrayList<>();
                ArrayList<String> elements = new ArrayList<>();
                resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    ids.add(resultSet.getString("ID"));
                    // The label is the sheet number followed by the date text up to its first
                    // space, which drops any time part.
                    elements.add(resultSet.getString("NrInw") + " (" + resultSet.getString("DataInw").split(" ")[0] + ")");
                }

                // No sheet is an error, one sheet is synced at once, and several sheets are
                // offered in a choice dialog.
                if (ids.size() == 0) {
                    throw new MyError("Proszę założyć arkusz inwentaryzacyjny w programie ExampleInw");
                } else if (ids.size() == 1) {
                    new SyncDatabase().execute(ids.get(0));
                } else {
                    // Holds the choice because the lambdas need an effectively final reference;
                    // its initial 0 matches the preselected first entry.
                    AtomicInteger selected = new AtomicInteger();

                    // Only the dialog's button starts the sync with the chosen sheet id; closing
                    // the dialog any other way starts nothing.
                    runOnUiThread(() -> new MaterialAlertDialogBuilder(MainActivity.this, R.style.myDialog)
                            .setTitle(R.string.select_id)
                            .setNegativeButton(R.string.ok, (dialog, which) -> new SyncDatabase().execute(ids.get(selected.get())))
                            .setSingleChoiceItems(elements.toArray(new String[0]), 0, (dialog, which) -> selected.set(which))
                            .show());
                }


            } catch (MyError | SQLException e) {
                showInfoDialog(e.getMessage());
                e.printStackTrace();
            } finally {
                // Runs on every path once a connection exists, including the MyError exits.
                close(conn);
            }

            return null;
        }
    }

    private class SyncDatabase extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            // strings[0] is the sheet ID passed by InitSyncDatabase.
            ConnectionHelper.ConnectionInfo connectionInfo = new ConnectionHelper.ConnectionInfo(prefsHelper);

            Connection conn;
            try {
                conn = ConnectionHelper.RemoteConnection(connectionInfo);
            } catch (ClassNotFoundException | SQLException e) {
                showInfoDialog(e.getMessage());
                return null;
            }

            try {
                List<Item> itemList = database.itemDao().getAll();
                String user = prefsHelper.get("setting_name", "");

                // A user name is required before anything is written.
                if (user.equals("")) throw new MyError("Nie ustawiono nazwy użytkownika");

                for (Item item : itemList) {
                    // Unchecked items are skipped and are not sent.
                    if (!item.checked) continue;

                    // The next Lp is recomputed for each item as the largest stored Lp plus one,
                    // or 1 when the table is empty. Example: stored values 1, 4 and 2 give 5;
                    // after that insert, the next item gets 6.
                    PreparedStatement statement = conn.prepareStatement("SELECT Lp FROM stwInwSPis");
                    ResultSet lp = statement.executeQuery();
                    int nextLp = 1;
                    while (lp.next()) nextLp = Math.max(nextLp, lp.getInt("Lp") + 1);
                    statement.close();

                    // Values are bound as parameters so quotes in them cannot break the statement
                    PreparedStatement insert = conn.prepareStatement("IF EXISTS(SELECT * FROM stwInwSPis WHERE Rodzaj = ? AND NrKolejny = ? AND ID_stwInwWykaz = ?) UPDATE stwInwSpis SET Ilosc = 1, Aktualizacja=GETDATE(), Uzytkownik=? WHERE ID_stwInwWykaz=? AND Rodzaj = ? AND NrKolejny = ? ELSE INSERT INTO stwInwSpis (ID_stwInwWykaz, Lp, Rodzaj, NrKolejny, Numer, Ilosc, Aktualizacja, Uzytkownik) VALUES (?, ?, ?, ?, ?, 1, GETDATE(), ?)");
                    // Placeholders 1–3 serve the EXISTS test, 4–7 the UPDATE (user, sheet, type,
                    // number) and 8–13 the INSERT. The order of these setters must follow the
                    // order of the question marks in the statement.
                    insert.setString(1, item.type);
                    insert.setString(2, item.number);
                    insert.setString(3, strings[0]);
                    insert.setString(4, user);
                    insert.setString(5, strings[0]);
                    insert.setString(6, item.type);
                    insert.setString(7, item.number);
                    insert.setString(8, strings[0]);
                    insert.setInt(9, nextLp);
                    insert.setString(10, item.type);
                    insert.setString(11, item.number);
                    insert.setString(12, item.serial);
                    insert.setString(13, user);

                    insert.execute();
                    insert.close();
                }

                // A single success dialog is shown after all items are written; an exception
                // partway leaves the earlier rows written.
                showInfoDialog(R.string.success);

            } catch (MyError | SQLException e) {
                showInfoDialog(e.getMessage());
                e.printStackTrace();
            } finally {
                close(conn);
            }

            return null;
        }
    }

    private class GetDatabase extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... voids) {
            showWait();

            ConnectionHelper.ConnectionInfo connectionInfo = new ConnectionHelper.ConnectionInfo(prefsHelper);
            Connection conn;

            try {
                conn = ConnectionHelper.RemoteConnection(connectionInfo);
            } catch (ClassNotFoundException | SQLException e) {
                showInfoDialog(R.string.remote_database_error);
                return null;
            }

            // Local items are deleted as soon as the connection succeeds. If a later step fails,
            // the local table stays empty.
            List<Item> itemList = database.itemDao().getAll();
            for (Item item : itemList) {
                database.itemDao().delete(item);
            }

            // The new count (zero here) is written to the view from the UI thread.
            runOnUiThread(() -> ((TextView) findViewById(R.id.main_size)).setText(getString(R.string.scanned_items) + database.itemDao().size()));

            String licence;
            try {
                PreparedStatement statement = conn.prepareStatement("select NrLicencji from toolSysLicencja where NazwaMod='P88-stw'");
                ResultSet resultSet = statement.executeQuery();

                licence = null;

                while (resultSet.next())
                    licence = resultSet.getString("NrLicencji");

                if (licence == null) throw new MyError("Brak licencji w bazie");

                String key;
                if (!licence.equals(prefsHelper.get("setting_licence", "")) || prefsHelper.get("setting_key", "").equals("")) {
                    prefsHelper.put("setting_licence", licence);
                    key = callWebService(licence);
                    // Unlike the sync path, an "ERR" reply does not abort: an empty key is stored,
                    // loading continues, and the next run calls the service again.
                    if (key.startsWith("ERR")) {
                        key = "";
                        showInfoDialog("Brak licencji online - DEMO");
                    }

                    prefsHelper.put("setting_key", key);
                }


                // The barcode is the type followed by the sequence number, left-padded with zeros
                // to seven characters. Example: type "A" and number 42 give "A0000042". Only rows
                // with JK=1 are read.
                statement = conn.prepareStatement("select Rodzaj, NrKolejny, Numer AS NrInwent, (Rodzaj+RIGHT('0000000'+CAST(NrKolejny as VARCHAR),7)) AS KodKreskowy, NFabr, Nazwa, Charakterystyka, Lokalizacja from stwKartoteka WHERE JK=1 ORDER BY Rodzaj, NrKolejny");
                resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    // The arguments are passed by position, so their order must match the Item
                    // constructor.
                    Item item = new Item(
                            resultSet.getString("KodKreskowy"),
                            resultSet.getString("Rodzaj"),
                            resultSet.getString("NrKolejny"),
                            resultSet.getString("Nazwa"),
                            resultSet.getString("NrInwent"),
                            resultSet.getString("Charakterystyka"),
                            resultSet.getString("Lokalizacja")
                    );

                    // An item whose code is already stored is not inserted, so for duplicate
                    // barcodes the first row read is kept.
                    if (database.itemDao().getByCode(item.code) == null)
                        database.itemDao().insert(item);
                }

                showInfoDialog(R.string.success);
            } catch (MyError | SQLException e) {
                showInfoDialog(e.getMessage());
                e.printStackTrace();
            } finally {
                close(conn);
            }

            return null;
        }
    }

    private class ClearDatabase extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            showWait();

            // Removes every local item one by one without contacting the remote database.
            List<Item> itemList = database.itemDao().getAll();
            for (Item item : itemList) {
                database.itemDao().delete(item);
            }

            runOnUiThread(() -> ((TextView) findViewById(R.id.main_size)).setText(getString(R.string.scanned_items) + database.itemDao().size()));

            showInfoDialog(R.string.success_clear);

            return null;
        }
    }

    // Closing the connection also closes its statements and result sets.
    private static void close(Connection conn) {
        // A failure while closing is only printed, so it does not replace the dialog already shown
        // for the task's result.
        try {
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A checked exception that carries a user-facing message; the tasks catch it together with
     * SQLException and show the message in a dialog.
     */
    private static class MyError extends Exception {
        public MyError(String e) {
            super(e);
        }
    }
}
