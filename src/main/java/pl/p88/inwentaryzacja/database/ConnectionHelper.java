/*
 * Opens a JDBC connection to a SQL Server database through the jTDS driver. The caller first
 * builds a ConnectionInfo from stored preferences and then passes it to RemoteConnection, which
 * builds the URL from those fields and connects with the stored login and password.
 */
package pl.p88.inwentaryzacja.database;

import android.os.StrictMode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import pl.p88.inwentaryzacja.prefs.PrefsHelper;

public class ConnectionHelper {

    public static Connection RemoteConnection(ConnectionInfo connectionInfo) throws ClassNotFoundException, SQLException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
        // Lifts every StrictMode check for the calling thread, so the blocking network connect
        // below is allowed even on the main thread.
        StrictMode.setThreadPolicy(policy);
        String connURL = String.format("jdbc:jtds:sqlserver://%s:%s;databaseName=%s",
                connectionInfo.address,
                connectionInfo.port,
                connectionInfo.database);
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        // The login timeout is in seconds and is a DriverManager-wide setting.
        DriverManager.setLoginTimeout(5);
        return DriverManager.getConnection(connURL, connectionInfo.login, connectionInfo.password);
    }

    public static class ConnectionInfo {
        public String address;
        public String port;
        public String login;
        public String password;
        public String database;

        public ConnectionInfo(PrefsHelper prefsHelper) {
            address = prefsHelper.get("setting_address", "");
            login = prefsHelper.get("setting_login", "");
            password = prefsHelper.get("setting_password", "");
            database = prefsHelper.get("setting_database", "");
            // Unset settings fall back to empty strings, except the port, which defaults to 1433.
            port = prefsHelper.get("setting_port", "1433");
        }
    }

}
