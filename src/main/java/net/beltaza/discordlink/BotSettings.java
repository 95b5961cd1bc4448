/*
 * Reads the Discord part of a Bukkit configuration into an immutable record, cleaning up pasted
 * tokens and IDs and skipping bad entries with a logged warning instead of failing. read is the
 * entry point: it passes raw values through token and id, builds ranks in config order, clamps the
 * reward, strips leading slashes from reward commands, and hands statistics to StatsSettings.read.
 * Unset values become empty strings, so hasToken and managedRoles test for emptiness rather than
 * null.
 */
package net.beltaza.discordlink;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

import net.beltaza.discordlink.discord.DiscordBot;

/** The Discord half of the config: token, IDs, ranks, rewards, and the
 *  statistics settings. Bad values are reported as warnings. */
record BotSettings(String token, String guildId, String activity, String linkedRole, List<RankRole> ranks,
                   boolean strict, boolean nickEnabled, String nickFormat,
                   double rewardMoney, List<String> rewardCommands, StatsSettings stats, String apiUrl) {

    /** One rank pair: who holds the permission gets the role. */
    record RankRole(String permission, String role) {}

    /**
     * An empty token means read found none, or nothing was left after stripping quotes and the
     * "Bot " prefix.
     */
    boolean hasToken() {
        return !token.isEmpty();
    }

    /**
     * A positive amount or at least one command is enough; read has already turned negative or
     * non-finite money into 0.
     */
    boolean hasReward() {
        return rewardMoney > 0 || !rewardCommands.isEmpty();
    }

    /** Every role the plugin manages: the linked role and all rank roles. */
    Set<String> managedRoles() {
        // LinkedHashSet keeps the linked role first and drops duplicates when several ranks share
        // a role or a rank reuses the linked role.
        Set<String> roles = new LinkedHashSet<>();
        if (!linkedRole.isEmpty()) roles.add(linkedRole);
        for (RankRole rank : ranks) roles.add(rank.role());
        return roles;
    }

    /** Identifies one connection setup: token, guild, activity, the
     *  slash command specs and the API address. */
    String connectionKey(List<?> commandSpecs) {
        // Fields are joined by newlines, and commandSpecs contributes its toString. Rank, reward
        // and nickname settings are not part of the key, so changing them leaves it unchanged.
        return token + "\n" + guildId + "\n" + activity + "\n" + commandSpecs + "\n" + apiUrl;
    }

    static BotSettings read(ConfigurationSection section, Logger logger) {
        // Missing keys default to empty. id takes the raw Object because YAML may load an unquoted
        // ID as a number rather than a string.
        String token = token(section.getString("bot.token", ""), logger);
        String guild = id(section.get("bot.guild-id"), "bot.guild-id", logger);
        String activity = section.getString("bot.activity", "");

        String linkedRole = id(section.get("roles.linked"), "roles.linked", logger);
        List<RankRole> ranks = new ArrayList<>();
        // position counts from 1 and increases before any skip, so the third map is always
        // reported as "#3", even if the second was skipped.
        int position = 0;
        for (Map<?, ?> rank : section.getMapList("roles.ranks")) {
            position++;
            Object permission = rank.get("permission");
            // id runs before the check below, so a bad role logs its own warning and then the skip
            // warning as well.
            String role = id(rank.get("role"), "roles.ranks #" + position + " role", logger);
            // A missing or blank permission, or an empty role (including one that id rejected),
            // skips the entry.
            if (permission == null || String.valueOf(permission).isBlank() || role.isEmpty()) {
                logger.warning("roles.ranks #" + position + " in discord.yml needs both 'permission:'"
                        + " and 'role:' - skipped.");
                continue;
            }
            ranks.add(new RankRole(String.valueOf(permission).trim(), role));
        }

        double reward = section.getDouble("reward.money", 0);
        // NaN fails every comparison with 0, so the isFinite test is what catches it, along with
        // the infinities.
        if (reward < 0 || !Double.isFinite(reward)) {
            logger.warning("reward.money in discord.yml is " + reward + " - using 0.");
            reward = 0;
        }

        List<String> commands = new ArrayList<>();
        for (String command : section.getStringList("reward.commands")) {
            if (command == null || command.isBlank()) continue;
            command = command.trim();
            // Only one leading slash is removed: "/give x" is stored as "give x", while "//x"
            // keeps one slash.
            commands.add(command.startsWith("/") ? command.substring(1) : command);
        }

        // ranks and commands are copied into unmodifiable lists. The strict check defaults to true
        // and the nickname format defaults to "%player%".
        return new BotSettings(token, guild, activity == null ? "" : activity.trim(), linkedRole,
                List.copyOf(ranks), section.getBoolean("roles.strict-permission-check", true),
                section.getBoolean("nickname.enabled", false),
                section.getString("nickname.format", "%player%"),
                reward, List.copyOf(commands), StatsSettings.read(section, logger),
                section.getString("bot.api-url", DiscordBot.API).trim());
    }

    /** Tokens survive copy/paste with quotes and "Bot " prefix; digits-only
     *  means the Application ID was pasted instead. */
    static String token(String raw, Logger logger) {
        String token = raw == null ? "" : raw.trim();
        // Matching quotes of one kind are stripped once, so 'a.b.c' becomes a.b.c.
        if (token.length() >= 2 && ((token.startsWith("'") && token.endsWith("'"))
                || (token.startsWith("\"") && token.endsWith("\"")))) {
            token = token.substring(1, token.length() - 1).trim();
        }
        // The match ignores case, so "bot " is removed too.
        if (token.regionMatches(true, 0, "Bot ", 0, 4)) {
            token = token.substring(4).trim();
        }
        if (token.isEmpty()) return "";
        // Both checks only warn; the token is still returned and used.
        if (token.matches("\\d{15,22}")) {
            logger.warning("bot.token in discord.yml is only digits - that is the Application ID, not the"
                    + " token. The token is on the Bot page of your application: Reset Token, then copy.");
        } else if (token.chars().filter(c -> c == '.').count() != 2) {
            // Real tokens are three dot-separated parts.
            logger.warning("bot.token in discord.yml does not look like a bot token (three parts with dots"
                    + " in between). The Client Secret from the OAuth2 page is NOT the token - it is on"
                    + " the Bot page: Reset Token, then copy.");
        }
        return token;
    }

    /** A Discord ID: 15 to 22 digits, quotes stripped. Anything else is
     *  warned about and treated as unset. */
    static String id(Object raw, String key, Logger logger) {
        // A missing key yields empty without a warning.
        if (raw == null) return "";
        String id = String.valueOf(raw).trim();
        if (id.length() >= 2 && ((id.startsWith("'") && id.endsWith("'"))
                || (id.startsWith("\"") && id.endsWith("\"")))) {
            id = id.substring(1, id.length() - 1).trim();
        }
        if (id.isEmpty()) return "";
        // Accepts 15 to 22 digits. Anything with other characters, such as a sign or a decimal
        // point, is rejected.
        if (!id.matches("\\d{15,22}")) {
            logger.warning(key + " in discord.yml is '" + id + "' - that is not a Discord ID (17-20 digits)."
                    + " Turn on Developer Mode (Discord settings > Advanced), then right-click > Copy ID."
                    + " Ignored.");
            // A rejected ID comes back empty, so callers see the same value as an unset key.
            return "";
        }
        return id;
    }
}
