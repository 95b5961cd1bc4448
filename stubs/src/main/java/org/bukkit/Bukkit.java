// Stand-in of Bukkit's static server access: only the members SKDiscordLink calls, handed on to the
// server that the console server stand-in (stubs.server.ConsoleServer) sets.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer() {return server;}

    /**
     * Replaces any server already set; Bukkit's own setServer throws UnsupportedOperationException
     * once a server is set.
     */
    public static void setServer(Server running) {server = running;}

    public static Player getPlayer(UUID id) {return server.getPlayer(id);}

    public static Player getPlayerExact(String name) {return server.getPlayerExact(name);}

    public static Collection<? extends Player> getOnlinePlayers() {return server.getOnlinePlayers();}

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {return server.dispatchCommand(sender, commandLine);}

    public static ConsoleCommandSender getConsoleSender() {return server.getConsoleSender();}

    public static OfflinePlayer getOfflinePlayer(UUID id) {return server.getOfflinePlayer(id);}

    public static File getWorldContainer() {return server.getWorldContainer();}

    public static BukkitScheduler getScheduler() {return server.getScheduler();}

    public static boolean isPrimaryThread() {return server.isPrimaryThread();}
}
