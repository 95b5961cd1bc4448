package net.beltaza.discordlink.lib.platform;

import org.bukkit.plugin.Plugin;

/** The line a module logs once it started. */
public final class Startup {

    private Startup() {}

    /** Reports the module, its version and the server it runs on. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " enabled on "
                + plugin.getServer().getName() + " " + plugin.getServer().getVersion()
                + " (Java " + Runtime.version().feature() + ").");
    }
}
