package net.beltaza.discordlink.lib.text;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** PlaceholderAPI's placeholders, when that plugin is installed; the text unchanged otherwise. */
public final class Placeholders {

    private Placeholders() {}

    public static String apply(Player player, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        Plugin papi = Bukkit.getServer().getPluginManager().getPlugin("PlaceholderAPI");
        if (papi == null || !papi.isEnabled()) return text;
        try {
            String out = PlaceholderAPI.setPlaceholders(player, text);
            return out == null ? text : out;
        } catch (LinkageError | RuntimeException e) {
            // A PlaceholderAPI that does not fit, or a broken expansion, leaves the text as it is.
            return text;
        }
    }
}
