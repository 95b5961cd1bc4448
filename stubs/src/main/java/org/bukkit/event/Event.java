// Stand-in of Bukkit's Event: the base of what the server hands to listeners.
package org.bukkit.event;

public abstract class Event {
}
