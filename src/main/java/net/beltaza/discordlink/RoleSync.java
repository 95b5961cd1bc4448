package net.beltaza.discordlink;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.beltaza.discordlink.discord.DiscordApi;
import net.beltaza.discordlink.discord.DiscordException;
import net.beltaza.discordlink.lib.text.Placeholders;
import net.beltaza.discordlink.lib.text.Text;

import org.bukkit.entity.Player;

/**
 * Keeps a linked player's Discord roles and nickname in step with the server.
 *
 * <p>Roles are granted by <em>permission</em>: each configured rank role is given to players who
 * hold its permission. Only roles this plugin manages are ever added or removed.
 *
 * <p>All writes go through {@link DiscordApi}:
 * <ul>
 *   <li>Add / remove a role -&gt; {@link DiscordApi#addRole}, {@link DiscordApi#removeRole}</li>
 *   <li>Set a nickname -&gt; {@link DiscordApi#nickname}</li>
 * </ul>
 * Each kind of failure is logged once.
 */
final class RoleSync {

    private final DiscordLinkPlugin plugin;

    /** What was last written to Discord for each player, per {@link Wanted#fingerprint}. */
    private final Map<UUID, String> applied = new ConcurrentHashMap<>();

    /** Problems already logged, so a recurring problem does not fill the log. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    RoleSync(DiscordLinkPlugin plugin) {
        this.plugin = plugin;
    }

    /** The roles and nickname a player <em>should</em> have on Discord. */
    record Wanted(Set<String> roles, String nick) {

        /** Everything that determines what is written: the account and the wanted state. */
        String fingerprint(String discordId) {
            // Including the Discord id means a relink to another account never matches the old
            // fingerprint. The LinkedHashSet keeps insertion order, so the same settings and
            // permissions always give the same string.
            return discordId + "|" + String.join(",", roles) + "|" + nick;
        }
    }

    // ---- deciding -----------------------------------------------------------

    /** The roles and nickname {@code player} is owed, from the configuration and their permissions. */
    Wanted wanted(Player player, BotSettings settings) {
        Set<String> roles = new LinkedHashSet<>();
        // An empty string means no linked role is configured.
        if (!settings.linkedRole().isEmpty()) roles.add(settings.linkedRole());
        for (BotSettings.RankRole rank : settings.ranks()) {
            if (has(player, rank.permission(), settings.strict())) roles.add(rank.role());
        }
        // Stays null when nickname sync is off. apply then leaves the member's nickname untouched.
        String nick = null;
        if (settings.nickEnabled()) {
            nick = nickname(player, settings.nickFormat());
        }
        return new Wanted(roles, nick);
    }

    /**
     * Whether the player has {@code permission}. With {@code strict} the permission must also be
     * explicitly set on the player, so a permission's default alone does not count.
     */
    private static boolean has(Player player, String permission, boolean strict) {
        // isPermissionSet is false when a permission comes only from its default, so strict mode
        // ignores those.
        if (strict && !player.isPermissionSet(permission)) return false;
        return player.hasPermission(permission);
    }

    /** The configured nickname for {@code player}, or {@code null} when the format renders to nothing. */
    private static String nickname(Player player, String format) {
        String template = format == null ? "%player%" : format;
        // %player% and %displayname% are filled first. Placeholders then run on the result, and
        // Text.strip is applied before trimming.
        String raw = Text.apply(template, Map.of(
                "player", player.getName(),
                "displayname", player.getDisplayName() == null ? player.getName() : player.getDisplayName()));
        raw = Text.strip(Placeholders.apply(player, raw)).trim();
        if (raw.isEmpty()) return null;
        // Cut to 32 characters.
        return raw.length() > 32 ? raw.substring(0, 32) : raw;
    }

    // ---- applying -----------------------------------------------------------

