package net.beltaza.discordlink.lib.platform;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks on the server: Bukkit's scheduler, or Folia's region schedulers where the server is Folia
 * (reached by reflection, so the plugin needs no Folia API to build).
 */
public final class Scheduler {

    /** A task that runs again until it is cancelled. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");
    private static final String FOLIA_SCHEDULERS = "io.papermc.paper.threadedregions.scheduler.";

    private Scheduler() {}

    public static boolean folia() {
        return FOLIA;
    }

    /** every {@code period} ticks, first after {@code delay} */
    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            Object scheduled = folia("GlobalRegionScheduler", Bukkit.getServer(), "getGlobalRegionScheduler", "runAtFixedRate",
                    plugin, consumer(task), Math.max(1, delay), Math.max(1, period));
            return () -> folia("ScheduledTask", scheduled, null, "cancel");
        }
        BukkitTask scheduled = Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
        return scheduled::cancel;
    }

    /** once, after {@code delay} ticks */
    public static void later(Plugin plugin, Runnable task, long delay) {
        if (FOLIA) folia("GlobalRegionScheduler", Bukkit.getServer(), "getGlobalRegionScheduler", "runDelayed",
                plugin, consumer(task), Math.max(1, delay));
        else Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }

    /** on the main thread (Folia: the global region) */
    public static void global(Plugin plugin, Runnable task) {
        if (FOLIA) folia("GlobalRegionScheduler", Bukkit.getServer(), "getGlobalRegionScheduler", "run", plugin, consumer(task));
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /** on the thread that owns the player (Bukkit: the main thread) */
    public static void atEntity(Plugin plugin, Player player, Runnable task) {
        if (FOLIA) folia("EntityScheduler", player, "getScheduler", "run", plugin, consumer(task), null);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /** off the server's threads */
    public static void async(Plugin plugin, Runnable task) {
        if (FOLIA) folia("AsyncScheduler", Bukkit.getServer(), "getAsyncScheduler", "runNow", plugin, consumer(task));
        else Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    private static Consumer<Object> consumer(Runnable task) {
        return ignored -> task.run();
    }

    /** calls {@code method} of one of Folia's scheduler types on the owner, or on what {@code getter} gives */
    private static Object folia(String type, Object owner, String getter, String method, Object... args) {
        try {
            Object target = getter == null ? owner : owner.getClass().getMethod(getter).invoke(owner);
            for (Method m : Class.forName(FOLIA_SCHEDULERS + type).getMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target, args);
            throw new IllegalStateException("Folia has no " + type + "." + method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia's " + type + " failed", e);
        }
    }

    private static boolean present(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
