// Stand-in of Bukkit's PluginCommand: a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {return owner;}

    public void setExecutor(CommandExecutor executor) {this.executor = executor;}

    public void setTabCompleter(TabCompleter completer) {this.completer = completer;}

    /** as Bukkit: false when the plugin is disabled or has no executor */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || executor == null) return false;
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!owner.isEnabled() || completer == null) return List.of();
        List<String> found = completer.onTabComplete(sender, this, alias, args);
        return found == null ? List.of() : found;
    }
}
