// Stand-in of Bukkit's PluginManager: only the members SKDiscordLink calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    /** an installed plugin by name, or null */
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
