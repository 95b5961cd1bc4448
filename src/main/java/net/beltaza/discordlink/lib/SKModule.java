package net.beltaza.discordlink.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin base of the SK modules: what every module needs from Bukkit beyond JavaPlugin. */
public abstract class SKModule extends JavaPlugin {

    /** Turns this plugin off, as after a failed start. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Whether a command belongs to this plugin. */
    protected boolean owns(PluginCommand command) {
        return command.getPlugin() == this;
    }
}
