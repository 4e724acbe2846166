// Stand-in of a Bukkit server's player: a name, op or not, and the world it stands in; what it is told is printed.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final boolean op;
    World world;
    boolean online = true;

    StandInPlayer(StandInServer server, String name, boolean op, World world) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.world = world;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The id an offline-mode server gives this name. */
    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Every player the server knows has joined it. */
    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void kickPlayer(String message) {
        online = false;
        server.print(name + " was kicked: " + message);
    }

    @Override
    public boolean teleport(Location location) {
        world = location.getWorld();
        server.print(name + " was teleported to " + world.getName());
        return true;
    }
}
