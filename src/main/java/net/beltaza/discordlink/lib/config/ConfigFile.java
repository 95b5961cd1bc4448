package net.beltaza.discordlink.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** One YAML file in the plugin's data folder, written from the copy packed in the jar when missing. */
public final class ConfigFile {

    private static final Map<File, ConfigFile> SHARED = new ConcurrentHashMap<>();

    private final Plugin plugin;
    private final String name;
    private final File file;
    private volatile YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
        this.file = new File(plugin.getDataFolder(), name);
    }

    /** The one instance of a file that several parts read. */
    public static ConfigFile shared(Plugin plugin, String name) {
        return SHARED.computeIfAbsent(new File(plugin.getDataFolder(), name).getAbsoluteFile(), f -> new ConfigFile(plugin, name));
    }

    /**
     * Reads the file, writing the packed copy first when there is none. With {@code defaults}, keys
     * the file lacks are taken from the packed copy. A file that cannot be read is logged and the
     * packed copy is used.
     */
    public ConfigFile load(boolean defaults) {
        YamlConfiguration packed = packed();
        try {
            if (!file.isFile() && packed != null) {
                Files.createDirectories(file.getParentFile().toPath());
                try (InputStream in = plugin.getResource(name)) {
                    Files.copy(in, file.toPath());
                }
            }
            YamlConfiguration read = new YamlConfiguration();
            if (file.isFile()) read.load(file);
            if (defaults && packed != null)
                for (String key : packed.getKeys(true))
                    if (!packed.isConfigurationSection(key) && !read.contains(key)) read.set(key, packed.get(key));
            yaml = read;
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().log(Level.SEVERE, "plugins/" + plugin.getName() + "/" + name + " could not be read ("
                    + e.getMessage() + ") - using the defaults until it is fixed.");
            yaml = packed != null ? packed : new YamlConfiguration();
        }
        return this;
    }

    private YamlConfiguration packed() {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return null;
            YamlConfiguration packed = new YamlConfiguration();
            packed.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return packed;
        } catch (IOException | InvalidConfigurationException e) {
            return null;
        }
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The file's path inside the plugin's data folder. */
    public String realPath() {
        return name;
    }
}
