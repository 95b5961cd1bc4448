// Stand-in of Bukkit's Plugin interface: only the members SKDiscordLink calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    Server getServer();

    boolean isEnabled();

    File getDataFolder();

    /** a file packed in the plugin, or null */
    InputStream getResource(String name);
}
