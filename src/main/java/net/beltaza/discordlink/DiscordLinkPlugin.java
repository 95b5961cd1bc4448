/*
 * Links a Minecraft player to a Discord account through short one-time codes: either side can
 * issue a code, and the other side redeems it. It then keeps Discord roles, nicknames and a
 * one-time link reward in step with that link. start() reads storage, settings and discord.yml,
 * builds the bot, and registers events and commands. After that, Minecraft commands, slash
 * commands arriving through onDiscordCommand, and join events all meet in the shared LinkStore,
 * Codes and RoleSync. reload() replaces settings in volatile fields while the bot may still be
 * answering on another thread, so the slash-command handler and reward() copy bot into a local
 * once. Work that touches a player goes through Scheduler onto that player's thread.
 */
package net.beltaza.discordlink;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.beltaza.discordlink.discord.DiscordApi;
import net.beltaza.discordlink.discord.DiscordBot;
import net.beltaza.discordlink.discord.NoBot;
import net.beltaza.discordlink.discord.SlashCommand;
import net.beltaza.discordlink.lib.config.ConfigFile;
import net.beltaza.discordlink.lib.economy.EconomyHook;
import net.beltaza.discordlink.lib.platform.Scheduler;
import net.beltaza.discordlink.lib.sound.Sounds;
import net.beltaza.discordlink.lib.storage.Storage;
import net.beltaza.discordlink.lib.storage.StorageFactory;
import net.beltaza.discordlink.lib.storage.YamlStorage;
import net.beltaza.discordlink.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** account linking between Minecraft and a Discord server */
public final class DiscordLinkPlugin extends DiscordLinkBase implements CommandExecutor, TabCompleter, Listener {

    /** how online players are looked up on the Bukkit side */
    interface Online {
        Player byId(UUID id);
        /**
         * Exact name lookup, used by find, sync and tab completion; a null result means no such
         * player is online here.
         */
        Player byName(String name);
        Collection<? extends Player> all();
    }

    /**
     * Default lookup backed by the live server; all() copies the online list with List.copyOf, so
     * loops over it see a fixed snapshot while players join or leave.
     */
    static final Online BUKKIT = new Online() {
        @Override public Player byId(UUID id) {return Bukkit.getPlayer(id);}
        @Override public Player byName(String name) {return Bukkit.getPlayerExact(name);}
        @Override public Collection<? extends Player> all() {return List.copyOf(Bukkit.getOnlinePlayers());}
    };

    /**
     * Set once in start() before events and commands are registered, so every handler finds them
     * in place.
     */
    private LinkStore store;
    private RoleSync roles;
    private StatsCommand stats;
    /**
     * Holds pending codes for both sides and the failed-attempt counters; applySettings sets its
     * limits again on each reload.
     */
    private final Codes codes = new Codes();

    /**
     * Every timestamp comes from now() and every player lookup goes through online, so replacing
     * either field changes all of them at once.
     */
    volatile Clock clock = Clock.systemUTC();
    volatile Online online = BUKKIT;

    /** the running bot, its settings and the key of the settings it was built with */
    private volatile DiscordApi discord;
    /**
     * Replaced as a whole on reload; code that needs several settings to agree copies this
     * reference into a local first.
     */
    private volatile BotSettings bot;
    /**
     * reload() compares a freshly computed key against this one to decide whether the bot must be
     * rebuilt; it stays empty until start() sets it.
     */
    private volatile String botKey = "";
    private volatile Sounds sounds;
    /**
     * Both timers are cancelled and recreated by timers(); null means not scheduled.
     */
    private volatile Scheduler.Task syncTask;
    private volatile Scheduler.Task refreshTask;

    private volatile boolean unlinkRemoveRoles = true;
    private volatile boolean unlinkResetNick = true;
    private volatile boolean unlinkFromDiscord = true;
    private volatile boolean syncOnJoin = true;
    /**
     * Zero turns the periodic role sync off; applySettings clamps negative values to zero.
     */
    private volatile long syncMinutes = 10L;
    /**
     * Pattern for dates shown to players; date() falls back to the ISO local date when the pattern
     * is invalid.
     */
    private volatile String dateFormat = "yyyy-MM-dd";

    /** the /label that starts a link, as the player should write it */
    private volatile String mcLink = "link";
    /**
     * registerCommands rewrites this when another plugin owns the label, and base() hands it to
     * messages as mc-unlink.
     */
    private volatile String mcUnlink = "unlink";

    @Override
    protected void start() throws Exception {
        //the storage is read once, here
        String type = config().yaml().getString("storage.type", "yaml");
        Storage backend = StorageFactory.baue(this, config().yaml().getConfigurationSection("storage"));
        // Counts as shared only when mysql was asked for and the factory did not return a
        // YamlStorage. A mysql setting whose backend came back as YamlStorage is therefore treated
        // as local and gets no refresh timer.
        boolean shared = "mysql".equalsIgnoreCase(type == null ? "" : type.trim()) && !(backend instanceof YamlStorage);

        store = new LinkStore(this, backend, shared);
        // Links are loaded before anything that reads the store is created or registered.
        store.loadAll();

        roles = new RoleSync(this);
        stats = new StatsCommand(this);
        // applySettings must run before commandSpecs below, because whether the unlink slash
        // command is offered depends on unlinkFromDiscord set here.
        applySettings();
        bot = readBot();

        // Listeners are registered only after store and roles exist, since onJoin uses both
        // straight away.
        getServer().getPluginManager().registerEvents(this, this);
        registerCommands();

        // The placeholder expansion is hooked only when the PlaceholderAPI plugin is present; the
        // result of register decides between the info line and the warning.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (DiscordLinkPlaceholders.register(this))
                getLogger().info("PlaceholderAPI hooked: %skdiscordlink_...% is available.");
            else
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
        }

