/*
 * Stand-in for the jTDS driver and the SQL Server behind it, neither of which can be had here. It
 * registers itself when loaded, as jTDS does, accepts the URLs that ConnectionHelper builds
 * (jdbc:jtds:sqlserver://address:port;databaseName=name) and hands every statement on to a real H2
 * server in MSSQLServer mode at the same address and port, database `name`, with the same login and
 * password. H2 runs the app's SQL as it is, except T-SQL's "IF EXISTS(q) UPDATE ... ELSE INSERT ...",
 * which is run here as its parts: q with the first parameters, then the UPDATE or the INSERT with theirs.
 */
package net.sourceforge.jtds.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {
    private static final String PREFIX = "jdbc:jtds:sqlserver://";
    private static final Pattern IF_EXISTS =
            Pattern.compile("\\s*IF\\s+EXISTS\\s*\\((.*?)\\)\\s*(UPDATE\\s.*?)\\s+ELSE\\s+(INSERT\\s.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String[] server = url.substring(PREFIX.length()).split(";databaseName=", 2);
        String database = server.length > 1 ? server[1] : "";
        Connection h2 = new org.h2.Driver().connect(
                "jdbc:h2:tcp://" + server[0] + "/" + database + ";MODE=MSSQLServer;IFEXISTS=TRUE", info);
        return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    Matcher parts;
                    if (method.getName().equals("prepareStatement") && args.length == 1
                            && (parts = IF_EXISTS.matcher((String) args[0])).matches()) {
                        return ifExists(h2.prepareStatement(parts.group(1)),
                                h2.prepareStatement(parts.group(2)), h2.prepareStatement(parts.group(3)));
                    }
                    return invoke(method, h2, args);
                });
    }

    /** The statement's parameters are numbered across its three parts, in order. */
    private static PreparedStatement ifExists(PreparedStatement... parts) {
        return (PreparedStatement) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{PreparedStatement.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("set") && args.length == 2 && args[0] instanceof Integer) {
                        int index = (Integer) args[0];
                        for (PreparedStatement part : parts) {
                            int count = part.getParameterMetaData().getParameterCount();
                            if (index <= count) {
                                return invoke(method, part, new Object[]{index, args[1]});
                            }
                            index -= count;
                        }
                        throw new SQLException("Parameter index out of range: " + args[0]);
                    }
                    if (method.getName().equals("execute") && args == null) {
                        boolean exists;
                        try (ResultSet found = parts[0].executeQuery()) {
                            exists = found.next();
                        }
                        (exists ? parts[1] : parts[2]).executeUpdate();
                        return false;
                    }
                    if (method.getName().equals("close")) {
                        for (PreparedStatement part : parts) part.close();
                        return null;
                    }
                    throw new SQLFeatureNotSupportedException(method.getName());
                });
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 3;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
