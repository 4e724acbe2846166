// Stand-in of the Bukkit API (no registry serves it): a player on the server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {

    boolean isOp();

    void kickPlayer(String message);

    boolean teleport(Location location);
}