        // Only a warning: linking still starts when this other plugin is detected by name.
        if (getServer().getPluginManager().getPlugin("DiscordSRV") != null)
            getLogger().warning("DiscordSRV is installed - it has its own account linking and role sync. "
                                + "Use ONE of the two for linking: either leave SKDiscordLink's token empty, or give SKDiscordLink its "
                                + "OWN bot application (never DiscordSRV's token - two programs on one bot both answer every /link) "
                                + "and turn off DiscordSRV's GroupRoleSynchronization. DiscordSRV's chat bridge can stay.");

        // The key is built from the same specs the bot is created with, so reload() can compare a
        // fresh key against the one the running bot was built with.
        List<DiscordApi.CommandSpec> specs = commandSpecs(bot);
        botKey = bot.connectionKey(specs);

        // Without a token create() returns a NoBot, and the hint tells the admin where to add one.
        if (!bot.hasToken()) noTokenHint();
        // The bot is created and started before the timers, so the first periodic sync finds it in
        // place.
        useDiscord(create(bot, specs));
        timers();

        getLogger().info("SKDiscordLink ready - " + store.size() + " linked account(s), storage "
                         + (shared ? "mysql (shared)" : type) + (Scheduler.folia() ? ", running on Folia." : ".")
                         + (bot.hasToken()
                            ? " Connects only to discord.com, with your own bot token."
                            : ""));
    }

    @Override
    protected void stop() {
        // Timers stop first, so no periodic sync or refresh is started while the bot and the store
        // are closing.
        cancelTimers();
        DiscordApi d = discord;
        if (d != null) d.stop();
        if (store != null) store.shutdown();
    }

    //doings

    /** settings from the main config - read again on reload */
    private void applySettings() {
        // Every value has a default, so missing keys leave the plugin running with the values
        // shown here.
        var section = config().yaml();

        sounds = new Sounds(section.getConfigurationSection("sounds"));
        // Expiry and lockout are configured in seconds and passed on in milliseconds: the default
        // 300 becomes 300000 ms, five minutes.
        codes.configure(section.getInt("codes.length", 6),
                        section.getLong("codes.expire-seconds", 300L) * 1000L,
                        section.getInt("codes.max-attempts", 5),
                        section.getLong("codes.lockout-seconds", 300L) * 1000L);

        unlinkRemoveRoles = section.getBoolean("unlink.remove-roles", true);
        unlinkResetNick = section.getBoolean("unlink.reset-nickname", true);
        unlinkFromDiscord = section.getBoolean("unlink.from-discord", true);
        syncOnJoin = section.getBoolean("sync.on-join", true);
        // Negative intervals become zero, which timers() reads as no periodic sync.
        syncMinutes = Math.max(0, section.getLong("sync.interval-minutes", 10));
        dateFormat = section.getString("date-format", "yyyy-MM-dd");
    }

    /** discord.yml - the bot and the roles, read anew every time */
    private BotSettings readBot() {
        return BotSettings.read(ConfigFile.shared(this, "discord.yml").load(true).yaml(), getLogger());
    }

    private void noTokenHint() {
        getLogger().warning("No Discord bot token yet - account linking is off until you add one. The plugin itself runs normally.");
        getLogger().warning("Open plugins/" + getName() + "/discord.yml, follow the steps at the top (about 5 minutes), "
                            + "then type /discordlink reload.");
    }

    /** translates discord-commands: from the config into the slash commands we register */
    List<DiscordApi.CommandSpec> commandSpecs(BotSettings b) {
        // Each CommandSpec pairs an internal key (link, unlink, stats), which onDiscordCommand
        // switches on, with the configurable name users see in Discord.
        var section = config().yaml();
        var specs = new ArrayList<DiscordApi.CommandSpec>();

        String linkName = commandName(section, "discord-commands.link.name", "link");
        specs.add(new DiscordApi.CommandSpec("link", linkName,
                                             description(section, "discord-commands.link.description", "Link your Discord account to Minecraft"),
                                             commandName(section, "discord-commands.link.option", "code"),
                                             description(section, "discord-commands.link.option-description", "The code from /link in Minecraft - leave it out to get a code")));

        // The unlink command is offered only while unlinking from Discord is enabled; without it,
        // discordName("unlink") falls back to the plain key.
        if (unlinkFromDiscord) {
            String unlinkName = commandName(section, "discord-commands.unlink.name", "unlink");
            // Two commands must not share a name: a link named unlink moves unlink to
            // unlink-account, and any other clash moves it to unlink.
            if (unlinkName.equals(linkName)) {
                getLogger().warning("discord-commands: link and unlink have the same name - using 'unlink'.");
                unlinkName = linkName.equals("unlink") ? "unlink-account" : "unlink";
            }
            specs.add(new DiscordApi.CommandSpec("unlink", unlinkName,
                                                 description(section, "discord-commands.unlink.description", "Remove the link to your Minecraft account"),
                                                 null, null));
        }

        if (b.stats().enabled()) {
            String name = commandName(section, "discord-commands.stats.name", "stats");
            // The stats name is checked against each earlier spec in turn. On a clash it becomes
            // mcstats when the other command is called stats, otherwise stats. Example: link
            // renamed to stats, with stats left at its default, gives mcstats.
            for (DiscordApi.CommandSpec other : specs) {
                if (!other.name().equals(name)) continue;
                String fallback = other.name().equals("stats") ? "mcstats" : "stats";
                getLogger().warning("discord-commands: stats has the same name as " + other.key() + " - using '" + fallback + "'.");
                name = fallback;
            }

            String option = commandName(section, "discord-commands.stats.option", "player");
            String userOption = commandName(section, "discord-commands.stats.user-option", "user");
            // The two stats options need different names: if both read user, the member option
            // becomes member; otherwise it becomes user.
            if (userOption.equals(option)) {
                getLogger().warning("discord-commands.stats: option and user-option have the same name - using '"
                                    + (option.equals("user") ? "member" : "user") + "' for the member.");
                userOption = option.equals("user") ? "member" : "user";
            }

            specs.add(new DiscordApi.CommandSpec("stats", name,
                                                 description(section, "discord-commands.stats.description", "Show the Minecraft stats of a player"),
                                                 option,
                                                 description(section, "discord-commands.stats.option-description", "A Minecraft name - leave both out for your own stats"),
                                                 userOption,
                                                 description(section, "discord-commands.stats.user-option-description", "A Discord member - shows the Minecraft account they linked")));
        }

        return specs;
    }

    /** a name Discord accepts, or the fallback */
    private String commandName(YamlConfiguration section, String path, String fallback) {
        // The configured value is trimmed and lowercased before the check, so " Link " becomes
        // link. Anything outside 1 to 32 letters, digits, - or _ is logged and replaced by the
        // fallback.
        String configured = section.getString(path, fallback);
        String name = configured == null ? "" : configured.trim().toLowerCase(Locale.ROOT);
        if (name.matches("[-_\\p{L}\\p{N}]{1,32}")) return name;
        getLogger().warning(path + " '" + configured + "' is not a valid Discord command name "
                            + "(lowercase letters, digits, - and _, at most 32) - using '" + fallback + "'.");
        return fallback;
    }

    /**
     * Descriptions are trimmed; blank ones are replaced by the fallback, and longer ones are cut
     * to their first 100 characters.
     */
    private static String description(YamlConfiguration section, String path, String fallback) {
        String configured = section.getString(path, fallback);
        String text = configured == null ? "" : configured.trim();
        if (text.isEmpty()) return fallback;
        return text.length() > 100 ? text.substring(0, 100) : text;
    }

    private DiscordApi create(BotSettings b, List<DiscordApi.CommandSpec> specs) {
        // Without a token a NoBot with status OFF is used; it is given the specs as well, just
        // like a real bot.
        if (!b.hasToken()) return new NoBot(DiscordApi.Status.OFF, "no bot token in discord.yml", specs);

        try {
            // Building DiscordBot can fail with a LinkageError when the runtime lacks
            // java.net.http. That case yields a NoBot with status FAILED, which reload() treats as
            // a reason to rebuild.
            return new DiscordBot(b.apiUrl(), b.token(), b.guildId(), b.activity(), specs,
                                  b.managedRoles(), b.nickEnabled(), getDescription().getVersion(), getLogger());
        } catch (LinkageError error) {
            //without java.net.http the bot cannot be built
            String reason = "This Java runtime has no java.net.http module (" + error
                            + ") - use a full Java 21+ runtime.";
            getLogger().severe(reason);
            return new NoBot(DiscordApi.Status.FAILED, reason, specs);
        }
    }

    /** swaps the bot - a manual reload may replace one that is perfectly healthy */
    synchronized void useDiscord(DiscordApi fresh) {
        // Synchronized so two swaps cannot interleave. The new bot is published before the old one
        // stops, and role bookkeeping is cleared before the new bot starts taking commands.
        DiscordApi old = discord;
        discord = fresh;
        roles.forgetAll();   //a new bot starts without our earlier doings
        // Passing the running instance again does not stop it.
        if (old != null && old != fresh) old.stop();
        fresh.start(this::onDiscordCommand);
    }

    private void timers() {
        // Existing timers are cancelled first, so a reload never leaves two sync or refresh timers
        // running.
        cancelTimers();

        if (syncMinutes > 0) {
            // Minutes are turned into server ticks at 20 per second: the default 10 minutes gives
            // 10 * 60 * 20 = 12000 ticks, used as both the first delay and the period.
            long period = syncMinutes * 60L * 20L;
            syncTask = Scheduler.timer(this, this::syncOnline, period, period);
        }

        // Only shared storage is re-read, every 2400 ticks, which is two minutes at 20 ticks per
        // second.
        if (store.shared())
            refreshTask = Scheduler.timer(this, store::refreshAll, 2400L, 2400L);
    }

    private void cancelTimers() {
        // Each task is read into a local, cancelled and its field cleared; a null field is
        // skipped.
        Scheduler.Task s = syncTask;
        if (s != null) {s.cancel(); syncTask = null;}
        Scheduler.Task r = refreshTask;
        if (r != null) {r.cancel(); refreshTask = null;}
    }

    private void syncOnline() {
        // Skips the whole round while the bot cannot be used. Only players with a stored link are
        // queued, each on their own entity thread.
        if (!RoleSync.usable(discord)) return;
        for (Player player : online.all())
            if (store.get(player.getUniqueId()) != null)
                Scheduler.atEntity(this, player, () -> roles.sync(player, false));
    }

    private void registerCommands() {
        // Each label must be declared in plugin.yml; a missing one is logged and skipped without
        // stopping the others.
        for (String label : List.of("link", "unlink", "discordlink")) {
            PluginCommand command = getCommand(label);
            if (command == null) {
                getLogger().warning("Command /" + label + " is missing from plugin.yml.");
                continue;
            }
            command.setExecutor(this);
            command.setTabCompleter(this);

            //another plugin owns the label - players are pointed to /discordlink <label> instead
            PluginCommand owner = getServer().getPluginCommand(label);
            // For link and unlink the player-facing label becomes discordlink link or discordlink
            // unlink, which base() passes on as mc-link and mc-unlink. For discordlink itself only
            // the warning differs.
            if (owner != null && !owns(owner)) {
                getLogger().warning("/" + label + " belongs to " + owner.getPlugin().getName() + " on this server."
                                    + (label.equals("discordlink")
                                       ? " Use /skdiscordlink, which always reaches this plugin."
                                       : " Players use /discordlink " + label + " instead - the messages say so on their own."));
                if (label.equals("link")) mcLink = "discordlink link";
                else if (label.equals("unlink")) mcUnlink = "discordlink unlink";
            }
        }
    }

    //helper

    LinkStore store() {return store;}

    DiscordApi discord() {return discord;}

    BotSettings bot() {return bot;}

    /**
     * All times in this class are epoch milliseconds from the clock field.
     */
    long now() {return clock.millis();}

    private void sound(Player player, String event) {
        // sounds is copied to a local before the null check; a null player or null sounds plays
        // nothing.
        Sounds s = sounds;
        if (s != null && player != null) s.play(player, event);
    }

    /** values readable on their own - the Discord side builds its replies off these */
    Map<String, String> base() {
        // A fresh mutable map on each call, so callers can add their own keys without touching
        // other messages.
        Map<String, String> values = new HashMap<>();
        values.put("mc-link", mcLink);
        values.put("mc-unlink", mcUnlink);
        values.put("dc-link", discordName("link"));
        values.put("dc-unlink", discordName("unlink"));
        values.put("dc-stats", discordName("stats"));
        // Code lifetime in whole minutes, at least 1: 300000 ms gives 5, while 30000 ms gives 0
        // and is raised to 1.
        values.put("minutes", String.valueOf(Math.max(1, codes.lifetimeMillis() / 60000L)));
        return values;
    }

    private Map<String, String> vals(Link link) {
        // Starts from base() and adds the link's own fields; reward is the enum name in lowercase,
        // such as pending.
        Map<String, String> values = base();
        values.put("player", link.name());
        values.put("uuid", link.player().toString());
        values.put("discord", link.discordName());
        values.put("discord-id", link.discordId());
        values.put("since", date(link.linkedAt()));
        values.put("reward", link.reward().name().toLowerCase(Locale.ROOT));
        return values;
    }

    /** the slash command name registered for a key */
    private String discordName(String key) {
        // Searches the running bot's command specs for the key; with no bot or no match, the key
        // itself is returned.
        DiscordApi d = discord;
        if (d != null)
            for (DiscordApi.CommandSpec spec : d.commands())
                if (spec.key().equals(key)) return spec.name();
        return key;   //no bot or no such command - the built-in key
    }

    private String date(long epochMilli) {
        // Zero or negative times show as ?; dates use the system default time zone.
        if (epochMilli <= 0) return "?";
        try {
            return DateTimeFormatter.ofPattern(dateFormat, Locale.ROOT)
                                    .format(Instant.ofEpochMilli(epochMilli).atZone(ZoneId.systemDefault()));
        } catch (IllegalArgumentException e) {
            // An invalid date-format pattern makes ofPattern throw IllegalArgumentException, and
            // the ISO local date is used instead.
            return DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(epochMilli).atZone(ZoneId.systemDefault()));
        }
    }

    private static String duration(long millis) {
        // Rounds up to whole seconds, at least one: 61500 ms gives 62 seconds, shown as 1m 2s,
        // while 400 ms shows as 1s.
        long seconds = Math.max(1, (millis + 999) / 1000);
        long minutes = seconds / 60;
        return minutes > 0 ? minutes + "m " + (seconds % 60) + "s" : seconds + "s";
    }

    private boolean botUp() {
        return RoleSync.usable(discord);
    }

    /** pending only while a reward is set up and this player and Discord account were not rewarded yet */
    private Link.Reward rewardState(UUID mc, String discordId) {
        // A reward counts as pending only when one is configured and this player and Discord id
        // pair has not been paid before.
        return bot.hasReward() && !store.rewarded(mc, discordId) ? Link.Reward.PENDING : Link.Reward.NONE;
    }

    //minecraft side

    /** /link - shows a fresh code */
    void requestCode(Player player) {
        // The bot must be usable before a code is issued, since a Minecraft code can only be
        // redeemed through a slash command.
        if (!botUp()) {message(player, "offline", base()); sound(player, "deny"); return;}

        Link existing = store.get(player.getUniqueId());
        if (existing != null) {message(player, "already-linked", vals(existing)); sound(player, "deny"); return;}

        // The code is tied to the player's UUID and name at this moment; its length and lifetime
        // come from what applySettings gave Codes.
        String code = codes.issueForPlayer(player.getUniqueId(), player.getName(), now());

        Map<String, String> values = base();
        values.put("code", code);
        values.put("player", player.getName());

        //a clickable copy where possible, the plain line otherwise
        String raw = text("code", values);
        // An empty code text skips the code line, but the how-to message and the sound still
        // follow.
        if (!raw.isEmpty()) {
            String line = Text.chat(prefix() + raw);
            boolean clickable = false;
            // CopyText is tried only when Text.reich() is true; a LinkageError there leaves
            // clickable false, and the plain line is sent.
            if (Text.reich()) {
                try {
                    CopyText.send(player, line, code, Text.chat(text("code-hover", values)));
                    clickable = true;
                } catch (LinkageError ignored) {}
            }
            if (!clickable) player.sendMessage(line);
        }
        message(player, "code-how", values);
        sound(player, "code");
    }

    /** /link <code> */
    void redeem(Player player, String raw) {
        UUID id = player.getUniqueId();
        long now = now();
        // Attempt counters are kept per side: the mc: prefix keeps a player's failures apart from
        // the dc: counters used for Discord users.
        String attempts = "mc:" + id;

        // The lockout is checked before anything else, so a locked player learns the remaining
        // time even when already linked.
        long locked = codes.lockedFor(attempts, now);
        if (locked > 0) {
            Map<String, String> v = base();
            v.put("time", duration(locked));
            message(player, "locked", v);
            sound(player, "deny");
            return;
        }

        Link existing = store.get(id);
        if (existing != null) {message(player, "already-linked", vals(existing)); sound(player, "deny"); return;}

        var match = codes.redeemDiscordCode(raw, now);
        if (match == null) {
            // Only a code that does not redeem counts as a failed attempt; failed() counts toward
            // the max-attempts lockout configured in applySettings.
            codes.failed(attempts, now);
            message(player, "invalid-code", base());
            sound(player, "deny");
            return;
        }
        // A good code clears this player's failure count.
        codes.succeeded(attempts);

        Link link = new Link(id, player.getName(), match.discordId(), match.discordName(),
                             now, rewardState(id, match.discordId()));
        // The store can still refuse the link when the Discord account or the player was linked
        // meanwhile. Only OK forgets both sides' pending codes, logs the link and runs the linked
        // steps.
        switch (store.link(link)) {
            case OK -> {
                codes.forget(id, match.discordId());
                logLinked(link);
                linked(player, link, false);
            }
            case DISCORD_TAKEN -> {
                message(player, "discord-taken", base());
                sound(player, "deny");
            }
            case PLAYER_TAKEN -> {
                //another link won the race - show that one
                Link winner = store.get(id);
                message(player, "already-linked", winner == null ? base() : vals(winner));
                sound(player, "deny");
            }
        }
    }

    private void logLinked(Link link) {
        getLogger().info(link.name() + " linked to Discord " + link.discordName() + " (" + link.discordId() + ")");
    }

    private void linked(Player player, Link link, boolean fromDiscord) {
        // Returns without message, roles or reward when the player is gone; the reward stays
        // pending, and joined() tries it again later.
        if (!player.isOnline()) return;   //the player may have left meanwhile
        message(player, fromDiscord ? "linked-from-discord" : "linked", vals(link));
        sound(player, "linked");
        roles.sync(player, true);
        reward(player);
    }

    /** /unlink */
    void unlinkSelf(Player player) {
        // store.unlink returns the removed link, or null when there was none.
        Link link = store.unlink(player.getUniqueId());
        if (link == null) {message(player, "not-linked", base()); sound(player, "deny"); return;}

        // Role and nickname cleanup follow the unlink settings read in applySettings.
        roles.clear(link, unlinkRemoveRoles, unlinkResetNick);
        getLogger().info(link.name() + " unlinked from Discord " + link.discordName() + " (" + link.discordId() + ")");
        message(player, "unlinked", vals(link));
        sound(player, "unlinked");
    }

    /** pays a pending link reward */
    void reward(Player player) {
        Link link = store.get(player.getUniqueId());
        // Only a pending link goes on; NONE and GIVEN return at once.
        if (link == null || link.reward() != Link.Reward.PENDING) return;

        // Settings are copied once, so a reload cannot change them halfway through the payout.
        BotSettings b = bot;
        if (!b.hasReward() || store.rewarded(link.player(), link.discordId())) {
            //switched off or paid already - stop asking again
            store.update(link.withReward(Link.Reward.NONE));
            return;
        }

        //money first - a refused booking keeps the reward pending
        double amount = b.rewardMoney();
        boolean paid = false;

        // A zero or negative amount skips the economy and goes straight to marking and commands.
        if (amount > 0) {
            EconomyHook.Booking booking = economy().credit(player, amount);

            // A refused booking returns before anything is marked, so the link stays PENDING and
            // the reward is tried again on the next join.
            if (booking.refused()) {
                Map<String, String> refused = vals(link);
                refused.put("reason", booking.reason());
                message(player, "economy-refused", refused);
                sound(player, "deny");
                return;
            }

            paid = booking.done();
            // A booking that was neither refused nor completed still counts as rewarded: a warning
            // is logged, and only the commands are handed out.
            if (!paid) {
                String why = booking.outcome() == EconomyHook.Outcome.NO_ECONOMY
                             ? "no Vault economy is installed" : "that is not an amount";
                getLogger().warning("The link reward pays " + EconomyHook.format(amount) + " but " + why
                                    + " - " + player.getName() + " got the commands only.");
            }
        }

        //marked before the commands run - a crash may lose them, but never pays twice
        store.markRewarded(link);
        // The link moves to GIVEN after the pair is recorded, so later calls stop at the PENDING
        // check.
        store.update(link.withReward(Link.Reward.GIVEN));

        Map<String, String> values = vals(link);
        values.put("money", EconomyHook.format(amount));
        message(player, "reward", values);
        // The money line is sent only when the economy booking completed.
        if (paid) message(player, "reward-money", values);
        sound(player, "reward");

        if (b.rewardCommands().isEmpty()) return;

        List<String> commands = new ArrayList<>();
        // Placeholders are filled in here, on the calling thread, from the same values as the
        // reward message; the commands run later on the global scheduler as the console.
        for (String command : b.rewardCommands()) commands.add(Text.apply(command, values));

        Scheduler.global(this, () -> {
            for (String command : commands) {
                try {
                    //a false return means the server did not know the command
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command))
                        getLogger().warning("Link reward: the server did not know the command /" + command);
                } catch (RuntimeException e) {
                    // A command that throws is logged, and the loop goes on with the next one.
                    getLogger().log(Level.WARNING, "Link reward: the command /" + command + " failed", e);
                }
            }
        });
    }

    //discord side

    /** every slash command comes through here - it may arrive while a reload swaps settings */
    void onDiscordCommand(SlashCommand command) {
        if (!isEnabled()) {
            // Commands arriving after the plugin was disabled get the error text.
            command.reply(discordText("error", base()));
            return;
        }

        BotSettings b = bot;   //one read - everything about this command must see the same settings

        //global commands show everywhere the bot is invited - that is why a foreign guild gets a hint
        if (command.guildId() == null || !command.guildId().equals(b.guildId())) {
            command.reply(discordText("wrong-server", base()));
            return;
        }
        // A missing user id gets the error text, since codes, links and attempt counters are all
        // keyed on it.
        if (command.userId() == null) {command.reply(discordText("error", base())); return;}

        // String.valueOf turns a null key into the text null, which falls through to the default
        // error reply.
        switch (String.valueOf(command.key())) {
            case "link" -> {
                // A blank or missing option asks for a new code; anything else is taken as a code
                // issued in Minecraft.
                String optionValue = command.option();
                if (optionValue == null || optionValue.isBlank()) discordWantsCode(command);
                else discordRedeems(command);
            }
            case "unlink" -> discordUnlinks(command);
            case "stats" -> stats.handle(command);
            default -> command.reply(discordText("error", base()));
        }
    }

    /** /link without a code: hand out a fresh one and say where to put it */
    private void discordWantsCode(SlashCommand command) {
        // A Discord account that is already linked gets its current link shown instead of a code.
        Link link = store.byDiscord(command.userId());
        if (link != null) {command.reply(discordText("already-linked", vals(link))); return;}

        // The code carries the Discord id and display name; a player redeems it in Minecraft
        // through redeem().
        String code = codes.issueForDiscord(command.userId(), name(command), now());

        Map<String, String> values = base();
        values.put("code", code);
        values.put("discord", name(command));
        command.reply(discordText("code", values));
    }

    /** /link <code> typed into Discord */
    private void discordRedeems(SlashCommand command) {
        long now = now();
        // Discord users get their own dc: counters, separate from the players' mc: counters.
        String attempts = "dc:" + command.userId();

        long locked = codes.lockedFor(attempts, now);
        if (locked > 0) {
            Map<String, String> v = base();
            v.put("time", duration(locked));
            command.reply(discordText("locked", v));
            return;
        }

        Link existing = store.byDiscord(command.userId());
        if (existing != null) {command.reply(discordText("already-linked", vals(existing))); return;}

        // Redeems a code issued in Minecraft by requestCode; null means no such code could be
        // redeemed.
        Codes.GameCode match = codes.redeemGameCode(command.option(), now);
        if (match == null) {
            codes.failed(attempts, now);
            command.reply(discordText("invalid-code", base()));
            return;
        }
        codes.succeeded(attempts);

        // The Minecraft name comes from the code, as recorded when it was issued.
        Link link = new Link(match.player(), match.name(), command.userId(), name(command),
                             now, rewardState(match.player(), command.userId()));
        switch (store.link(link)) {
            case OK -> {
                codes.forget(match.player(), command.userId());
                command.reply(discordText("linked", vals(link)));
                logLinked(link);
                //tell the player when online here, otherwise handle the roles without them
                toPlayer(link.player(), player -> linked(player, link, true), () -> roles.linkedOffline(link));
            }
            case DISCORD_TAKEN -> {
                // The Discord account was linked meanwhile: its current holder is re-read and
                // shown, or the bare values when that link has vanished again.
                Link holder = store.byDiscord(command.userId());
                command.reply(discordText("already-linked", holder == null ? base() : vals(holder)));
            }
            // The player was taken by another Discord account; the reply uses the attempted link's
            // values.
            case PLAYER_TAKEN -> command.reply(discordText("player-taken", vals(link)));
        }
    }

    /** /unlink typed into Discord */
    private void discordUnlinks(SlashCommand command) {
        // Answers with the error text while unlinking from Discord is off.
        if (!unlinkFromDiscord) {command.reply(discordText("error", base())); return;}

        Link link = store.byDiscord(command.userId());
        // The link is found by Discord id and removed by player UUID; a null from either step
        // means not linked.
        Link removed = link == null ? null : store.unlink(link.player());
        if (removed == null) {command.reply(discordText("not-linked", base())); return;}

        roles.clear(removed, unlinkRemoveRoles, unlinkResetNick);
        command.reply(discordText("unlinked", vals(removed)));
        getLogger().info(removed.name() + " unlinked from Discord " + removed.discordName()
                         + " (" + removed.discordId() + ") - from Discord");

        //tell the player when online here
        toPlayer(removed.player(),
                 player -> {message(player, "unlinked-from-discord", vals(removed)); sound(player, "unlinked");},
                 null);
    }

    /** the user name, or the id when there is none */
    private static String name(SlashCommand command) {
        // A missing or empty user name falls back to the user id.
        return command.userName() != null && !command.userName().isEmpty()
               ? command.userName() : command.userId();
    }

    /**
     * runs {@code present} on the player's thread when they are online here,
     * otherwise {@code absent} if given
     */
    private void toPlayer(UUID player, Consumer<Player> present, Runnable absent) {
        // The online check runs inside a global task, and the action then moves to the player's
        // entity thread. A RuntimeException from scheduling the global task is swallowed, and then
        // neither action runs.
        try {
            Scheduler.global(this, () -> {
                Player found = online.byId(player);
                if (found == null || !found.isOnline()) {
                    // absent runs on the global task's thread, not on a player's.
                    if (absent != null) absent.run();
                    return;
                }
                Scheduler.atEntity(this, found, () -> present.accept(found));
            });
        } catch (RuntimeException ignored) {}
    }

    //events

    /** refreshes the player's link from storage, then handles the join two seconds later */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // The link is re-read from storage first. The callback schedules the join handling 40
        // ticks later (two seconds at 20 ticks per second) on the player's own thread.
        store.refresh(player.getUniqueId(), () -> {
            //scheduling may fail - the join handling is best effort
            try {
                Scheduler.later(this, () -> Scheduler.atEntity(this, player, () -> joined(player)), 40L);
            } catch (RuntimeException ignored) {}
        });
    }

    void joined(Player player) {
        // A player who left during the delay is skipped.
        if (!player.isOnline()) return;

        Link link = store.get(player.getUniqueId());
        if (link == null) return;

        //keep the stored name up to date
        if (!player.getName().equals(link.name()))
            store.update(link.withName(player.getName()));

        // Role sync on join can be switched off; the reward check runs regardless.
        if (syncOnJoin) roles.sync(player, true);
        reward(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        roles.forget(event.getPlayer().getUniqueId());   //we may forget the doings, the player stays linked
    }

    //placeholders

    /** values for the PlaceholderAPI expansion */
    String placeholder(OfflinePlayer player, String raw) {
        // Placeholder names are matched in lowercase, so Discord_ID reads as discord_id.
        String name = raw.toLowerCase(Locale.ROOT);

        // total needs no player and is answered even for a null player.
        if (name.equals("total")) return String.valueOf(store.size());
        if (!List.of("linked", "status", "discord", "discord_id", "linked_since").contains(name))
            return null;   //not ours

        // A null player reads as not linked: linked gives false, text values give empty strings,
        // and status gives the not-linked text.
        Link link = player == null ? null : store.get(player.getUniqueId());
        return switch (name) {
            case "linked" -> String.valueOf(link != null);
            case "status" -> Text.chat(link == null ? text("placeholder-not-linked", base())
                                                    : text("placeholder-linked", vals(link)));
            case "discord" -> link == null ? "" : link.discordName();
            case "discord_id" -> link == null ? "" : link.discordId();
            case "linked_since" -> link == null ? "" : date(link.linkedAt());
            default -> null;
        };
    }

    //command

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // Dispatches by the command's registered name, not the alias typed; anything other than
        // link and unlink is the discordlink admin command. Returning true always means Bukkit
        // never prints the plugin.yml usage line.
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "link" -> linkCommand(sender, args);
            case "unlink" -> unlinkCommand(sender);
            default -> adminCommand(sender, args);
        }
        return true;
    }

    private void linkCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {message(sender, "players-only", base()); return;}
        if (!player.hasPermission("skdiscordlink.link")) {message(player, "no-permission", base()); sound(player, "deny"); return;}
        // Arguments are joined without spaces, so /link AB CD redeems ABCD.
        if (args.length == 0) requestCode(player); else redeem(player, String.join("", args));
    }

    private void unlinkCommand(CommandSender sender) {
        if (!(sender instanceof Player player)) {message(sender, "players-only", base()); return;}
        if (!player.hasPermission("skdiscordlink.unlink")) {message(player, "no-permission", base()); sound(player, "deny"); return;}
        unlinkSelf(player);
    }

    private void adminCommand(CommandSender sender, String[] args) {
        // A missing subcommand becomes empty and ends in the usage text.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        boolean admin = sender.hasPermission("skdiscordlink.admin");

        //an admin is a player too, the self-service has its own permissions
        switch (sub) {
            // Drops the subcommand word and reuses the player link flow with its own permission
            // check: /discordlink link X123 redeems X123.
            case "link" -> linkCommand(sender, Arrays.copyOfRange(args, 1, args.length));
            case "unlink" -> {
                // Without a target this is the sender's own unlink; with one it needs the admin
                // permission.
                if (args.length < 2) unlinkCommand(sender);
                else if (!admin) message(sender, "no-permission", base());
                else adminUnlink(sender, args[1]);
            }
            case "status", "info", "sync", "reload" -> {
                if (!admin) {message(sender, "no-permission", base()); return;}
                switch (sub) {
                    case "status" -> status(sender);
                    case "info" -> {
                        if (args.length < 2) {message(sender, "usage-admin", base()); return;}
                        info(sender, args[1]);
                    }
                    case "sync" -> sync(sender, args.length >= 2 ? args[1] : null);
                    default -> reload(sender);
                }
            }
            default -> {
                message(sender, "usage", base());
                if (admin) message(sender, "usage-admin", base());
            }
        }
    }

    private void status(CommandSender sender) {
        DiscordApi d = discord;
        BotSettings b = bot;

        Map<String, String> values = base();
        // The status enum picks a message key: FAILED reads the text for status-failed.
        values.put("status", text("status-" + d.status().name().toLowerCase(Locale.ROOT), Map.of()));
        values.put("detail", d.detail() == null ? "" : d.detail());
        values.put("links", String.valueOf(store.size()));
        // The storage label repeats the configured type unless the store is shared.
        values.put("storage", store.shared() ? "mysql (shared)"
                                             : config().yaml().getString("storage.type", "yaml"));
        values.put("guild", b.guildId().isEmpty() ? "-" : b.guildId());
        values.put("linked-role", b.linkedRole().isEmpty() ? "-" : b.linkedRole());
        values.put("ranks", String.valueOf(b.ranks().size()));
        values.put("nickname", String.valueOf(b.nickEnabled()));
        values.put("reward", b.hasReward()
                             ? EconomyHook.format(b.rewardMoney()) + " + " + b.rewardCommands().size() + " command(s)" : "-");

        message(sender, "status", values);
        message(sender, "status-config", values);
    }

    /** a player name, a uuid or a Discord id */
    private Link find(String key) {
        // Looks a key up in order: an online player with that exact name, then a UUID, then a
        // Discord id of 15 to 22 digits, then a stored player name. Each step falls through when
        // it finds no link.
        Player player = online.byName(key);
        if (player != null) {
            Link link = store.get(player.getUniqueId());
            if (link != null) return link;
        }
        try {
            Link link = store.get(UUID.fromString(key));
            if (link != null) return link;
        } catch (IllegalArgumentException ignored) {}
        // Example: 123456789012345678 has 18 digits and is tried as a Discord id.
        if (key.matches("\\d{15,22}")) {
            Link link = store.byDiscord(key);
            if (link != null) return link;
        }
        return store.byName(key);
    }

    private void info(CommandSender sender, String key) {
        Link link = find(key);
        if (link == null) {Map<String, String> v = base(); v.put("query", key); message(sender, "info-none", v); return;}
        message(sender, "info", vals(link));
    }

    private void adminUnlink(CommandSender sender, String key) {
        Link link = find(key);
        // Found by any key, removed by UUID; a null from either step reports info-none with the
        // query.
        Link removed = link == null ? null : store.unlink(link.player());
        if (removed == null) {Map<String, String> v = base(); v.put("query", key); message(sender, "info-none", v); return;}

        roles.clear(removed, unlinkRemoveRoles, unlinkResetNick);
        getLogger().info(removed.name() + " unlinked from Discord " + removed.discordName()
                         + " (" + removed.discordId() + ") by " + sender.getName());
        message(sender, "admin-unlinked", vals(removed));
        // The unlinked player is told only when online here; nothing runs when they are offline.
        toPlayer(removed.player(), player -> message(player, "unlinked", vals(removed)), null);
    }

    private void sync(CommandSender sender, String name) {
        // Requires a usable bot, like the periodic sync.
        if (!RoleSync.usable(discord)) {message(sender, "offline", base()); return;}

        int count = 0;
        if (name != null) {
            // Only online players can be synced; an unknown or offline name gets player-offline.
            Player player = online.byName(name);
            if (player == null) {Map<String, String> v = base(); v.put("player", name); message(sender, "player-offline", v); return;}
            if (store.get(player.getUniqueId()) != null) {
                // The count is of syncs queued, not finished; an online but unlinked player leaves
                // it at 0.
                count = 1;
                Scheduler.atEntity(this, player, () -> roles.sync(player, true));
            }
        } else {
            for (Player player : online.all())
                if (store.get(player.getUniqueId()) != null) {
                    count++;
                    Scheduler.atEntity(this, player, () -> roles.sync(player, true));
                }
        }

        Map<String, String> v = base();
        v.put("count", String.valueOf(count));
        message(sender, "synced", v);
    }

    /**
     * rereads both configs - the bot is only rebuilt when its connection key changed or it has failed
     */
    private void reload(CommandSender sender) {
        // Both configs are reread and the settings applied before the specs are built, since
        // commandSpecs reads unlinkFromDiscord.
        reloadConfigFile();
        applySettings();

        BotSettings fresh = readBot();
        List<DiscordApi.CommandSpec> freshSpecs = commandSpecs(fresh);
        String freshKey = fresh.connectionKey(freshSpecs);

        // The new settings are published before the bot decision, so commands arriving meanwhile
        // already see them.
        bot = fresh;
        roles.resetWarnings();   //earlier warnings may show again

        DiscordApi running = discord;   //read ONCE - useDiscord swaps from another thread
        // Rebuilds when the fresh key differs from the one the running bot was built with, or when
        // that bot failed, for example on a missing java.net.http module. Otherwise the running
        // bot stays connected.
        boolean rebuild = !freshKey.equals(botKey)
                          || running.status() == DiscordApi.Status.FAILED;

        if (rebuild) {
            botKey = freshKey;
            if (!fresh.hasToken()) noTokenHint();
            useDiscord(create(fresh, freshSpecs));
        } else {
            //the bot stands - check it again against the new settings
            roles.forgetAll();
            // The kept bot is checked against the new managed roles and nickname setting.
            running.diagnose(fresh.managedRoles(), fresh.nickEnabled());
        }

        // Timers restart so a changed sync interval takes effect.
        timers();

        Map<String, String> values = base();
        values.put("links", String.valueOf(store.size()));
        // reloaded-reconnect is used only when a bot with a token was rebuilt.
        message(sender, rebuild && fresh.hasToken() ? "reloaded-reconnect" : "reloaded", values);
    }

    //tab completion

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only /discordlink completes anything; /link and /unlink get an empty list.
        if (!command.getName().equalsIgnoreCase("discordlink")) return List.of();

        boolean admin = sender.hasPermission("skdiscordlink.admin");

        // First argument: the subcommands, with the admin ones added only for admins.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(List.of("link", "unlink"));
            if (admin) subs.addAll(List.of("status", "info", "sync", "reload"));
            return startingWith(subs, args[0]);
        }

        if (args.length == 2 && admin)
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "info", "unlink", "sync" -> {
                    List<String> names = new ArrayList<>();
                    for (Player player : online.all()) names.add(player.getName());
                    // info and unlink also offer the stored names of offline linked players,
                    // without duplicates; sync offers only online players, since it can only sync
                    // those.
                    if (!args[0].equalsIgnoreCase("sync"))
                        for (Link link : store.all())
                            if (!names.contains(link.name())) names.add(link.name());
                    return startingWith(names, args[1]);
                }
                default -> {}
            }

        return List.of();
    }

    private static List<String> startingWith(List<String> options, String typed) {
        // Case-insensitive prefix match that keeps the original spelling; an empty typed text
        // matches every option.
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options)
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) matches.add(option);
        return matches;
    }
}
