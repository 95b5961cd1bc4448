// Stand-in of Bukkit's Listener: a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
