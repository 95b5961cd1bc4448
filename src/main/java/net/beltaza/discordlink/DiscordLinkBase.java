package net.beltaza.discordlink;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.discordlink.lib.SKModule;
import net.beltaza.discordlink.lib.config.ConfigFile;
import net.beltaza.discordlink.lib.economy.EconomyHook;
import net.beltaza.discordlink.lib.platform.Startup;
import net.beltaza.discordlink.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Plugin base: settings.yml, message helpers, and the economy hook.
 * Subclasses add the rest.
 */
public abstract class DiscordLinkBase extends SKModule {

    /**
     * reloadConfigFile swaps the whole object; volatile lets other threads reading messages see
     * the new one.
     */
    private volatile ConfigFile config;
    private EconomyHook economy;

    /** Called once when the plugin enables. Throwing logs the failure and
     *  disables the plugin. */
    protected abstract void start() throws Exception;

    /** Everything extra the subclass shuts down. */
    protected void stop() {}

    @Override
    public final void onEnable() {
        // The config and economy hook are set up before start(), so subclasses can use them there.
        // The failure message below also needs the config.
        config = new ConfigFile(this, "settings.yml").load(true);
        economy = new EconomyHook(this);
        economy.hook();
        try {
            start();
            Startup.melde(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            e.printStackTrace();
            // The plugin disables itself after a failed start; onDisable then runs stop() even
            // though start() did not finish.
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected EconomyHook economy() {
        return economy;
    }

    /** Re-reads settings.yml. */
    protected void reloadConfigFile() {
        config = new ConfigFile(this, "settings.yml").load(true);
    }

    /** The configured chat prefix, or empty. */
    protected String prefix() {
        String raw = config.yaml().getString("prefix", "");
        return raw == null ? "" : raw;
    }

    /** A message with placeholders ({player}, {error}, …). An absent or
     *  empty message sends nothing. */
    public void message(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = config.yaml().getString("messages." + key, "");
        // Setting a message to "" in settings.yml turns that message off.
        if (text == null || text.isEmpty()) return;
        sender.sendMessage(Text.chat(Text.apply(prefix() + text, placeholders)));
    }

    public void message(CommandSender sender, String key) {
        message(sender, key, Map.of());
    }

    /** The same lookup for call sites that need the string itself, without
     *  prefix. */
    String text(String key, Map<String, String> placeholders) {
        String raw = config.yaml().getString("messages." + key, "");
        // An absent key gives "", not an error.
        return raw == null ? "" : Text.apply(raw, placeholders);
    }

    /** Discord gets its own strings. Player and Discord names get their
     *  markdown escaped, so a name with underscores arrives as an underscore. */
    String discordText(String key, Map<String, String> placeholders) {
        String raw = config.yaml().getString("discord-messages." + key, "");
        if (raw == null) return "";

        // A copy, so the caller's map is never changed, even an immutable one from Map.of.
        Map<String, String> escaped = new HashMap<>(placeholders);
        for (String field : new String[]{"player", "discord"}) {
            String value = escaped.get(field);
            // One pass puts a backslash before each of \ * _ ~ ` | >, so "a_b" becomes "a\_b" and
            // no escape is doubled.
            if (value != null) escaped.put(field, value.replaceAll("([\\\\*_~`|>])", "\\\\$1"));
        }
        return Text.apply(raw, escaped);
    }
}
