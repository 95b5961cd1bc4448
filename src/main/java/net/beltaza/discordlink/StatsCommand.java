package net.beltaza.discordlink;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.discordlink.discord.Embed;
import net.beltaza.discordlink.discord.Json;
import net.beltaza.discordlink.discord.SlashCommand;
import net.beltaza.discordlink.lib.economy.EconomyHook;
import net.beltaza.discordlink.lib.platform.Scheduler;
import net.beltaza.discordlink.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * {@code /stats [player]} - a card about one player, built from the title,
 * description, footer and {@code stats.lines} templates in {@code discord.yml}.
 *
 * <p>The plugin fills its own {@code %placeholders%} (playtime, kills,
 * balance, the Discord name, {@code %stat_...%}); whatever is left is handed
 * to PlaceholderAPI when that plugin is present.
 */
final class StatsCommand {

    private static final Pattern MENTION = Pattern.compile("<@!?(\\d{15,22})>");
    private static final Pattern SNOWFLAKE = Pattern.compile("\\d{15,22}");
    /** A player name, optionally with a one-character prefix. */
    private static final Pattern NAME = Pattern.compile("[.*]?\\w{1,24}");
    /** A placeholder as typed - group 1 is the name between the percent signs. */
    private static final Pattern TOKEN = Pattern.compile("%([A-Za-z0-9_-]+)%");
    private static final long TIMEOUT_SECONDS = 10L;

