package net.beltaza.discordlink.lib.sound;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The {@code sounds} section: one entry per event, {@code "<sound> [volume] [pitch]"}; an empty
 * entry or {@code enabled: false} plays nothing.
 */
public final class Sounds {

    private final ConfigurationSection section;

    public Sounds(ConfigurationSection section) {
        this.section = section;
    }

    public void play(Player player, String event) {
        if (section == null || !section.getBoolean("enabled", true)) return;
        String entry = section.getString(event, "");
        if (entry == null || entry.isBlank()) return;
        String[] parts = entry.trim().split("\\s+");
        try {
            float volume = parts.length > 1 ? Float.parseFloat(parts[1]) : 1f;
            float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1f;
            player.playSound(player.getLocation(), parts[0].toLowerCase(Locale.ROOT), volume, pitch);
        } catch (RuntimeException e) {
            // A sound the server does not know, or a number that is none, plays nothing.
        }
    }
}
