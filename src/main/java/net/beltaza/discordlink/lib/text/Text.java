package net.beltaza.discordlink.lib.text;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/** Placeholders and colour codes in the texts of the configs. */
public final class Text {

    /** {key} or %key% */
    private static final Pattern KEY = Pattern.compile("\\{([A-Za-z0-9_-]+)}|%([A-Za-z0-9_-]+)%");
    private static final Pattern CODES = Pattern.compile("[§&][0-9a-fk-orA-FK-OR]");
    private static final boolean RICH = rich();

    private Text() {}

    /** Fills {key} and %key% from the values; keys not among them stay as they are. */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) return "";
        Matcher m = KEY.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String key = m.group(1) != null ? m.group(1) : m.group(2);
            String value = values.containsKey(key) ? String.valueOf(values.get(key)) : m.group();
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** &-colour codes as chat colours. */
    public static String chat(String text) {
        if (text == null) return "";
        return Pattern.compile("&([0-9a-fk-orA-FK-OR])").matcher(text).replaceAll("§$1");
    }

    /** The text without colour codes, & or §. */
    public static String strip(String text) {
        return text == null ? "" : CODES.matcher(text).replaceAll("");
    }

    /** Whether the server has rich chat: clickable text through Spigot's chat components. */
    public static boolean reich() {
        return RICH;
    }

    private static boolean rich() {
        try {
            Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Player.class.getMethod("spigot");
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            return false;
        }
    }
}
