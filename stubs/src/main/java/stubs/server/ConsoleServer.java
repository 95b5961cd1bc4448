// Stand-in of a Minecraft server (a host program that is not rebuilt here): it loads one plugin jar
// (or classes folder) with its plugin.yml, enables it on a main thread that ticks every 50 ms, and
// takes console lines instead of game clients - players join, quit, get permissions and run
// commands, and everything they are sent is printed. The players it knows are kept in players.json
// in its folder. PlaceholderAPI and Vault count as installed; Vault's economy is kept in memory.
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.chat.BaseComponent;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import stubs.Output;

public final class ConsoleServer implements Server, PluginManager, BukkitScheduler, ServicesManager {

    private static final Pattern COLOURS = Pattern.compile("§[0-9a-fk-orxA-FK-ORX]");
    private static final String HELP = "join <name> | quit <name> | op <name> | perm <name> <node> true|false|unset | "
                                       + "as <name> /<command> | tab <name>|console /<command> ... | economy on|off | money <name> | "
                                       + "stat <name> <STATISTIC> <n> | papi <name> <text> | say <text> | <console command> | stop";

    private final File dir;
    private final Output out;
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Map.Entry<Listener, Method>> listeners = new CopyOnWriteArrayList<>();
    /** every player that ever joined, by lower-case name */
    private final Map<String, ConsolePlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Server async");
        thread.setDaemon(true);
        return thread;
    });
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) {out.print("[CONSOLE] " + plain(message));}
        @Override public boolean hasPermission(String permission) {return true;}
        @Override public String getName() {return "CONSOLE";}
    };
    private volatile Thread mainThread;
    private volatile boolean economyOn = true;
    private volatile boolean stopped;
    private JavaPlugin plugin;
    /** plugin.yml's permission defaults, read once at load */
    private Map<String, String> permissionDefaults = Map.of();

    public ConsoleServer(File dir, Output out) {
        this.dir = dir;
        this.out = out;
        dir.mkdirs();
        loadPlayers();
        installed("PlaceholderAPI");
        register(Economy.class, new MemoryEconomy(), installed("Vault"), ServicePriority.Normal);
        main.execute(() -> mainThread = Thread.currentThread());
    }

    /** loads the plugin of a jar or classes folder by its plugin.yml, not yet enabled */
    public JavaPlugin load(File jarOrClasses) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOrClasses.toURI().toURL()}, ConsoleServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException(jarOrClasses + " holds no plugin.yml");
        PluginDescriptionFile description;
        try (var in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.initialize(this, description, new File(dir, "plugins/" + description.getName()), logger(description.getName()));
        plugins.put(description.getName().toLowerCase(Locale.ROOT), plugin);
        permissionDefaults = description.getPermissions();
        ConfigurationSection section = description.getCommands();
        if (section != null)
            for (String name : section.getKeys(false)) {
                PluginCommand command = new PluginCommand(name, plugin);
                List<String> labels = new ArrayList<>(List.of(name));
                labels.addAll(section.getStringList(name + ".aliases"));
                for (String label : labels) {
                    commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                    commands.put(description.getName().toLowerCase(Locale.ROOT) + ":" + label.toLowerCase(Locale.ROOT), command);
                }
            }
        return plugin;
    }

    /** enables the loaded plugin on the main thread */
    public ConsoleServer start() {
        Bukkit.setServer(this);
        onMain(() -> plugin.setEnabled(true));
        out.print("[Server] Done - type help for the lines the console takes");
        return this;
    }

    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        if (plugin != null) onMain(() -> plugin.setEnabled(false));
        unregisterAll(plugin);
        PlaceholderAPI.unregisterAll();
        main.shutdownNow();
        async.shutdownNow();
        out.print("[Server] Stopped");
    }

    public JavaPlugin plugin() {return plugin;}

    public Output out() {return out;}

    /** one console line, run on the main thread; returns when it has run */
    public void type(String line) {
        if (line.trim().equals("stop")) stop();
        else onMain(() -> console(line));
    }

    private void console(String line) {
        String[] words = line.stripLeading().split(" +", 3);
        String word = words[0].toLowerCase(Locale.ROOT);
        String name = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (word) {
            case "" -> {}
            case "help" -> out.print("[Server] " + HELP);
            case "join" -> join(name);
            case "quit" -> {
                ConsolePlayer player = online(name);
                if (player == null) return;
                fire(new PlayerQuitEvent(player));
                player.online = false;
                player.setPlayed(player.getFirstPlayed(), System.currentTimeMillis());
                savePlayers();
                out.print("[Server] " + player.getName() + " left the game");
            }
            case "op" -> {
                ConsolePlayer player = known(name);
                if (player == null) return;
                player.op = true;
                savePlayers();
            }
            case "perm" -> {
                ConsolePlayer player = known(name);
                String[] perm = rest.split(" +");
                if (player == null || perm.length != 2) return;
                player.setPermission(perm[0], perm[1].equals("unset") ? null : Boolean.valueOf(perm[1]));
                savePlayers();
            }
            case "as" -> {
                ConsolePlayer player = online(name);
                if (player != null) run(player, rest.startsWith("/") ? rest.substring(1) : rest);
            }
            case "tab" -> {
                CommandSender sender = name.equalsIgnoreCase("console") ? console : online(name);
                if (sender == null) return;
                String[] parts = (rest.startsWith("/") ? rest.substring(1) : rest).split(" ", -1);
                PluginCommand command = getPluginCommand(parts[0]);
                List<String> found = command == null ? List.of()
                                     : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                out.print("[tab] " + String.join(", ", found));
            }
            case "economy" -> {
                economyOn = name.equalsIgnoreCase("on");
                out.print("[Server] The economy is " + (economyOn ? "on" : "off"));
            }
            case "money" -> {
                ConsolePlayer player = known(name);
                if (player != null) out.print("[Server] Balance of " + player.getName() + ": " + balances.getOrDefault(player.getUniqueId(), 0.0));
            }
            case "stat" -> {
                ConsolePlayer player = known(name);
                String[] stat = rest.split(" +");
                if (player == null || stat.length != 2) return;
                player.setStatistic(Statistic.valueOf(stat[0].toUpperCase(Locale.ROOT)), Integer.parseInt(stat[1]));
                savePlayers();
            }
            case "papi" -> {
                ConsolePlayer player = known(name);
                if (player != null) out.print("[papi] " + plain(PlaceholderAPI.setPlaceholders(player, rest)));
            }
            default -> dispatchCommand(console, line.trim());
        }
    }

    private void join(String name) {
        ConsolePlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new ConsolePlayer(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        if (player.isOnline() && player.getFirstPlayed() > 0) {
            out.print("[Server] " + player.getName() + " is online already");
            return;
        }
        long now = System.currentTimeMillis();
        player.setPlayed(player.getFirstPlayed() > 0 ? player.getFirstPlayed() : now, now);
        player.online = true;
        writeUserCache();
        savePlayers();
        out.print("[Server] " + player.getName() + " joined the game");
        fire(new PlayerJoinEvent(player));
    }

    /** the server's usercache.json: every name that joined, with its UUID */
    private void writeUserCache() {
        String expires = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date(System.currentTimeMillis() + 30L * 86_400_000));
        List<Map<String, String>> entries = new ArrayList<>();
        for (ConsolePlayer player : players.values())
            entries.add(Map.of("name", player.getName(), "uuid", player.getUniqueId().toString(), "expiresOn", expires));
        write("usercache.json", entries);
    }

    /** what the server keeps of a player that joined, as a real one keeps player data and statistics */
    private record Saved(String name, UUID uuid, long firstPlayed, long lastPlayed, boolean op,
                         Map<Statistic, Integer> statistics, Map<String, Boolean> permissions) {}

    private void loadPlayers() {
        File file = new File(dir, "players.json");
        if (!file.exists()) return;
        try {
            for (Saved saved : new Gson().fromJson(Files.readString(file.toPath()), Saved[].class))
                players.put(saved.name().toLowerCase(Locale.ROOT), new ConsolePlayer(saved));
        } catch (IOException | JsonParseException e) {
            out.print("[Server] could not read players.json: " + e);
        }
    }

    private void savePlayers() {
        write("players.json", players.values().stream().map(ConsolePlayer::saved).toList());
    }

    private void write(String file, Object json) {
        try {
            Files.writeString(new File(dir, file).toPath(), new Gson().toJson(json));
        } catch (IOException e) {
            out.print("[Server] could not write " + file + ": " + e);
        }
    }

    private ConsolePlayer known(String name) {
        ConsolePlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) out.print("[Server] " + name + " has never joined");
        return player;
    }

    private ConsolePlayer online(String name) {
        ConsolePlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.isOnline()) {
            out.print("[Server] " + name + " is not online");
            return null;
        }
        return player;
    }

    /** a command line without its slash, as Bukkit runs it */
    private boolean run(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        if (parts[0].equalsIgnoreCase("say")) {
            out.print("[Server] " + line.substring(parts[0].length()).trim());
            return true;
        }
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            if (command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) return true;
            String usage = ((JavaPlugin) command.getPlugin()).getDescription().getCommands().getString(command.getName() + ".usage");
            if (usage != null) sender.sendMessage(usage.replace("<command>", parts[0]));
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            out.print("[Server] /" + line + " failed: " + trace(e));
        }
        return false;
    }

    private void fire(Event event) {
        for (Map.Entry<Listener, Method> entry : listeners) {
            // The EventHandler's ignoreCancelled flag is not checked here. Every matching handler
            // is called even for a cancelled event, whereas Bukkit skips handlers marked
            // ignoreCancelled once the event is cancelled.
            if (!entry.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                entry.getValue().invoke(entry.getKey(), event);
            } catch (ReflectiveOperationException e) {
                out.print("[Server] " + event.getClass().getSimpleName() + " failed in a listener: " + trace(e.getCause() == null ? e : e.getCause()));
            }
        }
    }

    /** runs on the main thread and waits for it */
    private void onMain(Runnable task) {
        if (Thread.currentThread() == mainThread) {
            task.run();
            return;
        }
        try {
            main.submit(guarded(task)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | RejectedExecutionException e) {
            out.print("[Server] " + e);
        }
    }

    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | LinkageError e) {
                out.print("[Server] a task failed: " + trace(e));
            }
        };
    }

    private static String trace(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    static String plain(String text) {
        return text == null ? "" : COLOURS.matcher(text).replaceAll("");
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.print("[" + record.getLevel() + "] [" + name + "] " + formatter.formatMessage(record)
                          + (record.getThrown() == null ? "" : "\n" + trace(record.getThrown())));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    /** a plugin the server counts as installed, with nothing in it */
    private Plugin installed(String name) {
        Logger logger = logger(name);
        Plugin present = new Plugin() {
            @Override public String getName() {return name;}
            @Override public Logger getLogger() {return logger;}
            // These placeholder plugins have no description at all, unlike a plugin Bukkit has
            // loaded, which always carries its plugin.yml description.
            @Override public PluginDescriptionFile getDescription() {return null;}
            @Override public Server getServer() {return ConsoleServer.this;}
            @Override public boolean isEnabled() {return true;}
            @Override public File getDataFolder() {return new File(dir, "plugins/" + name);}
            // No file is ever found here, while a real plugin hands out the resource from its own
            // jar.
            @Override public InputStream getResource(String file) {return null;}
        };
        plugins.put(name.toLowerCase(Locale.ROOT), present);
        return present;
    }

    // Server

    @Override public String getName() {return "ConsoleServer";}

    @Override public String getVersion() {return "stand-in 1.0 (MC: 1.21)";}

    @Override public PluginManager getPluginManager() {return this;}

    @Override public ServicesManager getServicesManager() {return this;}

    @Override public BukkitScheduler getScheduler() {return this;}

    @Override public PluginCommand getPluginCommand(String name) {return commands.get(name.toLowerCase(Locale.ROOT));}

    @Override
    public Player getPlayer(UUID id) {
        for (ConsolePlayer player : players.values())
            if (player.isOnline() && player.getUniqueId().equals(id)) return player;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        ConsolePlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(ConsolePlayer::isOnline).toList();
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (ConsolePlayer player : players.values())
            if (player.getUniqueId().equals(id)) return player;
        return new ConsolePlayer(id, null);
    }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {return run(sender, commandLine);}

    @Override public ConsoleCommandSender getConsoleSender() {return console;}

    @Override public File getWorldContainer() {return dir;}

    @Override public boolean isPrimaryThread() {return Thread.currentThread() == mainThread;}

    // PluginManager

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found here, while Bukkit also collects the listener class's own
        // non-public handler methods. The owner is ignored, so these listeners stay in place even
        // when their plugin is disabled.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                && Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                listeners.add(Map.entry(listener, method));
        // called in priority order, LOWEST first
        listeners.sort(Comparator.comparing(entry -> entry.getValue().getAnnotation(EventHandler.class).priority()));
    }

    @Override public Plugin getPlugin(String name) {return plugins.get(name.toLowerCase(Locale.ROOT));}

    @Override
    public void disablePlugin(Plugin disabled) {
        // This only switches the plugin off. Bukkit's disablePlugin also cancels the plugin's
        // tasks, unregisters its services and unregisters its listeners.
        if (disabled instanceof JavaPlugin java) java.setEnabled(false);
    }

    // ServicesManager: the provider of highest priority is handed out

    @Override
    public <T> void register(Class<T> service, T provider, Plugin owner, ServicePriority priority) {
        providers.computeIfAbsent(service, key -> new CopyOnWriteArrayList<>()).add(new RegisteredServiceProvider<>(provider, owner, priority));
    }

    @Override
    public void unregisterAll(Plugin owner) {
        providers.values().forEach(list -> list.removeIf(provider -> provider.getPlugin() == owner));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> provider : providers.getOrDefault(service, List.of()))
            if (best == null || provider.getPriority().compareTo(best.getPriority()) > 0) best = provider;
        return (RegisteredServiceProvider<T>) best;
    }

    // BukkitScheduler: a tick is 50 ms

    @Override public BukkitTask runTask(Plugin owner, Runnable task) {return runTaskLater(owner, task, 0);}

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return scheduled(() -> main.schedule(guarded(task), Math.max(0, delay) * 50, TimeUnit.MILLISECONDS));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        return scheduled(() -> main.scheduleAtFixedRate(guarded(task), Math.max(0, delay) * 50, Math.max(1, period) * 50, TimeUnit.MILLISECONDS));
    }

    @Override public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {return scheduled(() -> async.submit(guarded(task)));}

    private interface Schedule {Future<?> start();}

    /** a stopped server takes no more tasks */
    private BukkitTask scheduled(Schedule schedule) {
        try {
            Future<?> future = schedule.start();
            return () -> future.cancel(false);
        } catch (RejectedExecutionException e) {
            return () -> {};
        }
    }

    /** Vault's economy, in memory; "economy off" makes it refuse payments */
    private final class MemoryEconomy implements Economy {

        @Override public boolean isEnabled() {return true;}

        @Override public String getName() {return "Stand-in Economy";}

        @Override public double getBalance(OfflinePlayer player) {return balances.getOrDefault(player.getUniqueId(), 0.0);}

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (!economyOn) return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "the economy is off");
            double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }

    /** a player the server knows, and at the console what it is sent is printed; a name of null is one it never saw */
    private final class ConsolePlayer implements Player {

        private final UUID id;
        private final String name;
        private final Map<Statistic, Integer> statistics = new ConcurrentHashMap<>();
        private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
        private volatile long firstPlayed;
        private volatile long lastPlayed;
        private volatile boolean online;
        private volatile boolean op;

        ConsolePlayer(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        ConsolePlayer(Saved saved) {
            this(saved.uuid(), saved.name());
            setPlayed(saved.firstPlayed(), saved.lastPlayed());
            op = saved.op();
            statistics.putAll(saved.statistics());
            permissions.putAll(saved.permissions());
        }

        Saved saved() {return new Saved(name, id, firstPlayed, lastPlayed, op, statistics, permissions);}

        @Override public UUID getUniqueId() {return id;}

        @Override public String getName() {return name;}

        @Override public String getDisplayName() {return name;}

        @Override public boolean isOnline() {return online;}

        @Override public boolean hasPlayedBefore() {return firstPlayed > 0;}

        @Override public long getFirstPlayed() {return firstPlayed;}

        @Override public long getLastPlayed() {return lastPlayed;}

        void setPlayed(long first, long last) {
            firstPlayed = first;
            lastPlayed = last;
        }

        @Override public int getStatistic(Statistic statistic) {return statistics.getOrDefault(untyped(statistic), 0);}

        void setStatistic(Statistic statistic, int value) {statistics.put(untyped(statistic), value);}

        /** as Bukkit: a statistic that needs a block, item or entity is refused */
        private static Statistic untyped(Statistic statistic) {
            if (statistic.getType() != Statistic.Type.UNTYPED) throw new IllegalArgumentException(statistic + " needs an argument");
            return statistic;
        }

        @Override public boolean isPermissionSet(String permission) {return permissions.containsKey(permission.toLowerCase(Locale.ROOT));}

        /** null takes the permission away again */
        void setPermission(String permission, Boolean value) {
            if (value == null) permissions.remove(permission.toLowerCase(Locale.ROOT));
            else permissions.put(permission.toLowerCase(Locale.ROOT), value);
        }

        /** a permission set on the player, else its default from plugin.yml */
        @Override
        public boolean hasPermission(String permission) {
            String node = permission.toLowerCase(Locale.ROOT);
            Boolean set = permissions.get(node);
            if (set != null) return set;
            // Only the node's own default from plugin.yml is used, so children listed under a
            // permission are never granted through their parent as Bukkit grants them. Spellings
            // other than the three listed that Bukkit reads as not op, such as !operator, fall to
            // the op default here.
            return switch (permissionDefaults.getOrDefault(node, "op")) {
                case "true" -> true;
                case "false" -> false;
                case "not op", "!op", "notop" -> !op;
                default -> op;
            };
        }

        @Override public Location getLocation() {return new Location();}

        @Override
        public Spigot spigot() {
            return new Spigot() {
                @Override public void sendMessage(BaseComponent... components) {ConsolePlayer.this.sendMessage(BaseComponent.toPlainText(components));}
            };
        }

        @Override
        public void playSound(Location location, String sound, float volume, float pitch) {
            out.print("[" + getName() + "] (sound " + sound + ")");
        }

        @Override public void sendMessage(String message) {out.print("[" + getName() + "] " + plain(message));}
    }

    /** java -jar stubs-1.0.0-server.jar <plugin jar> [server folder] */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: java -jar stubs-1.0.0-server.jar <plugin jar> [server folder]");
            System.exit(2);
        }
        ConsoleServer server = new ConsoleServer(new File(args.length > 1 ? args[1] : "server"), new Output(System.out));
        server.load(new File(args[0]));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) {
            try {
                server.type(line);
            } catch (RuntimeException e) {
                System.out.println("[Server] " + e);
            }
        }
        server.stop();
        System.exit(0);
    }
}
