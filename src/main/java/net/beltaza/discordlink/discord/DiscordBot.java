/*
 * Connects the plugin to Discord through REST calls and one gateway connection. start hands boot
 * to rest.run. Boot checks the token, reads the application id and the guild, logs permission
 * warnings, picks the gateway address and then connects. If Discord cannot be reached, the boot is
 * rescheduled on the timer with growing delays; a configuration error sets FAILED and stops there.
 * Gateway callbacks arrive through Events, which register the configured slash commands once and
 * move the status between READY and RECONNECTING. Incoming interactions are matched to a
 * CommandSpec and wrapped in Incoming for the handler. Boot, retryBoot, diagnose and lost all give
 * up once stop has set the stopped flag.
 */
package net.beltaza.discordlink.discord;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Production {@link DiscordApi}: HTTP worker pool + one gateway thread, JDK HttpClient. */
public final class DiscordBot implements DiscordApi {

    public static final String API = "https://discord.com/api/v10";

    /** Permission bits checked in the server. */
    private static final long ADMINISTRATOR = 8L;
    /**
     * Bit 27 is 134217728 and bit 28 is 268435456; they are tested against the permission value
     * parsed in bits.
     */
    private static final long MANAGE_NICKNAMES = 1L << 27;
    private static final long MANAGE_ROLES = 1L << 28;

    /** Retry schedule when the network or Discord itself is unreachable at startup - the admin should not have to restart the server. */
    private static final long[] BOOT_RETRY = { 15_000, 30_000, 60_000, 120_000, 300_000 };

    /**
     * Kept here but only passed on to Rest and Gateway; the class sends no requests with it
     * directly.
     */
    private final String token;
    private final String guildId;
    /** The command set to register, in configured order. */
    private final List<CommandSpec> commands;
    private final Logger log;

    /**
     * Shared by the HttpClient for its async work, so stop must shut down both the client and this
     * pool.
     */
    private final ExecutorService httpThreads;
    private final HttpClient http;
    private final Rest rest;
    /** Gateway connect, heartbeat, boot retries - one thread. */
    private final ScheduledExecutorService timer;
    private final Gateway gateway;

    /** The managed roles + the nickname switch, replaceable on reload. */
    private volatile Set<String> roleIds;
    /**
     * Both fields are read by check and inviteUrl. A reload can swap them through diagnose while a
     * boot or check is running, hence volatile.
     */
    private volatile boolean nicknames;

    private volatile Handler handler;
    /**
     * Starts as STARTING even before start is called. It is later set to READY, RECONNECTING or
     * FAILED by online, lost, retryBoot and fail.
     */
    private volatile Status status = Status.STARTING;
    private volatile String detail = "starting";

    /**
     * Filled during boot and updated on READY. Where it is still null, callers use botId in its
     * place.
     */
    private volatile String applicationId;
    private volatile String botId;
    private volatile String botName;
    private volatile String guildName;
    /**
     * Set only after the PUT of the full command list succeeds. After that, every later READY or
     * RESUMED goes straight to online without registering again.
     */
    private volatile boolean commandsRegistered;
    /**
     * Set once by stop and never cleared. Every scheduled or async step checks it, so nothing
     * reconnects after shutdown.
     */
    private volatile boolean stopped;
    /**
     * Indexes BOOT_RETRY. It is reset to 0 only when boot gets as far as connecting the gateway,
     * so repeated failures keep climbing the schedule.
     */
    private final AtomicInteger bootTries = new AtomicInteger();
    /** true once one gateway session actually came up. */
    private volatile boolean everOnline;

