// Stand-in of the Bukkit API (no registry serves it): the server, as the plug-ins call it.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a small part of Bukkit's Server interface, which has many more methods.
 */
public interface Server {

    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    OfflinePlayer[] getOfflinePlayers();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    boolean isPrimaryThread();

    File getWorldContainer();

    World getWorld(String name);

    List<World> getWorlds();

    boolean unloadWorld(World world, boolean save);

    World createWorld(WorldCreator creator);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();
}
