// Stand-in of the Bukkit API (no registry serves it): marks a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
