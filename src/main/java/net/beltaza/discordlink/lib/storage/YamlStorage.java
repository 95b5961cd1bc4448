/*
 * Keeps namespaced records of string fields in one YamlConfiguration in memory, stored at the path
 * "namespace.key" with one entry per field. The constructor loads the file if it exists. write and
 * delete change only memory and set dirty; flush writes the file only when something changed.
 * Every data method and flush is synchronized on the instance, so calls from different threads see
 * one consistent configuration.
 */
package net.beltaza.discordlink.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Storage in one YAML file, held in memory and written out on flush. */
public final class YamlStorage implements Storage {

    /**
     * The file is read once in the constructor and replaced on each flush; its path plus ".tmp" is
     * the scratch file.
     */
    private final File file;
    private final YamlConfiguration yaml = new YamlConfiguration();
    /**
     * Set by write and delete, and cleared only after the move succeeds, so a failed flush stays
     * pending and the next flush tries again.
     */
    private boolean dirty;

    public YamlStorage(File file) {
        this.file = file;
        // A missing file, or a directory, leaves the configuration empty; the file first appears
        // with the first flush after a write.
        if (!file.isFile()) return;
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // Unreadable data is never overwritten silently.
            throw new IllegalStateException(file + " cannot be read: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> all = new HashMap<>();
        // A namespace with no section gives an empty map, not null; each record goes through read,
        // whose lock this thread already holds.
        ConfigurationSection section = yaml.getConfigurationSection(namespace);
        if (section != null)
            for (String key : section.getKeys(false)) all.put(key, read(namespace, key));
        return all;
    }

    @Override
    public synchronized Map<String, String> read(String namespace, String key) {
        Map<String, String> fields = new HashMap<>();
        // For example, namespace "links" with key "abc" reads the section "links.abc"; an unknown
        // key gives an empty map.
        ConfigurationSection record = yaml.getConfigurationSection(namespace + "." + key);
        if (record != null)
            for (String field : record.getKeys(false)) fields.put(field, record.getString(field, ""));
        return fields;
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        // Copied, so later changes to the caller's map do not reach the stored data; the whole
        // record is replaced, so fields left out of the map are dropped.
        yaml.set(namespace + "." + key, new HashMap<>(fields));
        dirty = true;
    }

    @Override
    public synchronized void delete(String namespace, String key) {
        // Setting null removes the record; deleting a key that is not there still marks the data
        // dirty and costs one write.
        yaml.set(namespace + "." + key, null);
        dirty = true;
    }

    @Override
    public synchronized void flush() {
        if (!dirty) return;
        try {
            // Written beside the file first, so a crash never leaves half a file.
            File temp = new File(file.getPath() + ".tmp");
            yaml.save(temp);
            // If the file system cannot move atomically, Files.move throws an IOException, which
            // is rethrown below with dirty still set.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            dirty = false;
        } catch (IOException e) {
            throw new UncheckedIOException("could not write " + file, e);
        }
    }

    @Override
    public void close() {
        flush();
    }
}
