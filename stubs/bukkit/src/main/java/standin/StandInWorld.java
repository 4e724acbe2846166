// Stand-in of a Bukkit server's world: a folder in the world container; its players are the online ones inside it.
package standin;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class StandInWorld implements World {

    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The stand-in keeps no world data in memory: the folder already holds everything. */
    @Override
    public void save() {
    }

    @Override
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(player -> player.world == this).map(Player.class::cast).toList();
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this);
    }
}
