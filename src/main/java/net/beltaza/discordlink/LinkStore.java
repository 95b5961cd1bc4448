package net.beltaza.discordlink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.beltaza.discordlink.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Owns all stored links: the in-memory indexes plus the {@link Storage} backend.
 *
 * <ul>
 *   <li>{@link #link}, {@link #update}, {@link #unlink} and the reads are <em>synchronous</em> and
 *       only ever touch the in-memory maps.</li>
 *   <li>Every write bound for storage runs on a dedicated single background worker, strictly in
 *       order. Reads of shared storage run on the same worker too, and skip any player who has a
 *       local write still in flight: the stored copy may predate it, and local memory must win.</li>
 *   <li>With shared storage the store mirrors it: {@link #refresh} re-reads one player's row and
 *       {@link #refreshAll} re-reads the table.</li>
 * </ul>
 *
 * <p>The map values are immutable {@link Link} records and the indexes are concurrent maps, so
 * reads never need a lock.
 */
final class LinkStore {

    /** Storage namespaces. */
    static final String NS = "discordlink-links";
    static final String NS_REWARDED = "discordlink-rewarded";

    private static final String F_NAME = "name";
    private static final String F_DISCORD = "discord";
    private static final String F_DISCORD_NAME = "discord-name";
    private static final String F_AT = "linked-at";
    private static final String F_REWARD = "reward";

    /** Outcome of {@link #link}: why a link was refused, if it was. */
    enum Result { OK, PLAYER_TAKEN, DISCORD_TAKEN }

    private final Plugin plugin;
    private final Storage storage;
    private final boolean shared;

    private final Map<UUID, Link> byPlayer = new ConcurrentHashMap<>();
    private final Map<String, UUID> byDiscord = new ConcurrentHashMap<>();

    /** UUID and Discord-id keys live in one set, distinguished by the "mc-" and "dc-" prefixes. */
    private final Set<String> rewarded = ConcurrentHashMap.newKeySet();

    /** Storage writes queued for a player and not yet finished. */
    private final Map<UUID, AtomicInteger> pending = new ConcurrentHashMap<>();

    /**
     * Players whose last storage write did not succeed: the newest link to persist, or empty for a
     * pending delete. Tracked apart from {@link #pending} so that keeping a record never makes the
     * player "busy", which would make the shared-storage sync skip them. Written once more on
     * shutdown.
     */
    private final Map<UUID, Optional<Link>> failed = new ConcurrentHashMap<>();

    /**
     * One worker thread is what keeps storage writes, deletes and reads in the order they were
     * queued. The thread is a daemon, so it does not keep the JVM alive if shutdown is never
     * called.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SKDiscordLink-Storage");
        thread.setDaemon(true);
        return thread;
    });

    LinkStore(Plugin plugin, Storage storage, boolean shared) {
        this.plugin = plugin;
        this.storage = storage;
        this.shared = shared;
    }

    /** Whether several servers share this store. */
    boolean shared() {
        return shared;
    }

    // ---- reads / writes -----------------------------------------------------

    /** Fills the in-memory indexes from storage, waiting up to 60 seconds. */
    void loadAll() throws Exception {
        // Runs on the worker so it cannot interleave with a storage task already queued. get
        // rethrows a failed read wrapped in an ExecutionException, and throws a TimeoutException
        // after 60 seconds.
        worker.submit(() -> {
            adoptAll(storage.readAll(NS), true);
            rewarded.addAll(storage.readAll(NS_REWARDED).keySet());
            return null;
        }).get(60, TimeUnit.SECONDS);
    }

    Link get(UUID player) {
        return byPlayer.get(player);
    }

    Link byDiscord(String discordId) {
        UUID player = discordId == null ? null : byDiscord.get(discordId);
        return player == null ? null : byPlayer.get(player);
    }

    int size() {
        return byPlayer.size();
    }

    /** A snapshot of every link, in no particular order. */
    Collection<Link> all() {
        return new ArrayList<>(byPlayer.values());
    }

    /** A link whose Minecraft or Discord name matches {@code name} exactly, case-insensitively. */
    Link byName(String name) {
        String wanted = name.toLowerCase(Locale.ROOT);
        // All Minecraft names are checked before any Discord name, so a Minecraft-name match on
        // one link beats a Discord-name match on another.
        for (Link link : byPlayer.values()) {
            if (link.name().toLowerCase(Locale.ROOT).equals(wanted)) return link;
        }
        for (Link link : byPlayer.values()) {
            if (link.discordName().toLowerCase(Locale.ROOT).equals(wanted)) return link;
        }
        return null;
    }

    /** Whether this player, or this Discord account, already received the link reward. */
    boolean rewarded(UUID player, String discordId) {
        // Either key is enough: relinking the same player to a new Discord account, or the same
        // Discord account to a new player, still counts as rewarded.
        return rewarded.contains("mc-" + player) || rewarded.contains("dc-" + discordId);
    }

    /**
     * Stores a link in memory <em>now</em>, and writes it to storage in the background.
     * The synchronous part never waits on storage.
     */
    synchronized Result link(Link link) {
        // Checked under the instance lock together with the puts below, so two concurrent links
        // cannot both claim one player or one Discord id.
        if (byPlayer.containsKey(link.player())) return Result.PLAYER_TAKEN;
        if (byDiscord.get(link.discordId()) != null) return Result.DISCORD_TAKEN;
        byPlayer.put(link.player(), link);
        byDiscord.put(link.discordId(), link.player());
        write(link);
        return Result.OK;
    }

    /** Forgets a link here and deletes it from storage. */
    synchronized Link unlink(UUID player) {
        Link link = byPlayer.remove(player);
        if (link == null) return null;
        // The two-argument remove drops the Discord entry only while it still points at this
        // player.
        byDiscord.remove(link.discordId(), player);
        delete(player, link.name());
        return link;
    }

    /** Swaps the stored copy of an existing link to the same Discord account. */
    synchronized boolean update(Link link) {
        Link current = byPlayer.get(link.player());
        if (current == null || !current.discordId().equals(link.discordId())) return false;
        byPlayer.put(link.player(), link);
        write(link);
        return true;
    }

    /** Remembers that this player and this Discord account have now received the reward. */
    void markRewarded(Link link) {
        rewarded.add("mc-" + link.player());
        rewarded.add("dc-" + link.discordId());
        String linkedAt = String.valueOf(System.currentTimeMillis());
        Map<String, String> byMinecraft = Map.of(
                F_DISCORD, link.discordId(), F_NAME, link.name(), F_AT, linkedAt);
        Map<String, String> byDiscord = Map.of(
                "player", link.player().toString(), F_NAME, link.name(), F_AT, linkedAt);
        // Both reward rows go in one task, so they are written back to back and flushed once.
        submit(() -> {
            storage.write(NS_REWARDED, "mc-" + link.player(), byMinecraft);
            storage.write(NS_REWARDED, "dc-" + link.discordId(), byDiscord);
            storage.flush();
        }, "save that " + link.name() + " got the link reward");
    }

    // ---- disk ---------------------------------------------------------------

    /**
     * Persists {@code link} in the background.
     *
     * <p>The record that goes to storage is captured from the caller, never re-read from the live
     * map when the task runs, and the worker applies writes and deletes in the order they were
     * queued. A failed write is remembered in {@link #failed} and retried on shutdown.
     */
    private void write(Link link) {
        UUID player = link.player();
        // Counted before the task is queued, so any refresh that reads storage before this write
        // lands sees the player as busy and keeps the newer local copy.
        bump(player);
        // Built now on the calling thread, so a later update cannot change what this task writes.
        Map<String, String> fields = fields(link);
        submit(() -> {
            try {
                storage.write(NS, player.toString(), fields);
                storage.flush();
                // Tasks run in queue order, so a success here supersedes any earlier failure for
                // the player.
                failed.remove(player);
            } catch (RuntimeException e) {
                // Rethrown so submit logs it with the action text.
                failed.put(player, Optional.of(link));
                throw e;
            } finally {
                // Runs on success and failure alike. A count left raised would keep the player
                // busy, shutting them out of every shared-storage sync.
                unbump(player);
            }
        }, "save the link of " + link.name() + " (" + player + ") - it is written again on shutdown");
    }

    private void delete(UUID player, String name) {
        bump(player);
        submit(() -> {
            try {
                storage.delete(NS, player.toString());
                storage.flush();
                failed.remove(player);
            } catch (RuntimeException e) {
                failed.put(player, Optional.empty());
                throw e;
            } finally {
                unbump(player);
            }
        }, "remove the link of " + name + " (" + player + ")");
    }

    private void bump(UUID player) {
        // A player can have several tasks queued at once, for example a link followed by an
        // update, so this is a count, not a flag.
        pending.computeIfAbsent(player, key -> new AtomicInteger()).incrementAndGet();
    }

    private synchronized void unbump(UUID player) {
        AtomicInteger count = pending.get(player);
        // The entry is removed only while it still holds this counter, and only once the count
        // reaches zero. The lock is the one link, unlink and update hold while they bump, so no
        // new write can be counted between the decrement and the remove.
        if (count != null && count.decrementAndGet() <= 0) {
            pending.remove(player, count);
        }
    }

    private boolean busy(UUID player) {
        AtomicInteger count = pending.get(player);
        return count != null && count.get() > 0;
    }

    // ---- shared database ----------------------------------------------------

    /**
     * Re-reads one player's link from shared storage, then runs {@code then} on the storage worker.
     * Without shared storage {@code then} runs at once on the calling thread.
     */
    void refresh(UUID player, Runnable then) {
        if (!shared) {
            if (then != null) then.run();
            return;
        }
        submit(() -> {
            Map<String, String> fields = storage.read(NS, player.toString());
            // The lock is the one link, unlink and update hold while they bump. A local write
            // therefore cannot start between the busy check and the adopt.
            synchronized (this) {
                // This server's own writes are still on their way - the older stored value must
                // not overwrite them.
                if (!busy(player)) adopt(player, fields.isEmpty() ? null : parse(player, fields));
            }
            if (then != null) then.run();
        }, "read the link of " + player);
    }

    /**
     * Re-reads the whole links table and the reward records, so links written by other servers
     * show up here. Does nothing without shared storage.
     */
    void refreshAll() {
        if (!shared) return;
        submit(() -> {
            Map<String, Map<String, String>> links = storage.readAll(NS);
            Set<String> rewards = storage.readAll(NS_REWARDED).keySet();
            // Both reads finish before adoptAll takes the lock, so the lock is never held during
            // storage I/O.
            adoptAll(links, false);
            rewarded.addAll(rewards);
        }, "read the links from the database");
    }

    // ---- indexes ------------------------------------------------------------

    /**
     * Installs a full snapshot. Entries whose player has a storage write still in flight are
     * skipped - the snapshot may predate it. On a refresh (not {@code initial}), known links that
     * are missing from the snapshot and not busy are dropped.
     */
    private synchronized void adoptAll(Map<String, Map<String, String>> links, boolean initial) {
        Set<UUID> present = new HashSet<>();
        for (Map.Entry<String, Map<String, String>> entry : links.entrySet()) {
            UUID player;
            try {
                player = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException badKey) {
                plugin.getLogger().warning("data: '" + entry.getKey() + "' in " + NS
                        + " is not a player UUID - skipped.");
                continue;
            }
            // Recorded before the busy check. A busy player is then never treated as missing and
            // dropped below.
            present.add(player);
            if (busy(player)) continue;
            Link link = parse(player, entry.getValue());
            // Only the initial load warns, because every refresh would repeat the same warning. On
            // any pass, an invalid row still makes adopt forget the local link.
            if (link == null && initial) {
                plugin.getLogger().warning("data: the link of " + player + " has no valid Discord id - skipped.");
            }
            adopt(player, link);
        }
        if (!initial) {
            // Iterates over a copy, since adopt removes entries from byPlayer during the loop.
            for (UUID known : new ArrayList<>(byPlayer.keySet())) {
                if (!present.contains(known) && !busy(known)) adopt(known, null);
            }
        }
    }

    /** Installs one player's link (or {@code null} to forget it), keeping both indexes consistent. */
    private void adopt(UUID player, Link link) {
        Link current = byPlayer.get(player);
        // The old Discord id is released first, so a link that moved to another Discord account
        // leaves no stale reverse entry.
        if (current != null) byDiscord.remove(current.discordId(), player);
        if (link == null) {
            byPlayer.remove(player);
            return;
        }
        UUID holder = byDiscord.get(link.discordId());
        if (holder != null && !holder.equals(player)) {
            // One Discord account stored for two players: keep the first and say so.
            plugin.getLogger().warning("data: Discord account " + link.discordId() + " is linked to both "
                    + holder + " and " + player + " - keeping the first. Remove one with /discordlink unlink.");
            // The second player ends up with no link at all. The player already holding the
            // Discord account keeps it.
            byPlayer.remove(player);
            return;
        }
        byPlayer.put(player, link);
        byDiscord.put(link.discordId(), player);
    }

    // ---- record <> Link -----------------------------------------------------

    /** A link from its storage fields, or {@code null} when the Discord id is not valid. */
    private static Link parse(UUID player, Map<String, String> fields) {
        String discordId = fields.getOrDefault(F_DISCORD, "").trim();
        // Not a Discord id - the link has to be skipped, not invented.
        if (!discordId.matches("\\d{15,22}")) return null;
        long linkedAt;
        try {
            // A missing or malformed timestamp becomes 0 instead of dropping the whole link.
            linkedAt = Long.parseLong(fields.getOrDefault(F_AT, "0").trim());
        } catch (NumberFormatException bad) {
            linkedAt = 0;
        }
        Link.Reward reward;
        try {
            // fields stores the reward in lower case, and it is upper-cased here to match the enum
            // constant. An unknown value falls back to NONE.
            reward = Link.Reward.valueOf(fields.getOrDefault(F_REWARD, "none").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException bad) {
            reward = Link.Reward.NONE;
        }
        return new Link(player, fields.getOrDefault(F_NAME, ""), discordId,
                fields.getOrDefault(F_DISCORD_NAME, ""), linkedAt, reward);
    }

    /** The captured {@code link} as storage fields. Takes the record, never the live map - see {@link #write}. */
    private static Map<String, String> fields(Link link) {
        Map<String, String> record = new HashMap<>();
        // A null name is stored as "", the same default parse reads back for a missing field.
        record.put(F_NAME, link.name() == null ? "" : link.name());
        record.put(F_DISCORD, link.discordId());
        record.put(F_DISCORD_NAME, link.discordName() == null ? "" : link.discordName());
        record.put(F_AT, String.valueOf(link.linkedAt()));
        record.put(F_REWARD, link.reward().name().toLowerCase(Locale.ROOT));
        return record;
    }

    // ---- lifecycle ----------------------------------------------------------

    /** Queues a storage task, keeping a backend that throws from breaking the one after it. */
    private void submit(Runnable task, String action) {
        try {
            // Catching inside the task keeps the single worker alive, so the next queued task
            // still runs after one throws.
            worker.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not " + action, e);
                }
            });
        } catch (RejectedExecutionException e) {
            plugin.getLogger().warning("Could not " + action + ": the plugin is shutting down.");
        }
    }

    /** Drains the worker, writes every record that failed, and closes the backend. */
    void shutdown() {
        // Stops accepting tasks but lets queued ones finish, so failed below is complete unless
        // the 10-second wait runs out.
        worker.shutdown();
        try {
            if (!worker.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Links did not finish saving within 10 s.");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        List<String> lost = new ArrayList<>();
        // Runs on the calling thread after the worker has stopped. Each entry holds only the
        // newest outcome for its player, so older failures are never replayed.
        for (Map.Entry<UUID, Optional<Link>> entry : failed.entrySet()) {
            try {
                if (entry.getValue().isPresent()) {
                    storage.write(NS, entry.getKey().toString(), fields(entry.getValue().get()));
                } else {
                    storage.delete(NS, entry.getKey().toString());
                }
            } catch (RuntimeException e) {
                lost.add(entry.getKey().toString());
            }
        }
        if (!lost.isEmpty()) {
            plugin.getLogger().severe("Could not save the links of " + lost + " - check the storage settings.");
        }
        try {
            // One flush covers all the retries above.
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not write the links on shutdown", e);
        }
        storage.close();
    }
}
