package net.beltaza.discordlink.discord;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One embed, laid out the way Discord's embed object is.
 *
 * <p>Limits are enforced when the payload is built, rather than when the embed is
 * created: title 256, description 4096, 25 fields of 256/1024, footer 2048, 6000 overall.
 *
 * @param color 0xRRGGBB; out-of-range bits are masked off on send
 * @param thumbnail shown in the top-right corner. An http(s) URL; anything else is left out
 */
public record Embed(String title, String description, int color, String thumbnail, List<Field> fields,
        String footer) {

    static final int TITLE = 256;
    static final int DESCRIPTION = 4096;
    static final int FIELDS = 25;
    static final int FIELD_NAME = 256;
    static final int FIELD_VALUE = 1024;
    static final int FOOTER = 2048;
    static final int TOTAL = 6000;

    private static final String BLANK = "\u200B";

    /** One row of an embed. An empty name or value is rendered as a zero-width space. */
    public record Field(String name, String value, boolean inline) {
    }

    public Embed(String title, String description, int color, String thumbnail, List<Field> fields, String footer) {
        this.title = title;
        this.description = description;
        this.color = color;
        this.thumbnail = thumbnail;
        // A null list becomes empty and the list is copied, so later changes to the caller's list
        // do not show here.
        this.fields = fields == null ? List.of() : List.copyOf(fields);
        this.footer = footer;
    }

    /** The {@code embeds[]} entry Discord expects. Enforces every limit on the way out. */
    public Map<String, Object> toJson() {
        Map<String, Object> map = new LinkedHashMap<>();

        String t = cut(title, TITLE);
        String d = cut(description, DESCRIPTION);
        String f = cut(footer, FOOTER);

        List<Map<String, Object>> fieldOut = new ArrayList<>();
        int length = 0;
        for (Field field : fields) {
            // At most 25 fields are sent, and the rest are dropped without notice.
            if (fieldOut.size() >= FIELDS) {
                break;
            }
            // A blank name or value becomes one zero-width space, which still counts one character
            // toward the total.
            String name = orBlank(cut(field.name(), FIELD_NAME));
            String value = orBlank(cut(field.value(), FIELD_VALUE));
            // Fields count against the 6000 total before the description and footer do. The first
            // field that does not fit ends the list, even when a later, shorter field would have
            // fitted.
            if (t.length() + length + name.length() + value.length() > TOTAL) {
                break;
            }
            length += name.length() + value.length();
            fieldOut.add(Json.map("name", name, "value", value, "inline", field.inline()));
        }

        // The whole embed may not pass 6000 characters, whatever each part is within
        // its own limit. The description outlives the footer when both are too long.
        int remaining = TOTAL - t.length() - length;
        if (d.length() + f.length() > remaining) {
            // The footer is shortened first, and the description only when the footer is already
            // down to nothing. Example: 100 left, description 80, footer 50 gives a footer of 20,
            // which is 19 characters and an ellipsis.
            f = cut(f, Math.max(0, remaining - d.length()));
            if (d.length() + f.length() > remaining) {
                d = cut(d, Math.max(0, remaining - f.length()));
            }
        }

        if (!t.isBlank()) {
            map.put("title", t);
        }
        if (!d.isBlank()) {
            map.put("description", d);
        }
        // Only the low 24 bits are kept, so 0xFF123456 is sent as 0x123456.
        map.put("color", color & 0xFFFFFF);
        if (isUrl(thumbnail)) {
            map.put("thumbnail", Json.map("url", thumbnail));
        }
        if (!fieldOut.isEmpty()) {
            map.put("fields", fieldOut);
        }
        if (!f.isBlank()) {
            map.put("footer", Json.map("text", f));
        }
        return map;
    }

    /** Text rendering of the embed: bold title, description, bold field names, footer. */
    public String plain() {
        StringBuilder out = new StringBuilder();
        if (title != null && !title.isBlank()) {
            out.append("**").append(title.trim()).append("**\n");
        }
        if (description != null && !description.isBlank()) {
            out.append(description.trim()).append('\n');
        }
        for (Field field : fields) {
            out.append("**").append(field.name()).append(":** ")
                    .append(field.value()).append('\n');
        }
        if (footer != null && !footer.isBlank()) {
            out.append(footer.trim());
        }
        return out.toString().trim();
    }

    /** Whether this is an http(s) URL with a host, at most 2048 characters long. */
    public static boolean isUrl(String value) {
        // The length check comes before parsing.
        if (value == null || value.isBlank() || value.length() > 2048) {
            return false;
        }
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static String orBlank(String s) {
        return s.isBlank() ? BLANK : s;
    }

    /** Cut to {@code max} characters, ending with an ellipsis when anything was lost. */
    static String cut(String value, int max) {
        if (value == null || max <= 0) {
            return "";
        }
        // Lengths are counted in UTF-16 chars of the stripped text, not of the input.
        String stripped = value.strip();
        if (stripped.length() <= max) {
            return stripped;
        }
        // The ellipsis takes one of the max characters, so max 256 keeps 255 characters plus the
        // ellipsis, and max 1 leaves the ellipsis alone.
        if (max == 1) {
            return "\u2026";
        }
        // Do not split a surrogate pair.
        int length = max - 1;
        // Dropping a lone high surrogate makes the result one character shorter than max.
        if (Character.isHighSurrogate(stripped.charAt(length - 1))) {
            length--;
        }
        return stripped.substring(0, length) + "\u2026";
    }
}
