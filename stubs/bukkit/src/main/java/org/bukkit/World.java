// Stand-in of the Bukkit API (no registry serves it): a loaded world.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public interface World {

    String getName();

    void save();

    List<Player> getPlayers();

    Location getSpawnLocation();
}
