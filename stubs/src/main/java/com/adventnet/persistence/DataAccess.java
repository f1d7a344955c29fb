// Stand-in for the host server's class: the H2 database, its table metadata and per-thread transactions.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.commons.io.IOUtils;
import org.h2.jdbcx.JdbcConnectionPool;

public class DataAccess {
    private static JdbcConnectionPool pool;
    private static final Map<String, TableMeta> TABLES = new HashMap<>();
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();
    private static final TransactionManager TRANSACTION_MANAGER = new ThreadTransactionManager();

    /** Columns with their Java types, the key columns, and whether a sequence draws the key. */
    static final class TableMeta {
        final Map<String, Class<?>> columnTypes = new LinkedHashMap<>();
        final List<String> keyColumns = new ArrayList<>();
        boolean generatedKey;
    }

    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /** Opens the database and runs each schema script found on the class path. */
    public static synchronized void open(String url, String... scripts) throws Exception {
        pool = JdbcConnectionPool.create(url, "sa", "");
        for (String script : scripts) {
            runScript(script);
        }
        loadMeta();
    }

    public static void runScript(String resource) throws Exception {
        try (InputStream in = DataAccess.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            String sql = IOUtils.toString(in, StandardCharsets.UTF_8);
            execute(connection -> {
                try (Statement statement = connection.createStatement()) {
                    for (String part : sql.split(";")) {
                        if (!part.trim().isEmpty()) {
                            statement.execute(part);
                        }
                    }
                }
                return null;
            });
        }
    }

    private static void loadMeta() throws Exception {
        execute(connection -> {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet tables = metaData.getTables(null, "PUBLIC", null, new String[]{"TABLE"})) {
                while (tables.next()) {
                    TABLES.put(tables.getString("TABLE_NAME"), new TableMeta());
                }
            }
            for (Map.Entry<String, TableMeta> entry : TABLES.entrySet()) {
                try (ResultSet columns = metaData.getColumns(null, "PUBLIC", entry.getKey(), null)) {
                    while (columns.next()) {
                        entry.getValue().columnTypes.put(columns.getString("COLUMN_NAME"), javaType(columns.getInt("DATA_TYPE")));
                    }
                }
                try (ResultSet keys = metaData.getPrimaryKeys(null, "PUBLIC", entry.getKey())) {
                    while (keys.next()) {
                        entry.getValue().keyColumns.add(keys.getString("COLUMN_NAME"));
                    }
                }
            }
            try (ResultSet sequences = connection.createStatement().executeQuery("SELECT SEQUENCE_NAME FROM INFORMATION_SCHEMA.SEQUENCES")) {
                while (sequences.next()) {
                    TableMeta meta = TABLES.get(sequences.getString(1).replaceFirst("_SEQ$", ""));
                    if (meta != null) {
                        meta.generatedKey = true;
                    }
                }
            }
            return null;
        });
    }

    private static Class<?> javaType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return Long.class;
            case Types.INTEGER:
                return Integer.class;
            case Types.BOOLEAN:
                return Boolean.class;
            default:
                return String.class;
        }
    }

    static TableMeta meta(String tableName) {
        TableMeta meta = TABLES.get(tableName);
        if (meta == null) {
            throw new IllegalArgumentException("Unknown table " + tableName);
        }
        return meta;
    }

    static boolean isTable(String tableName) {
        return TABLES.containsKey(tableName);
    }

    static Long nextKey(String tableName) {
        try {
            return execute(connection -> {
                try (ResultSet resultSet = connection.createStatement().executeQuery("SELECT NEXT VALUE FOR \"" + tableName + "_SEQ\"")) {
                    resultSet.next();
                    return resultSet.getLong(1);
                }
            });
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the work on this thread's transaction, or on a connection of its own. */
    public static <T> T execute(Work<T> work) throws DataAccessException {
        try {
            Connection transaction = TRANSACTION.get();
            if (transaction != null) {
                return work.run(transaction);
            }
            try (Connection connection = pool.getConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return Persistence.INSTANCE.update(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return Persistence.INSTANCE.update(dataObject);
    }

    /** Deletes the rows of the criteria's table that it matches. */
    public static void delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM \"" + criteria.getColumn().getTableAlias() + "\" WHERE " + criteria.toSQL(params);
        execute(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }

    /** One JDBC connection per thread between begin and commit or rollback. */
    private static final class ThreadTransactionManager implements TransactionManager {
        /**
         * Begin does not check whether the thread already has a transaction; it replaces it. JTA's
         * begin instead throws NotSupportedException when the calling thread already has one.
         */
        @Override
        public void begin() throws SystemException {
            try {
                Connection connection = pool.getConnection();
                connection.setAutoCommit(false);
                TRANSACTION.set(connection);
            } catch (SQLException e) {
                throw new SystemException(e.getMessage());
            }
        }

        /**
         * Commit, and rollback too, return quietly when the thread has no transaction. JTA
         * specifies IllegalStateException in that case.
         */
        @Override
        public void commit() throws SystemException {
            end(true);
        }

        @Override
        public void rollback() throws SystemException {
            end(false);
        }

        private void end(boolean commit) throws SystemException {
            Connection connection = TRANSACTION.get();
            if (connection == null) {
                return;
            }
            TRANSACTION.remove();
            try {
                if (commit) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
                connection.setAutoCommit(true);
                connection.close();
            } catch (SQLException e) {
                throw new SystemException(e.getMessage());
            }
        }

        @Override
        public int getStatus() {
            return TRANSACTION.get() != null ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
        }

        /**
         * This stub always returns null, even while a transaction is active. JTA returns the
         * Transaction object of the calling thread's transaction.
         */
        @Override
        public Transaction getTransaction() {
            return null;
        }

        /**
         * Resume, suspend and setRollbackOnly all throw UnsupportedOperationException here,
         * although JTA defines each of them. So a transaction can never be marked rollback-only in
         * this stub.
         */
        @Override
        public void resume(Transaction transaction) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setRollbackOnly() {
            throw new UnsupportedOperationException();
        }

        /**
         * The timeout is ignored here. In JTA it applies to transactions that this thread starts
         * later with begin.
         */
        @Override
        public void setTransactionTimeout(int seconds) {
        }

        @Override
        public Transaction suspend() {
            throw new UnsupportedOperationException();
        }
    }
}
