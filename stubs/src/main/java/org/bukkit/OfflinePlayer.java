// Stand-in of Bukkit's OfflinePlayer interface: a player the server has data for, with the statistics
// and play dates SKDiscordLink reads. The console server stand-in keeps one per player that joined.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** null for a player the server never saw */
    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();

    long getFirstPlayed();

    long getLastPlayed();

    /** as Bukkit: a statistic that needs a block, item or entity is refused */
    int getStatistic(Statistic statistic) throws IllegalArgumentException;
}
