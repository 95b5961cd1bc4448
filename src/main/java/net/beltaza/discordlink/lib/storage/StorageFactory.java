package net.beltaza.discordlink.lib.storage;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Builds the storage the {@code storage} section asks for. */
public final class StorageFactory {

    private StorageFactory() {}

    /**
     * {@code type: yaml} (the file {@code file} in the data folder) or {@code type: mysql} (the
     * {@code mysql} settings). An unknown type, or a database that cannot be reached, is logged and
     * the YAML file is used instead.
     */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String type = section == null ? "yaml" : section.getString("type", "yaml").trim().toLowerCase(Locale.ROOT);
        String file = section == null ? "data.yml" : section.getString("file", "data.yml");
        if (type.equals("mysql")) {
            try {
                return new MySqlStorage(section.getConfigurationSection("mysql"));
            } catch (RuntimeException e) {
                plugin.getLogger().severe("storage.type is mysql, but the database cannot be used (" + e.getMessage()
                        + ") - using " + file + " instead, not shared with other servers.");
            }
        } else if (!type.equals("yaml")) {
            plugin.getLogger().warning("storage.type '" + type + "' is unknown (yaml or mysql) - using " + file + ".");
        }
        return new YamlStorage(new File(plugin.getDataFolder(), file));
    }
}
