package net.beltaza.discordlink;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/**
 * The single spot where PlaceholderAPI's API is called, kept in its own
 * class so that {@link StatsCommand} loads without PlaceholderAPI installed.
 */
final class StatsPapi {

    private StatsPapi() {}

    /**
     * This is reached only after papi() found PlaceholderAPI enabled. An incompatible version
     * fails here with a LinkageError.
     */
    static String apply(OfflinePlayer player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
