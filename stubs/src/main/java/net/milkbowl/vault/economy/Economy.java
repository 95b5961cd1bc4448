// Stand-in of Vault's Economy interface: only the members SKDiscordLink calls. The console server
// stand-in registers an in-memory economy through it.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    boolean isEnabled();

    String getName();

    double getBalance(OfflinePlayer player);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
