// Stand-in of Bukkit's ServicePriority: the highest registered provider of a service wins.
package org.bukkit.plugin;

public enum ServicePriority {Lowest, Low, Normal, High, Highest}
