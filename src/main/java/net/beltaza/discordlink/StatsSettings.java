package net.beltaza.discordlink;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The {@code stats} section of {@code discord.yml}: whether {@code /stats} is
 * on, whether its answer is ephemeral, the thumbnail template, the colour and
 * the lines of the card.
 */
record StatsSettings(boolean enabled, boolean ephemeral, String thumbnail, int color, List<Line> lines) {

    /** discord.yml, {@code stats.lines} entry: {@code name:}, {@code value:}, {@code inline:}. */
    record Line(String name, String value, boolean inline) {}

    /** Discord's limit of fields per embed. */
    static final int MAX_LINES = 25;
    /**
     * This matches the "#5865F2" fallback and the messages in read() and color(), so change them
     * together.
     */
    static final int DEFAULT_COLOR = 0x5865F2;

    /** Reads the settings; bad lines are skipped with a warning. */
    static StatsSettings read(ConfigurationSection config, Logger log) {
        boolean enabled = config.getBoolean("stats.enabled", true);
        boolean ephemeral = config.getBoolean("stats.ephemeral", false);
        String thumbnail = config.getString("stats.thumbnail", "");
        int color = color(config.getString("stats.color", "#5865F2"), log);

        List<Line> lines = new ArrayList<>();
        List<?> raw = config.getList("stats.lines");
        int n = 0;
        // A missing stats.lines gives a card with no fields.
        for (Object o : raw == null ? List.of() : raw) {
            ++n;
            if (!(o instanceof Map<?, ?> map)) {
                log.warning("stats.lines #" + n + " in discord.yml is '" + o + "'"
                        + " - each line needs 'name:' and 'value:' (see the example above it). Skipped.");
                continue;
            }
            Object name = map.get("name");
            Object value = map.get("value");
            // A value is required. A missing name becomes an empty string when the line is added.
            if (value == null || String.valueOf(value).isBlank()) {
                log.warning("stats.lines #" + n + " in discord.yml has no 'value:' - skipped.");
                continue;
            }
            // Inline unless set to false.
            Object in = map.get("inline");
            // Anything but "false", in any case, counts as inline, so "no" or "0" still do.
            boolean inline = in == null || !"false".equalsIgnoreCase(String.valueOf(in).trim());

            // This is checked after validation, so only valid lines count. The 26th valid line
            // warns and ends reading, and later entries are not examined.
            if (lines.size() == MAX_LINES) {
                log.warning("stats.lines in discord.yml has more than " + MAX_LINES
                        + " lines - Discord shows at most " + MAX_LINES + " fields, the rest is left out.");
                break;
            }
            lines.add(new Line(name == null ? "" : String.valueOf(name),
                    String.valueOf(value), inline));
        }
        // List.copyOf makes the lines unmodifiable, and a null thumbnail becomes "".
        return new StatsSettings(enabled, ephemeral, thumbnail == null ? "" : thumbnail.trim(),
                color, List.copyOf(lines));
    }

    /** {@code #5865F2}, {@code 5865F2}, {@code 0x5865F2} - anything else warns and uses the default. */
    static int color(String text, Logger log) {
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (t.startsWith("#")) {
            t = t.substring(1);
        } else if (t.startsWith("0x")) {
            t = t.substring(2);
        }
        // Exactly six hex digits are required, so "#fff" is rejected. "#5865F2" parses to 5793266.
        if (t.matches("[0-9a-f]{6}")) {
            return Integer.parseInt(t, 16);
        }
        // A missing or blank value uses the default silently, and only a typed value that does not
        // parse warns.
        if (!t.isEmpty()) {
            log.warning("stats.color in discord.yml is '" + text
                    + "' - that is not a colour like '#5865F2'. Using #5865F2.");
        }
        return DEFAULT_COLOR;
    }
}
