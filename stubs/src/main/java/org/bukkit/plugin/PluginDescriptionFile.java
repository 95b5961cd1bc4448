// Stand-in of Bukkit's PluginDescriptionFile: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {

    private final YamlConfiguration yaml = new YamlConfiguration();

    /**
     * Requires only name and main and gives version an empty default, while Bukkit also refuses a
     * plugin.yml without version and throws InvalidDescriptionException instead.
     */
    public PluginDescriptionFile(InputStream in) throws IOException, InvalidConfigurationException {
        yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (getName() == null || getMain() == null) throw new InvalidConfigurationException("plugin.yml needs name and main");
    }

    public String getName() {return yaml.getString("name");}

    public String getVersion() {return yaml.getString("version", "");}

    public String getMain() {return yaml.getString("main");}

    /** the commands section, or null */
    public ConfigurationSection getCommands() {return yaml.getConfigurationSection("commands");}

    /** each permission of the permissions section with its default (true, false, op, not op) */
    public Map<String, String> getPermissions() {
        Map<String, String> defaults = new LinkedHashMap<>();
        if (yaml.get("permissions") instanceof Map<?, ?> permissions)
            permissions.forEach((name, entry) -> defaults.put(String.valueOf(name).toLowerCase(Locale.ROOT),
                    String.valueOf(entry instanceof Map<?, ?> map && map.get("default") != null ? map.get("default") : "op").toLowerCase(Locale.ROOT)));
        return defaults;
    }
}
