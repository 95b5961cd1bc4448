/*
 * Sends a chat line built from legacy color-coded text, where clicking any part of it copies
 * copyValue to the clipboard and hovering shows hoverText when one is given.
 */
package net.beltaza.discordlink;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.entity.Player;

/** Legacy chat text whose click copies a value to the player's clipboard,
 *  with optional hover text. */
final class CopyText {

    /**
     * Static use only.
     */
    private CopyText() {}

    static void send(Player player, String legacyText, String copyValue, String hoverText) {
        // The conversion splits the text into several components wherever the formatting changes,
        // so the events are set on each component to cover the whole line.
        BaseComponent[] components = TextComponent.fromLegacyText(legacyText);
        for (BaseComponent component : components) {
            component.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, copyValue));
            // A null or empty hover text leaves the hover unset.
            if (hoverText != null && !hoverText.isEmpty()) {
                component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new Content[]{new Text(TextComponent.fromLegacyText(hoverText))}));
            }
        }
        // Components need the spigot() sender; plain sendMessage accepts only strings.
        player.spigot().sendMessage(components);
    }
}
