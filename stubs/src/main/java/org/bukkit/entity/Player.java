// Stand-in of Bukkit's Player interface: an online player with permissions, a display name, chat,
// sounds and Spigot's rich chat. The console server stand-in implements it and prints what the
// player is sent.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {

    boolean isPermissionSet(String permission);

    String getDisplayName();

    Location getLocation();

    void playSound(Location location, String sound, float volume, float pitch);

    Spigot spigot();

    /** Spigot's rich chat; the server hands out its own subclass */
    class Spigot {

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
