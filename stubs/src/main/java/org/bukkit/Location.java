// Stand-in of Bukkit's Location: the console server has no world, so a location carries nothing.
package org.bukkit;

public class Location {
}
