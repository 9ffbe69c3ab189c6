/*
 * Runs the main screen's Get, Clear and Sync jobs against a real H2 database served over TCP, with
 * the HTTP licence service reached through the JVM's proxy settings. setUp creates the schema from
 * stubs/schema.sql in a fresh directory, serves it on a free port, stores matching connection
 * settings, seeds a licence, one inventory sheet and four cards, and opens the app's Room
 * database. Each test then clicks a button or runs SyncDatabase directly, and compares the local
 * items, the server rows and the dialog titles. AsyncTasks run inline, so a click with an idle
 * covers a whole job.
 */
package pl.p88.inwentaryzacja;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.room.Room;

import com.sun.net.httpserver.HttpServer;

import licence.LicenceService;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import pl.p88.inwentaryzacja.models.Item;

/** Get, Clear and Sync against an H2 server behind the jTDS stand-in and the refusing licence service. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
    /**
     * H2 TCP server for the remote data; stopped in tearDown.
     */
    private Server database;
    /**
     * Licence service, reached only as the HTTP proxy set up below.
     */
    private HttpServer licenceService;
    /**
     * Port picked in setUp; the tests also write it into the app's settings.
     */
    private int port;
    private String url;
    /**
     * Preferences file named by the app_name string; the settings written to it point at the H2
     * server.
     */
    private SharedPreferences settings;
    /**
     * DAO over the Room database named "items", used to seed and read local items.
     */
    private Item.ItemDao items;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        String dir = Files.createTempDirectory("remote").toString();
        // Builds the schema through an embedded connection before the TCP server starts;
        // MODE=MSSQLServer gives the SQL Server dialect that the schema is written in.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + dir + "/inw;MODE=MSSQLServer", "sa", "secret")) {
            RunScript.execute(connection, new FileReader("stubs/schema.sql"));
        }
        // Binding port 0 picks a free port; the socket is closed right away so H2 can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With -baseDir the URL path "/inw" resolves to the database file created above.
        database = Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", dir).start();
        url = "jdbc:h2:tcp://127.0.0.1:" + port + "/inw";
        licenceService = LicenceService.start(0);
        // Points the JVM's HTTP proxy at the licence service, so plain HTTP requests go to it
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(licenceService.getAddress().getPort()));

        Context context = RuntimeEnvironment.getApplication();
        settings = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Connection settings for the H2 server, plus user name "Jan" and unit 1 under setting_jk;
        // commit writes them before the activity is built.
        settings.edit().putString("setting_address", "127.0.0.1").putString("setting_port", String.valueOf(port))
                .putString("setting_login", "sa").putString("setting_password", "secret")
                .putString("setting_database", "inw").putString("setting_name", "Jan").putInt("setting_jk", 1).commit();

        sql("INSERT INTO toolSysLicencja VALUES (?, ?)", "P88-STW", "123");
        // Inventory sheet 1, which the sync tests write their rows under.
        sql("INSERT INTO stwInwWykaz VALUES (?, ?, ?, ?)", 1, "INW/1", new Timestamp(System.currentTimeMillis()), 1);
        // Each card is type, number, name and unit. Three cards belong to unit 1 and Lampa to unit
        // 2, so a Get for unit 1 should bring three items.
        for (Object[] card : new Object[][]{{"KS", 12, "Krzesło", 1}, {"KS", 3, "Biurko", 1}, {"MB", 7, "Szafa", 1}, {"KS", 5, "Lampa", 2}}) {
            // The serial column gets "INW-" plus the number, such as INW-12, and every card shares
            // the characteristic "dąb" and location "Pokój 2".
            sql("INSERT INTO stwKartoteka VALUES (?, ?, ?, ?, ?, ?, ?, ?)", card[0], card[1], "INW-" + card[1], "F1", card[2], "dąb", "Pokój 2", card[3]);
        }
        // Main-thread queries are allowed so the test can read and write items directly.
        items = Room.databaseBuilder(context, Item.AppDatabase.class, "items").allowMainThreadQueries().build().itemDao();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built after the settings and data are in place, since the jobs read them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        database.stop();
        licenceService.stop(0);
    }

    /**
     * Binds the values in order as parameters 1, 2 and so on. For a query it returns each row's
     * columns joined with "|", such as "1|1|KS|12|INW-12|1|Jan"; for any other statement it
     * returns an empty list.
     */
    private List<String> sql(String statement, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "sa", "secret");
             PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) prepared.setObject(i + 1, values[i]);
            List<String> rows = new ArrayList<>();
            if (prepared.execute()) {
                ResultSet result = prepared.getResultSet();
                while (result.next()) {
                    StringJoiner row = new StringJoiner("|");
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) row.add(result.getString(i));
                    rows.add(row.toString());
                }
            }
            return rows;
        }
    }

    /** Sessions open on the server, counting the one that asks. */
    private String sessions() throws Exception {
        // The count includes this helper's own connection, so "1" means the app left no session
        // open.
        return sql("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS").get(0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted; with inline AsyncTasks that includes the job's result
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Marks an item as found, the state a confirmed scan leaves it in.
     */
    private static Item checked(Item item) {
        item.checked = true;
        return item;
    }

    @Test
    public void getReplacesLocalItemsWithTheUnitsCards() throws Exception {
        // A local item the server does not have; Get must remove it.
        items.insert(new Item("OLD1", "XX", "1", "Stary", null, null, null));

        click(R.id.main_getButton);

        // The refusing licence service makes the app fall back to demo mode, which shows its own
        // dialog before the success dialog.
        assertEquals(Arrays.asList("Brak licencji online - DEMO", activity.getString(R.string.success)), Dialogs.titles());
        // OLD1 is gone and Lampa, of unit 2, was not fetched: three items remain.
        assertEquals(3, items.size());
        // The barcode is the type followed by the number padded to seven digits: "KS" and 12 give
        // "KS0000012".
        Item chair = items.getByCode("KS0000012");
        assertEquals(Arrays.asList("KS", "12", "Krzesło", "INW-12", "dąb", "Pokój 2", false),
                Arrays.asList(chair.type, chair.number, chair.name, chair.serial, chair.characteristic, chair.location, chair.checked));
        assertEquals("Biurko", items.getByCode("KS0000003").name);
        assertEquals("Szafa", items.getByCode("MB0000007").name);
        assertEquals("1", sessions());
    }

    @Test
    public void getReportsNoConnectionAndNoLicence() throws Exception {
        // Nothing listens on port 1, so the first Get fails to connect.
        settings.edit().putString("setting_port", "1").commit();
        click(R.id.main_getButton);
        settings.edit().putString("setting_port", String.valueOf(port)).commit();
        // The second Get reaches the server but finds no licence row.
        sql("DELETE FROM toolSysLicencja");
        click(R.id.main_getButton);

        assertEquals(Arrays.asList(activity.getString(R.string.remote_database_error), "Brak licencji w bazie"), Dialogs.titles());
    }

    @Test
    public void clearEmptiesLocalDatabase() {
        // Clear must remove these and reset the count shown on the main screen.
        items.insert(new Item("KS0000012", "KS", "12", "Krzesło", null, null, null), new Item("KS0000003", "KS", "3", "Biurko", null, null, null));

        click(R.id.main_clearButton);

        assertEquals(0, items.size());
        assertEquals("Zeskanowane przedmioty: 0", ((TextView) activity.findViewById(R.id.main_size)).getText().toString());
        assertEquals(Arrays.asList(activity.getString(R.string.success_clear)), Dialogs.titles());
    }

    @Test
    public void syncFromButtonIsRefusedInDemo() throws Exception {
        items.insert(checked(new Item("KS0000012", "KS", "12", "Krzesło", "INW-12", null, null)));

        // The button checks for demo mode before any connection, so nothing reaches stwInwSpis.
        click(R.id.main_syncButton);

        assertEquals(Arrays.asList("Praca w trybie DEMO"), Dialogs.titles());
        assertEquals(Arrays.asList("0"), sql("SELECT COUNT(*) FROM stwInwSpis"));
        assertEquals("1", sessions());
    }

    /**
     * Builds MainActivity's inner SyncDatabase task by reflection, passing the activity as its
     * outer instance, to run a sync without the button's demo-mode refusal. The argument is the
     * inventory sheet ID.
     */
    @SuppressWarnings("unchecked")
    private void syncDatabase(String sheetId) throws Exception {
        Constructor<?> constructor = Class.forName(MainActivity.class.getName() + "$SyncDatabase").getDeclaredConstructor(MainActivity.class);
        constructor.setAccessible(true);
        ((AsyncTask<String, Void, Void>) constructor.newInstance(activity)).execute(sheetId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncDatabaseWritesCheckedItems() throws Exception {
        items.insert(checked(new Item("KS0000012", "KS", "12", "Krzesło", "INW-12", null, null)),
                new Item("KS0000003", "KS", "3", "Biurko", "INW-3", null, null),
                checked(new Item("MB0000007", "MB", "7", "Szafa", "INW-7", null, null)));
        // The columns the sync writes, ordered by the line number Lp.
        String rows = "SELECT ID_stwInwWykaz, Lp, Rodzaj, NrKolejny, Numer, Ilosc, Uzytkownik FROM stwInwSpis ORDER BY Lp";

        // With an empty user name the sync stops with a dialog and writes no rows.
        settings.edit().putString("setting_name", "").commit();
        syncDatabase("1");
        assertEquals(0, sql(rows).size());

        settings.edit().putString("setting_name", "Jan").commit();
        syncDatabase("1");
        // Only the two checked items are written, numbered 1 and 2; the unchecked Biurko is
        // skipped.
        assertEquals(Arrays.asList("1|1|KS|12|INW-12|1|Jan", "1|2|MB|7|INW-7|1|Jan"), sql(rows));

        settings.edit().putString("setting_name", "Ewa").commit();
        // A second sync for the same sheet replaces the rows instead of adding to them: still two
        // rows, now under Ewa.
        syncDatabase("1");
        assertEquals(Arrays.asList("1|1|KS|12|INW-12|1|Ewa", "1|2|MB|7|INW-7|1|Ewa"), sql(rows));

        String success = activity.getString(R.string.success);
        assertEquals(Arrays.asList("Nie ustawiono nazwy użytkownika", success, success), Dialogs.titles());
        assertEquals("1", sessions());
    }
}