    /**
     * Brings {@code player}'s Discord roles and nickname in line with their permissions.
     *
     * <p>Does nothing when the Discord side is not usable, when the player has no link, or when
     * nothing differs from what was last applied - unless {@code force} is set.</p>
     */
    void sync(Player player, boolean force) {
        UUID uuid = player.getUniqueId();
        Link link = plugin.store().get(uuid);
        DiscordApi api = plugin.discord();
        if (link == null || !usable(api)) return;

        BotSettings bot = plugin.bot();
        Wanted wanted = wanted(player, bot);
        String state = wanted.fingerprint(link.discordId());

        // Nothing changed since the last successful sync - no Discord call.
        if (!force && state.equals(applied.get(uuid))) return;

        // applied is recorded only after every write of a sync succeeds. Any failure, or a member
        // not found, makes the next call do the full work again.
        apply(api, link, wanted, bot.managedRoles(), state,
                "SKDiscordLink: " + link.name() + " (Minecraft)");
    }

    /**
     * Grants the "linked" Discord role to a player who is not online. Does nothing when no linked
     * role is configured.
     */
    void linkedOffline(Link link) {
        DiscordApi api = plugin.discord();
        String role = plugin.bot().linkedRole();
        if (role.isEmpty() || !usable(api)) return;
        // Sent without reading the member first, and applied is left unchanged.
        api.addRole(link.discordId(), role, "SKDiscordLink: linked to " + link.name() + " (Minecraft)")
                .whenComplete((v, err) -> {
                    if (err != null) report(err, role, link);
                });
    }

    /**
     * Writes the wanted roles and nickname to Discord.
     *
     * <p>Reads the member once, then writes only what <em>differs</em>: a role already held is not
     * added again, one not held is not removed, and a nickname that already matches is not sent.
     * When every request succeeds {@code fingerprint} is recorded as applied; when any fails it is
     * forgotten, so the next sync redoes everything.</p>
     */
    private void apply(DiscordApi api, Link link, Wanted wanted, Set<String> managed, String fingerprint, String reason) {
        final UUID uuid = link.player();
        api.member(link.discordId()).whenComplete((member, err) -> {
            if (err != null) {
                applied.remove(uuid); // unknown - force a re-attempt next time
                warnOnce("member/" + DiscordException.of(err).status(),
                        "Could not read the Discord member of " + link.name() + ": " + DiscordException.of(err));
                return;
            }
            if (member == null) {
                // Not in the Discord server.
                applied.remove(uuid);
                return;
            }

            // Set when any write of THIS sync fails, so the player is not marked applied.
            final AtomicBoolean ok = new AtomicBoolean(true);
            List<CompletableFuture<?>> writes = new ArrayList<>();

            // Roles - only the ones this plugin manages.
            for (String roleId : managed) {
                // Only ids in managed are compared. A wanted role outside that set is never added,
                // and an unmanaged role the member holds is never removed.
                boolean want = wanted.roles().contains(roleId);
                boolean has = member.roles().contains(roleId);
                if (want && !has) {
                    writes.add(api.addRole(link.discordId(), roleId, reason).exceptionally(e -> {
                        ok.set(false);
                        report(e, roleId, link);
                        return null;
                    }));
                } else if (!want && has) {
                    writes.add(api.removeRole(link.discordId(), roleId, reason).exceptionally(e -> {
                        ok.set(false);
                        report(e, roleId, link);
                        return null;
                    }));
                }
            }

            // Nickname - only when one is wanted and it actually changes.
            if (wanted.nick() != null && !wanted.nick().equals(member.nick())) {
                writes.add(api.nickname(link.discordId(), wanted.nick(), reason).exceptionally(e -> {
                    ok.set(false);
                    reportNick(e, link);
                    return null;
                }));
            }

            // Each write handles its own failure, so this runs once every write has settled.
            CompletableFuture.allOf(writes.toArray(new CompletableFuture[0])).whenComplete((done, ignored) -> {
                // With no writes queued, allOf completes at once and the fingerprint is recorded,
                // since the member already matched.
                if (ok.get()) applied.put(uuid, fingerprint);
                else applied.remove(uuid); // re-attempt next time
            });
        });
    }

