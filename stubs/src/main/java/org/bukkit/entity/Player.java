// Stand-in of Bukkit's Player: an online player with permissions (set ones and plugin.yml
// defaults), a display name, chat, sounds and Spigot's rich chat. The console server stand-in
// subclasses it to print what the player is sent.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public abstract class Player extends OfflinePlayer implements CommandSender {

    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean online = true;
    private volatile boolean op;
    private volatile String displayName;

    protected Player(UUID id, String name) {
        super(id, name);
    }

    /** what a permission that is not set on the player gives, from plugin.yml */
    protected abstract boolean permissionDefault(String permission, boolean op);

    public abstract Spigot spigot();

    public abstract void playSound(Location location, String sound, float volume, float pitch);

    @Override
    public boolean isOnline() {return online;}

    public void setOnline(boolean online) {this.online = online;}

    public void setOp(boolean op) {this.op = op;}

    public boolean isPermissionSet(String permission) {
        return permissions.containsKey(permission.toLowerCase());
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission.toLowerCase());
        return set != null ? set : permissionDefault(permission.toLowerCase(), op);
    }

    /** null takes the permission away again */
    public void setPermission(String permission, Boolean value) {
        if (value == null) permissions.remove(permission.toLowerCase());
        else permissions.put(permission.toLowerCase(), value);
    }

    public String getDisplayName() {return displayName == null ? getName() : displayName;}

    public void setDisplayName(String name) {displayName = name;}

    public Location getLocation() {return new Location();}

    /** Spigot's rich chat */
    public abstract static class Spigot {

        public abstract void sendMessage(BaseComponent... components);
    }
}
