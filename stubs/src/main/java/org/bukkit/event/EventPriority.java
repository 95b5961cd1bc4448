// Stand-in of Bukkit's EventPriority: the order listeners are called in, LOWEST first.
package org.bukkit.event;

public enum EventPriority {LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR}