    /**
     * Takes the managed roles off a linked Discord member when {@code removeRoles} is set, and
     * resets their nickname when {@code nickOnUnlink} is set and nickname sync is on. Only roles
     * the member currently holds are removed.
     *
     * <p>Always drops the applied cache for the player.</p>
     */
    void clear(Link link, boolean removeRoles, boolean nickOnUnlink) {
        // Dropped before any early return, so the next sync for this player always does the full
        // work.
        applied.remove(link.player());
        DiscordApi api = plugin.discord();
        BotSettings bot = plugin.bot();
        boolean clearNick = nickOnUnlink && bot.nickEnabled();
        // With neither action requested there is nothing to send.
        if (!usable(api) || (!removeRoles && !clearNick)) return;
        Set<String> managed = bot.managedRoles();
        final String reason = "SKDiscordLink: unlinked from " + link.name() + " (Minecraft)";
        api.member(link.discordId()).whenComplete((member, err) -> {
            // Unlike apply, a failed member read is not logged here.
            if (err != null || member == null) return; // not in the server; nothing to take off
            if (removeRoles) {
                for (String roleId : managed) {
                    if (member.roles().contains(roleId)) {
                        api.removeRole(link.discordId(), roleId, reason).whenComplete(
                                (v, ex) -> { if (ex != null) report(ex, roleId, link); });
                    }
                }
            }
            if (clearNick && member.nick() != null) {
                // Sent only when the member has a nickname. null is the value passed to reset it.
                api.nickname(link.discordId(), null, reason).whenComplete(
                        (v, ex) -> { if (ex != null) reportNick(ex, link); });
            }
        });
    }

    /** Forgets what was last applied for one player. */
    void forget(UUID player) {
        applied.remove(player);
    }

    /** Forgets what was last applied for every player. */
    void forgetAll() {
        applied.clear();
    }

    /** Whether the Discord side is neither off nor failed. */
    static boolean usable(DiscordApi api) {
        // A null api counts as OFF.
        DiscordApi.Status status = api == null ? DiscordApi.Status.OFF : api.status();
        return status != DiscordApi.Status.OFF && status != DiscordApi.Status.FAILED;
    }

    // ---- reporting ---------------------------------------------------------

    private void report(Throwable err, String roleId, Link link) {
        DiscordException reason = DiscordException.of(err);
        if (reason.missingPermissions()) {
            // One line per role, not per player.
            warnOnce("perm/" + roleId, "Discord refused to give or take role " + roleId
                    + " (for " + link.name() + "): the bot needs 'Manage Roles' and its own role must"
                    + " be ABOVE this role. Run /discordlink reload to see which role is in the way.");
        } else if (reason.unknownRole()) {
            warnOnce("role/" + roleId, "Role " + roleId + " from discord.yml does not exist in the Discord server.");
        } else if (reason.unknownMember()) {
            // They are not in the Discord server.
            applied.remove(link.player());
        } else {
            // Keyed by role and status, so each distinct status is logged once per role.
            warnOnce("other/" + roleId + "/" + reason.status(),
                    "Role " + roleId + " for " + link.name() + " failed: " + reason);
        }
    }

    private void reportNick(Throwable err, Link link) {
        DiscordException reason = DiscordException.of(err);
        if (reason.missingPermissions()) {
            // Keyed by Discord account, because this refusal depends on that member's rank, not on
            // a role.
            warnOnce("nick/" + link.discordId(), "Could not change the Discord nickname of " + link.name()
                    + ": Discord does not let a bot rename the server owner or anyone ranked above the bot.");
        } else {
            warnOnce("nick/other/" + reason.status(),
                    "Could not change the Discord nickname of " + link.name() + ": " + reason);
        }
    }

    /** Logs {@code message} only the first time {@code key} is seen. */
    private void warnOnce(String key, String message) {
        // Set.add returns false for a key already present, so only the first call logs.
        // resetWarnings empties the set.
        if (warned.add(key)) plugin.getLogger().warning(message);
    }

    /** Lets every warning be logged again. */
    void resetWarnings() {
        warned.clear();
    }
}
