// Stand-in of Bukkit's CommandSender: who runs a command and receives its messages.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
