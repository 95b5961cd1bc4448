// Stand-in of Bukkit's OfflinePlayer: a player the server has data for, with the statistics and
// play dates SKDiscordLink reads. The console server stand-in keeps one per player that joined.
package org.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OfflinePlayer {

    private final UUID id;
    private final String name;
    private final Map<Statistic, Integer> statistics = new ConcurrentHashMap<>();
    private volatile long firstPlayed;
    private volatile long lastPlayed;

    public OfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() {return id;}

    /** null for a player the server never saw */
    public String getName() {return name;}

    public boolean isOnline() {return false;}

    public boolean hasPlayedBefore() {return firstPlayed > 0;}

    public long getFirstPlayed() {return firstPlayed;}

    public long getLastPlayed() {return lastPlayed;}

    public void setPlayed(long first, long last) {
        firstPlayed = first;
        lastPlayed = last;
    }

    /** as Bukkit: a statistic that needs a block, item or entity is refused */
    public int getStatistic(Statistic statistic) {
        if (statistic.getType() != Statistic.Type.UNTYPED)
            throw new IllegalArgumentException(statistic + " needs an argument");
        return statistics.getOrDefault(statistic, 0);
    }

    public void setStatistic(Statistic statistic, int value) {
        if (statistic.getType() != Statistic.Type.UNTYPED)
            throw new IllegalArgumentException(statistic + " needs an argument");
        statistics.put(statistic, value);
    }
}
