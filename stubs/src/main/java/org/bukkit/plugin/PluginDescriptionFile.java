// Stand-in of Bukkit's PluginDescriptionFile: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {

    private final YamlConfiguration yaml = new YamlConfiguration();

    public PluginDescriptionFile(InputStream in) throws IOException, InvalidConfigurationException {
        yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (getName() == null || getMain() == null) throw new InvalidConfigurationException("plugin.yml needs name and main");
    }

    public String getName() {return yaml.getString("name");}

    public String getVersion() {return yaml.getString("version", "");}

    public String getMain() {return yaml.getString("main");}

    /** the commands section, or null */
    public ConfigurationSection getCommands() {return yaml.getConfigurationSection("commands");}

    /** the permissions section, or null */
    public ConfigurationSection getPermissions() {return yaml.getConfigurationSection("permissions");}
}
