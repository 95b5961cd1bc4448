// Stand-in of PlaceholderAPI's PlaceholderExpansion: one %identifier_...% family.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {return false;}

    /** the value of %identifier_params%, or null to leave it */
    public String onRequest(OfflinePlayer player, String params) {return null;}

    public boolean register() {return PlaceholderAPI.registerExpansion(this);}
}