    /**
     * Builds the HTTP and timer threads and the Gateway but sends no request yet. Nothing talks to
     * Discord until start.
     */
    public DiscordBot(String apiBase, String token, String guildId, String activity, List<CommandSpec> commands,
            Set<String> managedRoles, boolean manageNicknames, String version, Logger log) {
        this.token = token;
        // Null becomes empty so that the isEmpty checks in boot and member can spot a missing
        // guild-id without a null check.
        this.guildId = guildId == null ? "" : guildId;
        // Immutable copies, so later changes to the caller's collections have no effect here.
        // Set.copyOf also drops duplicate role ids.
        this.commands = List.copyOf(commands);
        this.roleIds = Set.copyOf(managedRoles);
        this.nicknames = manageNicknames;
        this.log = log;
        AtomicInteger httpThreadNumber = new AtomicInteger();
        // Daemon threads do not keep the JVM alive if stop is never called. The counter only
        // numbers the thread names.
        this.httpThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SKDiscordLink-HTTP-" + httpThreadNumber.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.http = HttpClient.newBuilder().executor(httpThreads).connectTimeout(Duration.ofSeconds(15)).build();
        this.rest = new Rest(http, apiBase, token, version, log);
        // The single scheduled thread handles delayed boot retries and the delayed gateway connect
        // after the login limit. The same executor is handed to Gateway.
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SKDiscordLink-Gateway");
            t.setDaemon(true);
            return t;
        });
        // Stays null when no activity is configured, so no presence map is passed to Gateway.
        // Activity type 0 is the plain playing status.
        Map<String, Object> presence = null;
        if (activity != null && !activity.isBlank()) {
            presence = Json.map("since", null, "activities",
                    List.of(Json.map("name", activity.trim(), "type", 0)), "status", "online", "afk", false);
        }
        this.gateway = new Gateway(http, token, presence, log, new Events(), timer);
    }

    @Override
    public void start(Handler commandHandler) {
        // Stored before boot runs, so that an interaction arriving right after connect already
        // finds the handler.
        this.handler = commandHandler;
        rest.run(this::boot);
    }

    // -- startup ----------------------------------------------------

    private void boot() {
        // A retry scheduled before stop can still fire; this check ends it.
        if (stopped) {
            return;
        }
        try {
            // The first call checks the token. A 401 is a configuration error and is not retried;
            // any other failure, including status 0 for unreachable, goes through retryBoot.
            Map<String, Object> me = Json.obj(rest.callNow("GET", "/users/@me", null, null));
            botId = Json.str(me.get("id"));
            botName = Json.str(me.get("username"));
        } catch (DiscordException e) {
            if (e.unauthorized()) {
                fail("Discord rejected the bot token (401). Open the Developer Portal > your application > Bot > Reset Token,"
                        + " paste the new token into discord.yml and run /discordlink reload."
                        + " (The Client Secret and the Application ID are NOT the token.)");
            } else {
                retryBoot("Could not reach Discord: " + e);
            }
            return;
        }
        try {
            // This lookup is optional. On any error the bot's user id is used as the application
            // id for command registration and the invite link.
            applicationId = Json.str(Json.obj(rest.callNow("GET", "/applications/@me", null, null)).get("id"));
        } catch (DiscordException e) {
            applicationId = botId;
        }
        // Checked only after the token so that inviteUrl can already include the client id in the
        // message.
        if (guildId.isEmpty()) {
            fail("guild-id is empty in discord.yml. Invite the bot first: " + inviteUrl()
                    + " - then right-click your server icon > Copy Server ID"
                    + " (needs Developer Mode in Discord's Advanced settings), paste it as guild-id and run /discordlink reload.");
            return;
        }
        Map<String, Object> guild;
        try {
            guild = Json.obj(rest.callNow("GET", "/guilds/" + guildId, null, null));
        } catch (DiscordException e) {
            // 400, 403 and 404 mean a wrong id or a bot that is not in the server, so the boot
            // fails. Other statuses are treated as temporary and retried.
            if (e.status() == 403 || e.status() == 404 || e.status() == 400) {
                fail("The bot " + botName + " is not in the Discord server " + guildId
                        + " (or the id is wrong). Invite it with: " + inviteUrl() + " - then /discordlink reload.");
            } else {
                retryBoot("Could not read the Discord server: " + e);
            }
            return;
        }
        guildName = Json.str(guild.get("name"));
        // Permission problems never stop the boot - the diagnosis only tells the admin up front what to fix.
        try {
            // Needs botId from the first call, because check reads the bot's own member record.
            check(guild);
        } catch (DiscordException e) {
            log.warning("Could not check the bot's permissions in " + guildName + ": " + e);
        }
        // The gateway address Discord suggests; the default one if it cannot be read. Also honours the daily login limit.
        String gatewayUrl = "wss://gateway.discord.gg";
        long wait = 0;
        try {
            Map<String, Object> info = Json.obj(rest.callNow("GET", "/gateway/bot", null, null));
            String suggested = Json.str(info.get("url"));
            if (suggested != null && !suggested.isBlank()) {
                gatewayUrl = suggested;
            }
            Map<String, Object> session = Json.obj(info.get("session_start_limit"));
            // If remaining is missing it defaults to 1, so no wait applies. Example: remaining 0
            // with reset_after 90000 gives a wait of 90000 ms, logged as 90000 / 60000 + 1 = 2
            // min.
            if (Json.num(session.get("remaining"), 1) <= 0) {
                wait = Math.max(0, Json.num(session.get("reset_after"), 0));
                log.warning("Discord allows no more bot logins for this token right now (1000 a day)."
                        + " Connecting again in " + (wait / 60_000 + 1) + " min.");
            }
        } catch (DiscordException e) {
            log.warning("GET /gateway/bot failed (" + e + ") - using the default gateway address.");
        }
        // Reaching this point counts as a successful boot, so a later failure starts again at the
        // 15 s delay.
        bootTries.set(0);
        // A copy in an effectively final local so that the scheduled lambda can capture it.
        String connectTo = gatewayUrl;
        if (wait > 0) {
            timer.schedule(() -> gateway.connect(connectTo), wait, TimeUnit.MILLISECONDS);
        } else {
            gateway.connect(connectTo);
        }
    }

    private void retryBoot(String cause) {
        if (stopped) {
            return;
        }
        // Example: attempts 0 to 4 wait 15, 30, 60, 120 and 300 s. Attempt 5 and every later one
        // is capped at the last entry, 300 s.
        int attempt = bootTries.getAndIncrement();
        long delay = BOOT_RETRY[Math.min(attempt, BOOT_RETRY.length - 1)];
        status = Status.RECONNECTING;
        detail = cause;
        log.warning(cause + " - trying again in " + delay / 1000 + " s.");
        // The timer thread only schedules; the boot itself goes through rest.run again.
        timer.schedule(() -> rest.run(this::boot), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Nothing reschedules after this. Only a reload, which builds a new boot, leaves FAILED.
     */
    private void fail(String cause) {
        status = Status.FAILED;
        detail = cause;
        log.warning(cause);
    }

    /**
     * Requests Manage Roles, plus Manage Nicknames when nicknames are on. Example: 268435456
     * alone, or 268435456 | 134217728 = 402653184 with nicknames.
     */
    private String inviteUrl() {
        return "https://discord.com/oauth2/authorize?client_id=" + (applicationId != null ? applicationId : botId)
                + "&scope=bot%20applications.commands&permissions=" + (MANAGE_ROLES | (nicknames ? MANAGE_NICKNAMES : 0L));
    }

    @Override
    public void diagnose(Set<String> managedRoles, boolean manageNicknames) {
        // The new settings are stored even when no check runs, so a later boot uses them.
        this.roleIds = Set.copyOf(managedRoles);
        this.nicknames = manageNicknames;
        // guildName is set only after boot has read the guild. Before that there is nothing to
        // check against.
        if (stopped || guildName == null) {
            return;
        }
        // Failures are only logged and never change status; the diagnosis is advisory.
        rest.run(() -> {
            try {
                check(Json.obj(rest.callNow("GET", "/guilds/" + guildId, null, null)));
            } catch (DiscordException e) {
                log.warning("Could not check the bot's permissions: " + e);
            }
        });
    }

    /** Warns about missing permissions and roles the bot cannot give. */
    private void check(Map<String, Object> guild) {
        // Role objects indexed by id, so the bot's and the configured role ids can be resolved
        // without further calls.
        Map<String, Map<String, Object>> rolesById = new HashMap<>();
        for (Object o : Json.arr(guild.get("roles"))) {
            Map<String, Object> role = Json.obj(o);
            rolesById.put(Json.str(role.get("id")), role);
        }
        // Throws DiscordException on failure; both callers catch it and log a warning.
        Map<String, Object> me = Json.obj(rest.callNow("GET", "/guilds/" + guildId + "/members/" + botId, null, null));
        // The guild id doubles as the id of the everyone role. A role with no readable permissions
        // adds 0.
        long permissions = bits(rolesById.get(guildId)); // @everyone hands out the base rights
        // Starting at 0 means that a bot with no known roles sees every configured role as level
        // with or above it.
        long ownTop = 0;
        for (Object o : Json.arr(me.get("roles"))) {
            Map<String, Object> role = rolesById.get(Json.str(o));
            if (role == null) {
                continue;
            }
            permissions |= bits(role);
            ownTop = Math.max(ownTop, Json.num(role.get("position"), 0));
        }
        // Administrator grants every permission, so the two checks below are skipped when it is
        // set.
        boolean admin = (permissions & ADMINISTRATOR) != 0;
        if (!admin && (permissions & MANAGE_ROLES) == 0) {
            log.warning("The bot has no 'Manage Roles' permission in " + guildName
                    + " - it cannot give any role. Server Settings > Roles > the bot's role > Permissions > Manage Roles.");
        }
        if (nicknames && !admin && (permissions & MANAGE_NICKNAMES) == 0) {
            log.warning("nickname.enabled is on, but the bot has no 'Manage Nicknames' permission in " + guildName
                    + ". Server Settings > Roles > the bot's role > Permissions > Manage Nicknames.");
        }
        // Each role is checked in turn and every problem is logged, so one reload shows all of
        // them together.
        for (String roleId : roleIds) {
            Map<String, Object> role = rolesById.get(roleId);
            if (role == null) {
                log.warning("Role " + roleId + " from discord.yml does not exist in " + guildName
                        + ". Copy it again: Server Settings > Roles > right-click the role > Copy Role ID.");
                continue;
            }
            String name = Json.str(role.get("name"));
            // Only the literal Boolean true counts. A missing or non-boolean value is treated as
            // not managed.
            if (Boolean.TRUE.equals(role.get("managed"))) {
                log.warning("Role '" + name + "' belongs to an integration (a bot or the booster role) -"
                        + " Discord lets nobody give it. Pick another role in discord.yml.");
                continue;
            }
            // Equal positions also warn, because a role can only be given when it sits strictly
            // below the bot's top role.
            if (Json.num(role.get("position"), 0) >= ownTop) {
                log.warning("Role '" + name + "' is above (or level with) the bot's own highest role, so Discord will refuse"
                        + " to give it. Server Settings > Roles: drag the bot's role above '" + name + "'.");
            }
        }
    }

    /**
     * Discord sends permissions as a decimal string. A missing role, a missing field or an
     * unparseable value all give 0, which means no permissions.
     */
    private static long bits(Map<String, Object> role) {
        if (role == null) {
            return 0;
        }
        String value = Json.str(role.get("permissions"));
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // -- gateway events (gateway thread) ------------------------------

    private final class Events implements Gateway.Events {

        @Override
        public void ready(Map<String, Object> data) {
            // The READY payload's application id replaces the one from boot when it is present.
            String app = Json.str(Json.obj(data.get("application")).get("id"));
            if (app != null) {
                applicationId = app;
            }
            // Commands are registered once per DiscordBot. Later sessions only report online
            // again.
            if (commandsRegistered) {
                online();
            } else {
                registerCommands();
            }
        }

        @Override
        public void resumed() {
            // Before registration has succeeded, a resume leaves the status alone. The pending
            // registration calls online when it finishes.
            if (commandsRegistered) {
                online();
            }
        }

        @Override
        public void dispatch(String type, Map<String, Object> data) {
            if ("INTERACTION_CREATE".equals(type)) {
                interaction(data);
            }
        }

        @Override
        public void lost(String reason, int attempt) {
            if (stopped) {
                return;
            }
            // Read before the status is changed, so that the first drop after being online is
            // always logged.
            boolean wasOnline = status == Status.READY;
            // FAILED is kept so that a failure message is not hidden by reconnect noise.
            if (status != Status.FAILED) {
                status = Status.RECONNECTING;
                detail = "reconnecting: " + reason;
            }
            // Not every dropout gets its own WARNING, so an unstable network does not flood the console.
            if (wasOnline || attempt == 1 || attempt % 10 == 0) {
                // Example: while not previously online, attempts 1, 10, 20 and so on are logged,
                // and 2 to 9 are silent.
                log.warning("Discord connection lost (" + reason + ") - reconnecting"
                        + (attempt > 1 ? ", attempt " + attempt : "") + ".");
            }
        }

        @Override
        public void fatal(String reason) {
            fail(reason);
        }
    }

    /**
     * Called after every successful READY or RESUMED. It logs only on the change into READY, and
     * the message depends on whether a session came up before.
     */
    private void online() {
        boolean wasOnline = status == Status.READY;
        status = Status.READY;
        detail = "online as " + botName + " in " + guildName;
        if (!wasOnline) {
            log.info(everOnline ? "Discord connection restored." : "Discord bot online as " + botName + " in " + guildName + " - /link is ready.");
            everOnline = true;
        }
    }

    /** Registers the slash commands for the guild. */
    private void registerCommands() {
        List<Object> body = commandBody(commands);
        // The PUT replaces the whole guild command set, so commands removed from the configuration
        // disappear from Discord too.
        String app = applicationId != null ? applicationId : botId;
        // The callback may run on an HTTP thread; every field it touches is volatile.
        rest.call("PUT", "/applications/" + app + "/guilds/" + guildId + "/commands", body, null).whenComplete((ok, error) -> {
            if (error == null) {
                commandsRegistered = true;
                online();
                return;
            }
            DiscordException e = DiscordException.of(error);
            // A bare 403 with a different error code is also reported as the missing scope.
            if (e.missingAccess() || e.status() == 403) {
                fail("The slash commands could not be added to " + guildName + ": the bot was invited without the"
                        + " 'applications.commands' scope. Invite it again with: " + inviteUrl() + " - then /discordlink reload.");
            } else if (e.status() == 400) {
                fail("Discord refused the slash command names or descriptions in settings.yml (discord-commands): " + e.getMessage());
            } else {
                fail("Could not add the slash commands: " + e);
            }
        });
    }

    /** The JSON body of the complete-set PUT, in the given order. */
    public static List<Object> commandBody(List<CommandSpec> specs) {
        List<Object> body = new ArrayList<>();
        for (CommandSpec command : specs) {
            // Type 1 is a chat-input slash command.
            Map<String, Object> json = Json.map("name", command.name(), "type", 1, "description", command.description());
            List<Object> options = new ArrayList<>();
            if (command.hasOption()) {
                // Type 3 is a string option, optional and limited to 1 to 32 characters.
                options.add(Json.map("type", 3, "name", command.optionName(), "description", command.optionDescription(),
                        "required", false, "min_length", 1, "max_length", 32));
            }
            if (command.hasUserOption()) {
                // Type 6 is a user option; its value arrives as the chosen user's id.
                options.add(Json.map("type", 6, "name", command.userOptionName(), "description", command.userOptionDescription(), "required", false));
            }
            // Only send options when there are any.
            if (!options.isEmpty()) {
                json.put("options", options);
            }
            body.add(json);
        }
        return body;
    }

    /** An incoming interaction: matches it to its command, reads the options and hands it to the handler. */
    private void interaction(Map<String, Object> data) {
        // Other interaction types, and a missing type (read as 0), are dropped without any reply.
        if (Json.num(data.get("type"), 0) != 2) {
            return; // only application commands
        }
        Map<String, Object> command = Json.obj(data.get("data"));
        String name = Json.str(command.get("name"));
        CommandSpec spec = null;
        // Exact, case-sensitive match on the command name. The first configured spec with that
        // name wins.
        for (CommandSpec candidate : commands) {
            if (candidate.name().equals(name)) {
                spec = candidate;
                break;
            }
        }
        // Json.obj evidently returns an empty map for a missing member, which is what the isEmpty
        // test below relies on.
        Map<String, Object> member = Json.obj(data.get("member"));
        // In a server the user sits inside "member", otherwise at the top level.
        Map<String, Object> user = member.isEmpty() ? Json.obj(data.get("user")) : Json.obj(member.get("user"));
        String option = null;
        String userOption = null;
        // Options are read only for known commands. Option names the spec does not define are
        // ignored.
        if (spec != null) {
            for (Object o : Json.arr(command.get("options"))) {
                Map<String, Object> given = Json.obj(o);
                String optionName = Json.str(given.get("name"));
                if (spec.hasOption() && spec.optionName().equals(optionName)) {
                    option = Json.str(given.get("value"));
                } else if (spec.hasUserOption() && spec.userOptionName().equals(optionName)) {
                    userOption = Json.str(given.get("value"));
                }
            }
        }
        // The key stays null for unknown commands; those never reach the handler.
        Incoming incoming = new Incoming(Json.str(data.get("id")), Json.str(data.get("token")),
                Json.str(data.get("application_id")), spec == null ? null : spec.key(), option, userOption,
                Json.str(user.get("id")), Json.str(user.get("username")), Json.str(data.get("guild_id")));
        Handler current = this.handler;
        // A null handler, meaning start was not called yet, is treated like an unknown command.
        if (spec != null && current != null) {
            try {
                current.command(incoming);
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "A Discord /" + name + " failed", e);
                // A no-op if the handler already answered, because answer ignores calls in the
                // ANSWERED state.
                incoming.reply("Something went wrong - please try again later.");
            }
            return;
        }
        // Both unknown command names and a missing handler end here.
        incoming.reply("This command is not available any more.");
    }

    /**
     * One interaction as the plugin sees it: the callback state machine (an immediate reply or a deferral, then an edit of
     * the original response), the user and the user-chosen values from the payload. {@code null} token = nothing to reply to.
     */
    private final class Incoming implements SlashCommand {

        /**
         * NEW can move to DEFERRED or to ANSWERED, and DEFERRED can only move to ANSWERED. Nothing
         * ever returns to NEW.
         */
        private static final int NEW = 0, DEFERRED = 1, ANSWERED = 2;

        private final String id;
        private final String interactionToken;
        private final String appId;
        private final String key;
        private final String option;
        private final String userOption;
        private final String userId;
        private final String userName;
        private final String guild;
        /**
         * Guarded by this object's lock through the synchronized defer and answer.
         */
        private int state = NEW;
        /**
         * Set only by defer. answer waits on it before editing, so the edit never overtakes the
         * deferral.
         */
        private CompletableFuture<Void> deferral;

        Incoming(String id, String interactionToken, String appId, String key, String option, String userOption, String userId, String userName, String guild) {
            this.id = id;
            this.interactionToken = interactionToken;
            this.appId = appId;
            this.key = key;
            this.option = option;
            this.userOption = userOption;
            this.userId = userId;
            this.userName = userName;
            this.guild = guild;
        }

        @Override public String key() { return key; }
        @Override public String option() { return option; }
        @Override public String userOption() { return userOption; }
        @Override public String userId() { return userId; }
        @Override public String userName() { return userName; }
        @Override public String guildId() { return guild; }

        @Override
        public synchronized void defer(boolean ephemeral) {
            // A second call, or a call after an answer, does nothing.
            if (state == NEW && id != null && interactionToken != null) {
                state = DEFERRED;
                // Type 5 is a deferred response; flag 1 << 6 (64) makes it visible only to the
                // user.
                deferral = rest.interactionCallback(id, interactionToken, ephemeral
                        ? Json.map("type", 5, "data", Json.map("flags", 1 << 6)) : Json.map("type", 5));
            }
        }

        @Override
        public void reply(String text) {
            // Plain replies are always ephemeral and carry no fallback text.
            answer(Json.map("content", content(text)), true, null);
        }

        @Override
        public void replyEmbed(Embed embedReply, boolean ephemeral) {
            // The plain text is kept for the case where Discord rejects the embed.
            answer(Json.map("embeds", List.of(embedReply.toJson())), ephemeral, embedReply.plain());
        }

        private synchronized void answer(Map<String, Object> data, boolean ephemeral, String plain) {
            // Only the first answer counts. Later calls are dropped without sending anything.
            if (state == ANSWERED || id == null || interactionToken == null) {
                return;
            }
            // Replies never ping anyone.
            data.put("allowed_mentions", Json.map("parse", List.of()));
            // Without a deferral the reply goes out as a type 4 callback. The ephemeral flag only
            // applies on this path; an edit cannot change visibility.
            if (state == NEW) {
                state = ANSWERED;
                if (ephemeral) {
                    data.put("flags", 1 << 6);
                }
                rest.interactionCallback(id, interactionToken, Json.map("type", 4, "data", data));
                return;
            }
            state = ANSWERED;
            // Uses the interaction's own application id first, then the bot's, then the bot user
            // id.
            String app = appId != null ? appId : (DiscordBot.this.applicationId != null ? DiscordBot.this.applicationId : DiscordBot.this.botId);
            // The edit starts only after the deferral has completed. A failed deferral also ends
            // up in exceptionally.
            deferral.thenCompose(x -> rest.interactionEdit(app, interactionToken, data))
                    // If Discord rejects the embed with a 400, the plain-text version is sent instead.
                    .exceptionally(error -> {
                        DiscordException e = DiscordException.of(error);
                        // Only a 400 with fallback text triggers a retry. Other errors and
                        // failures of the retry itself are dropped.
                        if (plain != null && e.status() == 400) {
                            rest.interactionEdit(app, interactionToken, Json.map(
                                    "content", content(plain),
                                    "embeds", List.of(),
                                    "allowed_mentions", Json.map("parse", List.of())));
                        }
                        // Returning null turns the chain into a normally completed future, so
                        // callers never see the error.
                        return null;
                    });
        }

        private String content(String text) {
            // Blank text becomes "OK". Example: a 2500-character text is cut to its first 1997
            // characters plus "...", which gives exactly 2000.
            String safe = (text == null || text.isBlank()) ? "OK" : text;
            return safe.length() > 2000 ? safe.substring(0, 1997) + "..." : safe;
        }
    }

    // -- REST calls ---------------------------------------------------

    @Override
    public CompletableFuture<Member> member(String discordId) {
        // Fails at once with status 0, which looks like Discord being unreachable.
        if (guildId.isEmpty()) {
            return CompletableFuture.failedFuture(new DiscordException(0, 0, "no guild-id"));
        }
        // handle covers both outcomes, so a missing member becomes a normal null result instead of
        // an error.
        return rest.call("GET", "/guilds/" + guildId + "/members/" + discordId, null, null).handle((response, error) -> {
            if (error == null) {
                Map<String, Object> member = Json.obj(response);
                Map<String, Object> user = Json.obj(member.get("user"));
                // Keeps Discord's role order; duplicate ids collapse.
                Set<String> roles = new LinkedHashSet<>();
                for (Object role : Json.arr(member.get("roles"))) {
                    roles.add(Json.str(role));
                }
                return new Member(Json.str(user.get("id")), Json.str(user.get("username")), Json.str(user.get("global_name")),
                        Json.str(member.get("nick")), roles);
            }
            DiscordException e = DiscordException.of(error);
            // Any 404 counts as not in the server, whatever the error code.
            if (e.unknownMember() || e.status() == 404) {
                return null; // no longer in the server -> the caller decides what "stale" means
            }
            // Thrown inside handle, so the returned future fails with it wrapped;
            // DiscordException.of unwraps it again.
            throw e; // other errors are passed on
        });
    }

    @Override
    public CompletableFuture<Void> addRole(String discordId, String roleId, String reason) {
        // The response body is discarded so that callers only get completion or failure.
        return rest.call("PUT", "/guilds/" + guildId + "/members/" + discordId + "/roles/" + roleId, null, reason).thenAccept(v -> {});
    }

    @Override
    public CompletableFuture<Void> removeRole(String discordId, String roleId, String reason) {
        return rest.call("DELETE", "/guilds/" + guildId + "/members/" + discordId + "/roles/" + roleId, null, reason).thenAccept(v -> {});
    }

    @Override
    public CompletableFuture<Void> nickname(String discordId, String nickname, String reason) {
        // Sends the given nickname as it is, including null.
        return rest.call("PATCH", "/guilds/" + guildId + "/members/" + discordId, Json.map("nick", nickname), reason).thenAccept(v -> {});
    }

    @Override
    public List<CommandSpec> commands() {
        return commands;
    }

    @Override
    public Status status() {
        return status;
    }

    @Override
    public String detail() {
        return detail;
    }

    @Override
    public void stop() {
        if (stopped) {
            return;
        }
        // Set first so that pending retries and lost callbacks stop before the executors go away.
        stopped = true;
        // The gateway closes before the HTTP layer stops, because it presumably uses the same
        // HttpClient.
        gateway.stop();
        rest.shutdown();
        timer.shutdownNow();
        // Give the gateway a moment to close before the HTTP client below is shut down hard.
        try {
            // Short pause, so that the close started above can get out before the client is cut
            // off.
            Thread.sleep(150);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // Interrupts in-flight requests; the pool shutdown that follows stops its threads.
        http.shutdownNow();
        httpThreads.shutdownNow();
    }
}
