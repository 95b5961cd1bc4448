/*
 * Registers a PlaceholderAPI expansion under "skdiscordlink" that passes every placeholder request
 * to the plugin's placeholder method and reports the plugin's own version.
 */
package net.beltaza.discordlink;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * %skdiscordlink_...% placeholders, answered by the plugin.
 */
final class DiscordLinkPlaceholders extends PlaceholderExpansion {

    private final DiscordLinkPlugin plugin;

    /**
     * Only register creates instances.
     */
    private DiscordLinkPlaceholders(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean register(DiscordLinkPlugin plugin) {
        // Returns PlaceholderAPI's result, false when registration is refused.
        return new DiscordLinkPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skdiscordlink";
    }

    @Override
    public String getAuthor() {
        return "Northwind Labs";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Stay registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String identifier) {
        // identifier is the text after "skdiscordlink_"; the plugin alone decides the answer.
        return plugin.placeholder(player, identifier);
    }
}
