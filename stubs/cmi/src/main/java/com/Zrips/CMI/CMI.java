// Stand-in of the CMI plug-in, which is paid and served by no registry: players' homes kept in memory, with what
// AutoWorldReset reaches by reflection and the console commands "cmi sethome <home> <player> <world>" and
// "cmi removehome <home> <player>".
package com.Zrips.CMI;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Homes live only in these maps and are lost when the server stops, whereas CMI keeps them in its
 * database across restarts.
 */
public class CMI extends JavaPlugin {

    private static CMI instance;
    private final PlayerManager playerManager = new PlayerManager();

    public static CMI getInstance() {
        return instance;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 4 && args[0].equalsIgnoreCase("sethome")) {
            playerManager.users.computeIfAbsent(args[2], User::new).homes.put(args[1], new Home(args[3]));
            sender.sendMessage("Home " + args[1] + " of " + args[2] + " set in " + args[3] + ".");
        } else if (args.length == 3 && args[0].equalsIgnoreCase("removehome")) {
            User user = playerManager.users.get(args[2]);
            boolean removed = user != null && user.homes.remove(args[1]) != null;
            sender.sendMessage((removed ? "Home " : "No home ") + args[1] + " of " + args[2] + (removed ? " removed." : "."));
        } else {
            sender.sendMessage("Usage: cmi sethome <home> <player> <world> | cmi removehome <home> <player>");
        }
        return true;
    }

    public static class PlayerManager {
        private final Map<String, User> users = new LinkedHashMap<>();

        public Map<String, User> getAllUsers() {
            return users;
        }
    }

    public static class User {
        private final String name;
        private final Map<String, Home> homes = new LinkedHashMap<>();

        public User(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Map<String, Home> getHomes() {
            return homes;
        }
    }

    public static class Home {
        private final String worldName;

        public Home(String worldName) {
            this.worldName = worldName;
        }

        public String getWorldName() {
            return worldName;
        }

        @Override
        public String toString() {
            return "Home{world=" + worldName + "}";
        }
    }
}
