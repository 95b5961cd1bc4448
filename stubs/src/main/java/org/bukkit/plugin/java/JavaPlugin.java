// Stand-in of Bukkit's JavaPlugin: the base of a plugin jar's main class. The console server
// stand-in hands it its server, plugin.yml and data folder, then enables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private volatile boolean enabled;

    /** called once by the server that loaded the plugin */
    public final void initialize(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {}

    public void onDisable() {}

    /** runs onEnable or onDisable on a change, as the plugin manager does */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() {return enabled;}

    @Override public final String getName() {return description.getName();}

    @Override public final Logger getLogger() {return logger;}

    @Override public final PluginDescriptionFile getDescription() {return description;}

    @Override public final Server getServer() {return server;}

    @Override public final File getDataFolder() {return dataFolder;}

    @Override
    public final InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** one of this plugin's own plugin.yml commands, or null */
    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(getName().toLowerCase() + ":" + name.toLowerCase());
    }
}