    private final DiscordLinkPlugin plugin;
    /** Set once PlaceholderAPI threw a LinkageError - from then on only our own placeholders are filled. */
    private volatile boolean papiBroken;
    /** One complaint per problem, or the console fills up with a broken expansion. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    StatsCommand(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    void handle(SlashCommand command) {
        StatsSettings settings = plugin.bot().stats();
        if (!settings.enabled()) {
            command.reply(plugin.discordText("error", plugin.base()));
            return;
        }
        String input = command.option() == null ? "" : command.option().strip();
        // A mention or a raw Discord id in the text counts as the user option.
        String mention = command.userOption();
        Matcher m = MENTION.matcher(input);
        // The whole input must be the mention. "<@id> more" is not one and goes on to be checked
        // as a name.
        if (m.matches()) {
            mention = m.group(1);
            input = "";
        } else if (SNOWFLAKE.matcher(input).matches()) {
            mention = input;
            input = "";
        }

        // A name in the text is looked up by name.
        if (!input.isEmpty()) {
            byName(command, settings, input);
            return;
        }

        // The user option, otherwise the caller.
        String who = mention == null || mention.isBlank() ? command.userId() : mention;
        Link link = plugin.store().byDiscord(who);
        if (link == null) {
            Map<String, String> vars = plugin.base();
            vars.put("member", "<@" + who + ">");
            // The message differs when the callers ask about themselves.
            command.reply(plugin.discordText(who.equals(command.userId())
                    ? "stats-not-linked" : "stats-user-not-linked", vars));
            return;
        }
        start(command, settings, link.player(), link.name());
    }

    /**
     * Looks a player up by name: first among the linked players, then in the
     * server's {@code usercache.json}.
     */
    private void byName(SlashCommand command, StatsSettings settings, String name) {
        // Anything not shaped like a name is answered as unknown without touching the store or the
        // disk.
        if (!NAME.matcher(name).matches()) {
            unknown(command, name);
            return;
        }
        // Linked names take precedence over the usercache, and the first case-insensitive match is
        // used.
        for (Link link : plugin.store().all()) {
            if (link.name().equalsIgnoreCase(name)) {
                start(command, settings, link.player(), link.name());
                return;
            }
        }
        // Reading the usercache touches the disk - done off the caller's thread.
        try {
            // Everything in this task, including the reply, runs off the caller's thread.
            Scheduler.async(plugin, () -> {
                try {
                    Known found = fromUserCache(name);
                    if (found == null) {
                        unknown(command, name);
                    } else {
                        start(command, settings, found.id(), found.name());
                    }
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "Discord /stats failed", e);
                    command.reply(plugin.discordText("error", plugin.base()));
                }
            });
        } catch (RuntimeException e) {
            // The task could not be scheduled, and the user still gets an answer.
            command.reply(plugin.discordText("error", plugin.base()));
        }
    }

    /** A name and UUID found in the usercache. */
    record Known(UUID id, String name) {}

    /**
     * Finds a name (ignoring case) in the server's {@code usercache.json},
     * read directly instead of through {@code getOfflinePlayer(String)}.
     * Returns {@code null} when the name is not there or the file cannot be read.
     */
    private Known fromUserCache(String name) {
        // The server's world folder is tried first, then the working directory.
        File file = new File(Bukkit.getWorldContainer(), "usercache.json");
        if (!file.isFile()) {
            file = new File("usercache.json");
        }
        if (!file.isFile()) {
            return null;
        }
        try {
            // The first matching entry wins. UUID.fromString throws IllegalArgumentException on a
            // malformed id, which is caught below like a malformed file.
            for (Object e : Json.arr(Json.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8)))) {
                Map<String, Object> entry = Json.obj(e);
                String found = Json.str(entry.get("name"));
                String uuid = Json.str(entry.get("uuid"));
                if (found != null && uuid != null && found.equalsIgnoreCase(name)) {
                    return new Known(UUID.fromString(uuid), found);
                }
            }
            return null;
        } catch (IOException | IllegalArgumentException e) {
            // Unreadable or malformed file - say so once in the console.
            warnOnce("usercache",
                    "/stats could not read " + file.getPath() + " (" + e
                            + ") - only linked players can be looked up by name.");
            return null;
        }
    }

    private void unknown(SlashCommand command, String name) {
        Map<String, String> vars = plugin.base();
        vars.put("player", name);
        command.reply(plugin.discordText("stats-unknown-player", vars));
    }

    /**
     * Defers the reply, then builds the card on the server and answers with
     * it, with "unknown player" or with an error - at the latest after
     * {@code TIMEOUT_SECONDS}.
     */
    private void start(SlashCommand command, StatsSettings settings, UUID id, String name) {
        // The reply is deferred before any work, so the card may take up to TIMEOUT_SECONDS; all
        // later answers go to this deferred reply.
        command.defer(settings.ephemeral());
        // The single place that answers: a card, or the reason why not.
        CompletableFuture<Embed> card = new CompletableFuture<>();
        // orTimeout completes this same future, so whichever comes first (the card, a failure or
        // the timeout) is the only answer, and a later complete() is ignored. Because whenComplete
        // hangs on that future itself, failures arrive unwrapped and the instanceof checks see
        // NotFound directly.
        card.orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS).whenComplete((embed, failure) -> {
            if (failure == null) {
                command.replyEmbed(embed, settings.ephemeral());
            } else if (failure instanceof NotFound) {
                unknown(command, name);
            } else if (failure instanceof TimeoutException) {
                plugin.getLogger().warning("Discord /stats for " + name
                        + ": the server did not answer within " + TIMEOUT_SECONDS + " s.");
                command.reply(plugin.discordText("error", plugin.base()));
            } else {
                plugin.getLogger().log(Level.WARNING, "Discord /stats for " + name + " failed", failure);
                command.reply(plugin.discordText("error", plugin.base()));
            }
        });

        try {
            Scheduler.global(plugin, () -> {
                try {
                    Player online = plugin.online.byId(id);
                    if (online != null && online.isOnline()) {
                        // Online players are read on their own entity thread.
                        Scheduler.atEntity(plugin, online, () ->
                                build(card, settings, online, true, name));
                        return;
                    }
                    // getOfflinePlayer(UUID) returns an object even for a UUID the server never
                    // saw, and hasPlayedBefore tells the two cases apart.
                    OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
                    if (!offline.hasPlayedBefore()) {
                        // The server has no data for this player.
                        card.completeExceptionally(new NotFound());
                        return;
                    }
                    build(card, settings, offline, false, name);
                } catch (RuntimeException | LinkageError e) {
                    card.completeExceptionally(e);
                }
            });
        } catch (RuntimeException e) {
            // The scheduler refused the task, but the future still completes, so exactly one
            // answer goes out.
            card.completeExceptionally(e);
        }
    }

    /**
     * Builds the card and completes the future - with the card, or with the
     * exception or linkage error that stopped it.
     */
    private void build(CompletableFuture<Embed> future, StatsSettings settings,
                       OfflinePlayer player, boolean online, String name) {
        try {
            // After a timeout this complete() has no effect.
            future.complete(card(settings, player, online, name));
        } catch (RuntimeException | LinkageError e) {
            future.completeExceptionally(e);
        }
    }

    /** The player is not known to the server - answered as an unknown player. */
    private static final class NotFound extends RuntimeException {
        NotFound() {
            // No message, no suppression and no stack trace. It is only a signal to the handler in
            // start(), so creating it costs almost nothing.
            super(null, null, false, false);
        }
    }

    /** The card: title, description, footer and fields from the configured templates. */
    Embed card(StatsSettings settings, OfflinePlayer player, boolean online, String requested) {
        Values values = new Values(player, online, requested);
        YamlConfiguration yaml = plugin.config().yaml();

        // The footer is not markdown-escaped; everything else is.
        String title = values.text(yaml.getString("discord-messages.stats-title", "%player%"), true);
        String description = values.text(yaml.getString("discord-messages.stats-description", "%state%"), true);
        String footer = values.text(yaml.getString("discord-messages.stats-footer", ""), false);

        List<Embed.Field> fields = new ArrayList<>();
        for (StatsSettings.Line line : settings.lines()) {
            String value = values.text(line.value(), true);
            fields.add(new Embed.Field(values.text(line.name(), true),
                    value.isBlank() ? "-" : value, line.inline()));
        }
        return new Embed(title, description, settings.color(),
                values.url(settings.thumbnail()), fields, footer);
    }

    /**
     * Lets PlaceholderAPI fill the text when it is installed and enabled;
     * on any failure the text comes back unchanged.
     */
    private String papi(OfflinePlayer player, String text) {
        // Without a '%' there is nothing for PlaceholderAPI to fill, and the plugin lookup is
        // skipped.
        if (text.indexOf('%') < 0 || papiBroken) {
            return text;
        }
        Plugin papi = plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI");
        if (papi == null || !papi.isEnabled()) {
            return text;
        }
        try {
            String out = StatsPapi.apply(player, text);
            // A null result from PlaceholderAPI keeps the text as it was.
            return out == null ? text : out;
        } catch (LinkageError e) {
            // An incompatible version - say it once, then stop asking it.
            papiBroken = true;
            plugin.getLogger().warning("PlaceholderAPI does not fit this server (" + e
                    + ") - /stats shows only its own placeholders from now on.");
            return text;
        } catch (RuntimeException e) {
            // One broken expansion must not take the card down with it.
            warnOnce("papi " + e.getClass().getName(),
                    "PlaceholderAPI failed on a /stats line (" + e
                            + ") - that line keeps its placeholder. Often an expansion that only works for players who are online.");
            return text;
        }
    }

    /** Logs a warning only the first time for each problem key. */
    private void warnOnce(String problem, String message) {
        // Set.add returns false for a key already present. Keys name one problem each, e.g. "stat
        // jump".
        if (warned.add(problem)) {
            plugin.getLogger().warning(message);
        }
    }

    /** All the values a line can be built from - computed once per card. */
    private final class Values {

        private final OfflinePlayer who;
        private final boolean online;
        private final String name;
        private final Link link;
        private final Map<String, String> base;
        /**
         * This map is used only within the one card() call that creates it, so a plain HashMap
         * suffices.
         */
        private final Map<String, String> memo = new HashMap<>();

        Values(OfflinePlayer who, boolean online, String requested) {
            this.who = who;
            this.online = online;
            // The name Bukkit knows, otherwise the name that was asked for.
            String known = who.getName();
            this.name = known == null || known.isBlank() ? requested : known;
            // This is null when the player is not linked, and the Discord placeholders then show
            // "-".
            this.link = plugin.store().get(who.getUniqueId());
            this.base = plugin.base();
        }

        /** Our placeholders first, then PlaceholderAPI with whatever is left. */
        String text(String template, boolean escapeNames) {
            String filled = ours(template, escapeNames, true);
            // The result is stripped of formatting codes and trimmed.
            return Text.strip(papi(who, filled)).strip();
        }

        /**
         * Replaces the placeholders this plugin knows; unknown ones stay as
         * they are. Values are inserted literally via
         * {@link Matcher#quoteReplacement(String)}.
         */
        private String ours(String text, boolean escapeNames, boolean allowState) {
            // A null or empty template yields an empty string.
            if (text == null || text.isEmpty()) {
                return "";
            }
            Matcher m = TOKEN.matcher(text);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                // Keys are matched ignoring case, so %Player% and %player% give the same value.
                String key = m.group(1).toLowerCase(Locale.ROOT);
                // %state% is itself a template from the config and is filled
                // too, but without nesting another %state%.
                String value;
                if (key.equals("state")) {
                    value = allowState
                            ? ours(plugin.config().yaml().getString(online
                                    ? "discord-messages.stats-online" : "discord-messages.stats-offline", ""),
                                    escapeNames, false)
                            : "";
                } else {
                    value = value(key);
                    // Names are escaped against Discord markdown.
                    if (value != null && escapeNames && (key.equals("player") || key.equals("discord"))) {
                        value = escape(value);
                    }
                }
                // Unknown tokens go back exactly as typed, original case included, so
                // PlaceholderAPI still sees them. Quoting keeps a "$" or "\" in a value, such as a
                // balance or a name, from being read as a group reference.
                m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
            }
            m.appendTail(out);
            return out.toString();
        }

        /** {@code null} = not ours - PlaceholderAPI gets a turn, or it stays. */
        private String value(String key) {
            // This uses containsKey rather than a null check on get, because null results (keys
            // that are not ours) are cached too and are not computed again.
            if (memo.containsKey(key)) {
                return memo.get(key);
            }
            String value = compute(key);
            memo.put(key, value);
            return value;
        }

        private String compute(String key) {
            switch (key) {
                case "player": return name;
                case "uuid": return who.getUniqueId().toString();
                case "discord": return link == null ? "-" : link.discordName();
                case "discord-mention":
                    return link == null ? "-" : "<@" + link.discordId() + ">";
                case "playtime": return playtime(stat(Statistic.PLAY_ONE_MINUTE));
                case "deaths": return String.valueOf(stat(Statistic.DEATHS));
                case "player-kills": return String.valueOf(stat(Statistic.PLAYER_KILLS));
                case "mob-kills": return String.valueOf(stat(Statistic.MOB_KILLS));
                case "kdr": {
                    // Both come from the memo as String.valueOf of an int, so they always parse.
                    long kills = Long.parseLong(value("player-kills"));
                    long deaths = Long.parseLong(value("deaths"));
                    // Deaths count as at least 1: 7 kills and 0 deaths give "7.00", and 7 and 2
                    // give "3.50". Locale.ROOT keeps the decimal separator a dot.
                    return String.format(Locale.ROOT, "%.2f", (double) kills / Math.max(1, deaths));
                }
                // Discord timestamps, shown in each viewer's own time zone.
                case "first-joined": return stamp(who.getFirstPlayed(), 'D');
                case "last-seen":
                    return stamp(online ? System.currentTimeMillis() : who.getLastPlayed(), 'R');
                case "balance": {
                    EconomyHook hook = plugin.economy();
                    return hook != null && hook.available()
                            ? EconomyHook.format(hook.balance(who)) : "-";
                }
                default:
                    if (key.startsWith("stat_")) {
                        // 5 is the length of "stat_".
                        return generic(key.substring(5));
                    }
                    // The plugin's shared placeholders; null leaves it to PlaceholderAPI.
                    return base.get(key);
            }
        }

        /**
         * A statistic the server rejects counts as 0.
         */
        private int stat(Statistic stat) {
            try {
                return who.getStatistic(stat);
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }

        /**
         * {@code %stat_jump%} maps onto {@code Statistic.JUMP} (hyphens become
         * underscores). Statistics that count per block, item or mob, unknown
         * names and statistics the server cannot read are shown as {@code -}
         * with a warning once.
         */
        private String generic(String raw) {
            try {
                // "walk-one-cm" becomes WALK_ONE_CM.
                Statistic stat = Statistic.valueOf(raw.toUpperCase(Locale.ROOT).replace('-', '_'));
                // Typed statistics need a block, item or mob argument, which a placeholder cannot
                // carry.
                if (stat.getType() != Statistic.Type.UNTYPED) {
                    warnOnce("stat " + raw, "%stat_" + raw + "% in discord.yml counts per block, item or mob"
                            + " - /stats only shows statistics without one. Shown as -.");
                    return "-";
                }
                return String.valueOf(stat(stat));
            } catch (IllegalArgumentException e) {
                warnOnce("stat " + raw, "%stat_" + raw + "% in discord.yml: there is no statistic '"
                        + raw + "'. The names are Bukkit's, e.g. %stat_jump% or %stat_walk_one_cm%. Shown as -.");
                return "-";
            } catch (RuntimeException | LinkageError e) {
                warnOnce("stat " + raw, "%stat_" + raw + "% could not be read on this server (" + e + ").");
                return "-";
            }
        }

        /**
         * The thumbnail address with {@code %uuid%}, {@code %skin%} and
         * {@code %player%} filled in; {@code null} when there is none or the
         * result is not a web address.
         */
        String url(String template) {
            if (template == null || template.isBlank()) {
                return null;
            }
            UUID id = who.getUniqueId();
            // Online-mode UUIDs (version 4) identify the skin; otherwise the name is used.
            String skin = id.version() == 4 ? id.toString().replace("-", "") : name;
            // The uuid is left unencoded because its text is only hex digits and dashes.
            String url = Text.apply(template, Map.of(
                    "uuid", id.toString(),
                    "skin", encode(skin),
                    "player", encode(name)));
            // This is checked after filling, so a template whose result is no web address is
            // dropped as well.
            if (!Embed.isUrl(url)) {
                warnOnce("thumbnail", "stats.thumbnail in discord.yml is not a web address ('"
                        + template + "') - the cards go out without a picture.");
                return null;
            }
            return url;
        }
    }

    /** Play time in ticks, shown to the minute. */
    static String playtime(long ticks) {
        // There are 20 ticks a second. 90,000 ticks are 75 minutes, shown as "1h 15m"; 1,728,000
        // ticks are 1440 minutes, shown as "1d 0h 0m". Negative input shows "0m".
        long minutes = Math.max(0, ticks) / 20 / 60;
        long days = minutes / (60 * 24);
        long hours = minutes / 60 % 24;
        long rest = minutes % 60;
        StringBuilder out = new StringBuilder();
        if (days > 0) {
            out.append(days).append("d ").append(hours).append("h ").append(rest).append("m");
        } else if (hours > 0) {
            out.append(hours).append("h ").append(rest).append("m");
        } else {
            out.append(rest).append("m");
        }
        return out.toString();
    }

    /** A "-" in place of a date that does not exist - a raw 0 tells nobody anything. */
    static String stamp(long millis, char style) {
        // Discord timestamps take seconds, so 90,500 ms become "<t:90:R>". Zero or less means no
        // time was recorded.
        return millis <= 0 ? "-" : "<t:" + (millis / 1000) + ":" + style + ">";
    }

    /** Escapes Discord markdown characters. */
    private static String escape(String name) {
        // The backslash is in the set, so existing backslashes are escaped too. Each listed
        // character gets one backslash in front: "a_b" becomes "a\_b".
        return name.replaceAll("([\\\\*_~`|>])", "\\\\$1");
    }

    /** URL-encodes a value, with {@code %20} for spaces. */
    private static String encode(String value) {
        // URLEncoder encodes form-style, turning spaces into "+". A literal "+" has already become
        // "%2B", so only spaces change: "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
