/*
 * Stand-in of the host platform's database access: one H2 database for every route. Its URL comes
 * from the system property kd.db.url (default: an in-memory database kept for the JVM's life). On
 * first use of a URL, host-schema.sql and then schema.sql are run from the classpath. Work runs on
 * the connection of the thread's open TX, else on a connection of its own that commits at once.
 */
package kd.bos.db;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public final class DB {

    /** A piece of JDBC work. */
    public interface Work<T> {
        T apply(Connection connection) throws SQLException;
    }

    private static String initializedUrl;

    private DB() {
    }

    /** Opens a new connection to the database that kd.db.url names, creating its tables on first use. */
    public static synchronized Connection open() throws SQLException {
        String url = System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
        Connection connection = DriverManager.getConnection(url, "sa", "");
        if (!url.equals(initializedUrl)) {
            for (String script : new String[]{"/host-schema.sql", "/schema.sql"}) {
                try (Reader reader = new InputStreamReader(DB.class.getResourceAsStream(script), StandardCharsets.UTF_8)) {
                    RunScript.execute(connection, reader);
                } catch (java.io.IOException e) {
                    throw new SQLException(script, e);
                }
            }
            initializedUrl = url;
        }
        return connection;
    }

    /** Runs the work in the thread's transaction, or on its own connection when none is open. */
    public static <T> T execute(Work<T> work) {
        try {
            TXHandle handle = TX.current();
            if (handle != null) {
                return work.apply(handle.getConnection());
            }
            try (Connection connection = open()) {
                return work.apply(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return new DataSet(readRows(resultSet));
                }
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    /** Reads every row, keyed by the lower-case column label. */
    private static List<Row> readRows(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        List<Row> rows = new ArrayList<>();
        while (resultSet.next()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                values.put(meta.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
            }
            rows.add(new Row(values));
        }
        return rows;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
    }
}
