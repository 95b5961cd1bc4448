/*
 * Keeps records in one SQL table reached through the MariaDB JDBC driver, one row per field keyed
 * by namespace, entry and field. The constructor reads the connection settings from a config
 * section, connects and creates the table. After that every access goes through connection(),
 * which replaces the single shared connection once it is no longer valid. Reads group rows back
 * into maps, while write and delete both go through change, which swaps a record's rows in one
 * transaction. Every method that touches the connection is synchronized on the instance, so the
 * connection and its auto-commit switch are used by one thread at a time.
 */
package net.beltaza.discordlink.lib.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Storage in a MySQL or MariaDB table that several servers share: one row per field of a record.
 * The table is created when missing; every write is committed at once.
 */
final class MySqlStorage implements Storage {

    private final String url;
    private final Properties login = new Properties();
    private final String table;
    private Connection connection;

    MySqlStorage(ConfigurationSection section) {
        // A null section becomes an empty configuration, so every setting takes its default.
        ConfigurationSection s = section == null ? new YamlConfiguration() : section;
        String prefix = s.getString("table-prefix", "skdiscordlink_");
        // A table name cannot be a parameter, so the prefix may only hold letters, digits and _.
        if (!prefix.matches("\\w{0,32}")) throw new IllegalArgumentException("table-prefix '" + prefix + "' may only hold letters, digits and _");
        // The default prefix gives skdiscordlink_data. The pattern also allows an empty prefix,
        // which gives a table named data.
        table = prefix + "data";
        url = "jdbc:mariadb://" + s.getString("host", "localhost") + ":" + s.getInt("port", 3306) + "/" + s.getString("database", "minecraft");
        login.setProperty("user", s.getString("user", "minecraft"));
        login.setProperty("password", s.getString("password", ""));
        login.setProperty("connectTimeout", "5000");
        // Connecting and creating the table in the constructor means a database that cannot be
        // reached makes construction fail with IllegalStateException.
        try (Statement create = connection().createStatement()) {
            create.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (namespace VARCHAR(64) NOT NULL, entry VARCHAR(64) NOT NULL, "
                    + "field VARCHAR(64) NOT NULL, value TEXT, PRIMARY KEY (namespace, entry, field))");
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** the open connection, opened again when it was lost */
    private synchronized Connection connection() throws SQLException {
        // isValid waits up to two seconds. A connection that fails the check is closed before a
        // new one replaces it.
        if (connection == null || !connection.isValid(2)) {
            if (connection != null) connection.close();
            connection = new org.mariadb.jdbc.Driver().connect(url, login);
        }
        return connection;
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> all = new HashMap<>();
        // The table name is concatenated and kept to the prefix pattern, while namespace and key
        // are bound as parameters.
        try (PreparedStatement select = connection().prepareStatement("SELECT entry, field, value FROM " + table + " WHERE namespace = ?")) {
            select.setString(1, namespace);
            // Rows are grouped by entry, so a record with no rows does not appear in the result.
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) all.computeIfAbsent(rows.getString(1), key -> new HashMap<>()).put(rows.getString(2), rows.getString(3));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("reading " + namespace + ": " + e.getMessage(), e);
        }
        return all;
    }

    @Override
    public synchronized Map<String, String> read(String namespace, String key) {
        Map<String, String> fields = new HashMap<>();
        try (PreparedStatement select = connection().prepareStatement("SELECT field, value FROM " + table + " WHERE namespace = ? AND entry = ?")) {
            select.setString(1, namespace);
            select.setString(2, key);
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) fields.put(rows.getString(1), rows.getString(2));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("reading " + namespace + "/" + key + ": " + e.getMessage(), e);
        }
        // When no rows match, an empty map is returned, never null.
        return fields;
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        change(namespace, key, fields);
    }

    @Override
    public synchronized void delete(String namespace, String key) {
        // A delete is a change with no fields: the old rows are removed and the insert batch is
        // skipped.
        change(namespace, key, Map.of());
    }

    /** replaces a record's rows in one transaction */
    private void change(String namespace, String key, Map<String, String> fields) {
        try {
            Connection c = connection();
            // With auto-commit off, the delete and the inserts commit or roll back together, so a
            // failed insert leaves the old fields in place.
            c.setAutoCommit(false);
            try (PreparedStatement delete = c.prepareStatement("DELETE FROM " + table + " WHERE namespace = ? AND entry = ?");
                 PreparedStatement insert = c.prepareStatement("INSERT INTO " + table + " (namespace, entry, field, value) VALUES (?, ?, ?, ?)")) {
                delete.setString(1, namespace);
                delete.setString(2, key);
                delete.executeUpdate();
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    insert.setString(1, namespace);
                    insert.setString(2, key);
                    insert.setString(3, field.getKey());
                    insert.setString(4, field.getValue());
                    insert.addBatch();
                }
                if (!fields.isEmpty()) insert.executeBatch();
                c.commit();
            } catch (SQLException e) {
                // The rollback runs before the rethrow, and the outer catch wraps the error. The
                // finally block turns auto-commit back on for the reads that follow.
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("writing " + namespace + "/" + key + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void flush() {
        // every write is committed already
    }

    @Override
    public synchronized void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException ignored) {
            // closing anyway
        }
        // Clearing the field makes the next connection() call open a new connection rather than
        // closing this one again.
        connection = null;
    }
}
