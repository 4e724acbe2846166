// Stand-in of the Bukkit API (no registry serves it): the loaded plug-ins and their listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    Plugin getPlugin(String name);
}
