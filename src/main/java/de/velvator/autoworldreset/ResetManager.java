/*
 * Resets one configured world by swapping its folder for a saved copy, and runs configured console
 * commands before and after. createBackup copies the world folder into a sibling folder named
 * after the world plus the backup.folder-name suffix. resetWorld then runs the pre-reset commands,
 * and restoreBackup moves players out, unloads the world, replaces its folder with the copy and
 * loads it again, followed by the post-reset commands. One command prefix removes homes through
 * the CMI plugin by reflection, trying several method names and treating any failed reflective
 * call as a null result.
 */
package de.velvator.autoworldreset;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ResetManager {

    /**
     * Every config value, logger, language message and scheduler task in this class goes through
     * this plugin instance.
     */
    private final AutoWorldReset plugin;

    public ResetManager(AutoWorldReset plugin) {
        this.plugin = plugin;
    }

    // ---------- Reset ----------

    public void resetWorld() {
        // Sicherstellen, dass wir auf dem Main-Thread sind
        if (!Bukkit.isPrimaryThread()) {
            // The world is unloaded, loaded and given commands through the server API, so a call
            // from another thread is queued as a main-thread task and this call returns at once;
            // the queued run reads the config again.
            Bukkit.getScheduler().runTask(plugin, this::resetWorld);
            return;
        }

        // The name is read on every call, so a config reload takes effect on the next reset
        // without rebuilding this object.
        String worldName = plugin.getConfig().getString("world-name");
        if (worldName == null || worldName.isEmpty()) {
            plugin.getLogger().warning("Keine Welt in der Config angegeben (key: world-name).");
            return;
        }

        // Pre-Reset Commands (z. B. @cmi-deletehomes-world <welt>)
        executeConfiguredCommands("pre-reset-commands", "Pre-Reset", worldName);

        // The pre-reset commands have already run by now, whatever the outcome; only the
        // post-reset commands depend on the restore succeeding.
        boolean success = restoreBackup(worldName);
        if (!success) {
            plugin.getLogger().warning("Reset fehlgeschlagen: Backup konnte nicht wiederhergestellt werden.");
            return;
        }

        // Post-Reset Commands
        executeConfiguredCommands("post-reset-commands", "Post-Reset", worldName);
    }

    // ---------- Backup ----------

    public boolean createBackup() {
        String worldName = plugin.getConfig().getString("world-name");
        if (worldName == null || worldName.isEmpty()) {
            plugin.getLogger().warning("Kein Weltname konfiguriert (key: world-name).");
            return false;
        }

        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        // The backup sits next to the world in the world container; for example world-name "farm"
        // with no backup.folder-name gives "farm_backup". restoreBackup builds the same path, so
        // both formulas must stay identical.
        File backupFolder = new File(Bukkit.getWorldContainer(), worldName + "_" + plugin.getConfig().getString("backup.folder-name", "backup"));

        if (!worldFolder.exists()) {
            plugin.getLogger().warning("Weltordner nicht gefunden: " + worldFolder.getAbsolutePath());
            return false;
        }

        try {
            // Welt speichern bevor kopiert wird
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                // Players are handled and the world saved so the copy holds the latest chunk data;
                // unlike restoreBackup, the world stays loaded here.
                handlePlayers(world);
                world.save();
            }

            // Alten Backup-Ordner loeschen
            if (backupFolder.exists()) {
                // copyFolder only creates and overwrites, so the old backup is removed first;
                // otherwise files that no longer exist in the world would survive in the backup.
                deleteFolder(backupFolder.toPath());
            }

            // copyFolder leaves out every file in SKIP_FILES, so the backup never contains
            // session.lock.
            copyFolder(worldFolder.toPath(), backupFolder.toPath());
            plugin.getLogger().info("Backup der Welt '" + worldName + "' erfolgreich erstellt.");
            return true;

        } catch (IOException e) {
            plugin.getLogger().severe("Fehler beim Erstellen des Backups: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // ---------- Restore ----------

    public boolean restoreBackup(String worldName) {
        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        File backupFolder = new File(Bukkit.getWorldContainer(), worldName + "_" + plugin.getConfig().getString("backup.folder-name", "backup"));

        // Without a backup folder nothing is touched: the world stays loaded and its files stay
        // unchanged.
        if (!backupFolder.exists()) {
            plugin.getLogger().warning("Backup-Ordner existiert nicht: " + backupFolder.getAbsolutePath()
                    + ". Bitte zuerst ein Backup mit '/awr backup' erstellen.");
            return false;
        }

        // Geladene Welt holen (falls vorhanden)
        World world = Bukkit.getWorld(worldName);

        // A world that is not loaded skips the player handling and unload and goes straight to
        // replacing its files.
        if (world != null) {
            // Spieler behandeln bevor entladen
            handlePlayers(world);

            // Welt speichern
            world.save();

            // Welt entladen
            if (!Bukkit.unloadWorld(world, false)) {
                // If the unload is refused, the method stops before any file is deleted, so the
                // loaded world keeps its current data.
                plugin.getLogger().warning("Welt konnte nicht entladen werden: " + worldName);
                return false;
            }
        }

        try {
            // Alte Weltdaten loeschen
            if (worldFolder.exists()) {
                // The whole folder is deleted before copying, so files that exist only in the
                // current world, and not in the backup, are gone after the restore.
                deleteFolder(worldFolder.toPath());
            }

            // Backup in Weltordner kopieren
            copyFolder(backupFolder.toPath(), worldFolder.toPath());

            // Welt neu laden
            World newWorld = Bukkit.createWorld(new WorldCreator(worldName));
            if (newWorld == null) {
                plugin.getLogger().severe("Welt '" + worldName + "' konnte nach Restore nicht geladen werden!");
                return false;
            }

            plugin.getLogger().info("Backup der Welt '" + worldName + "' erfolgreich wiederhergestellt.");
            return true;

        } catch (IOException e) {
            plugin.getLogger().severe("Fehler beim Wiederherstellen: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // ---------- Spieler behandeln ----------

    private void handlePlayers(World world) {
        // The mode is upper-cased, so "kick" and "KICK" choose the same branch.
        String mode = plugin.getConfig().getString("handle-players", "TELEPORT").toUpperCase();

        // Default-Welt (Ziel fuer Teleport)
        World fallback = Bukkit.getWorlds().get(0);

        for (Player player : world.getPlayers()) {
            switch (mode) {
                case "KICK" -> {
                    String kickMsg = plugin.getLangMessage("kick-message", "&cDie Welt wird zurückgesetzt.");
                    player.kickPlayer(ChatColor.translateAlternateColorCodes('&', kickMsg));
                }
                case "TELEPORT" -> {
                    player.teleport(fallback.getSpawnLocation());
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                            plugin.getLangMessage("teleport-message", "&cDie Welt wird zurückgesetzt. Du wurdest sicher teleportiert.")));
                }
                // Behaves like TELEPORT in this code; only the fallback message text differs, and
                // both branches read the teleport-message key.
                case "TELEPORT_BACK" -> {
                    player.teleport(fallback.getSpawnLocation());
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                            plugin.getLangMessage("teleport-message", "&cDie Welt wird zurückgesetzt. Du wurdest vorübergehend teleportiert.")));
                }
                default -> {
                    // An unknown mode logs this warning once for each player in the world and
                    // teleports without sending a message.
                    plugin.getLogger().warning("Unbekannter handle-players Modus: '" + mode + "'. Verwende TELEPORT.");
                    player.teleport(fallback.getSpawnLocation());
                }
            }
        }
    }

    // ---------- Pre/Post commands ----------

    private void executeConfiguredCommands(String pathPrefix, String label, String worldName) {
        // Each command block stays off unless its enabled flag is set to true.
        if (!plugin.getConfig().getBoolean(pathPrefix + ".enabled", false)) {
            return;
        }

        List<String> commands = plugin.getConfig().getStringList(pathPrefix + ".commands");
        if (commands.isEmpty()) {
            return;
        }

        String configuredHomeName = plugin.getConfig().getString("home-name", worldName);
        // home-name falls back to the world name when it is absent or blank; for example home-name
        // "" with world "farm" gives "farm" for {home}.
        String homeName = (configuredHomeName == null || configuredHomeName.isBlank()) ? worldName : configuredHomeName;

        for (String command : commands) {
            // Spezieller CMI-Hook: @cmi-deletehomes-world <world>
            if (command.startsWith("@cmi-deletehomes-world")) {
                String resolved = command
                        .replace("{world}", worldName)
                        .replace("{home}", homeName);
                String[] parts = resolved.split("\\s+");
                String targetWorld = parts.length >= 2 ? parts[1] : worldName;
                plugin.getLogger().info("Führe " + label + "-Spezialbefehl aus: CMI Homes in Welt '" + targetWorld + "' löschen");
                boolean success = deleteCmiHomesInWorldViaApi(targetWorld);
                if (!success) {
                    plugin.getLogger().warning("CMI API-Löschung fehlgeschlagen. Prüfe, ob CMI geladen ist und Homes vorhanden sind.");
                }
                // The hook line itself is never dispatched as a server command.
                continue;
            }

            // Spezieller Platzhalter {player} pro bekanntem Spielernamen ausfuehren
            if (command.contains("{player}")) {
                int executed = 0;
                for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
                    // Online players and those who have played before are kept; other offline
                    // entries are skipped.
                    if (!offlinePlayer.isOnline() && !offlinePlayer.hasPlayedBefore()) {
                        continue;
                    }

                    String playerName = offlinePlayer.getName();
                    if (playerName == null || playerName.isBlank()) {
                        continue;
                    }

                    String resolved = command
                            .replace("{world}", worldName)
                            .replace("{home}", homeName)
                            .replace("{player}", playerName);
                    plugin.getLogger().info("Führe " + label + "-Befehl aus: " + resolved);
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
                    executed++;
                }
                // The count covers only dispatched commands, so it is zero when no player
                // qualifies.
                plugin.getLogger().info(label + "-Befehl mit {player} für " + executed + " Spieler ausgeführt.");
                continue;
            }

            // Standard-Platzhalter ersetzen: {world}, {home}
            String resolved = command
                    .replace("{world}", worldName)
                    .replace("{home}", homeName);
            plugin.getLogger().info("Führe " + label + "-Befehl aus: " + resolved);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
        }
    }

    /**
     * Finds every home in the given world for every CMI user and removes each one with a console
     * command. It returns true whenever the reflection completes, even with zero homes found, and
     * false if CMI is missing or any Throwable escapes.
     */
    private boolean deleteCmiHomesInWorldViaApi(String worldName) {
        Plugin cmiPlugin = Bukkit.getPluginManager().getPlugin("CMI");
        if (cmiPlugin == null || !cmiPlugin.isEnabled()) {
            plugin.getLogger().warning("CMI ist nicht geladen oder nicht aktiv.");
            return false;
        }

        try {
            Class<?> cmiClass = Class.forName("com.Zrips.CMI.CMI");
            Method getInstance = cmiClass.getMethod("getInstance");
            // getInstance is static, so it is invoked with a null target.
            Object cmiInstance = getInstance.invoke(null);
            if (cmiInstance == null) {
                return false;
            }

            Object playerManager = invokeNoArg(cmiInstance, "getPlayerManager");
            if (playerManager == null) {
                plugin.getLogger().warning("CMI PlayerManager konnte nicht gefunden werden.");
                return false;
            }

            int removed = 0;
            int checked = 0;
            int usersCount = 0;

            // Users are keyed by player name, which is the name passed to the removehome command
            // below.
            Map<String, Object> users = collectCmiUsers(playerManager);
            for (Map.Entry<String, Object> entry : users.entrySet()) {
                String playerName = entry.getKey();
                Object user = entry.getValue();
                if (playerName == null || playerName.isBlank() || user == null) {
                    continue;
                }
                usersCount++;

                List<String> homesInWorld = getHomeNamesForWorld(user, worldName);
                checked += homesInWorld.size();

                for (String home : homesInWorld) {
                    // Home per Konsolenbefehl entfernen
                    String cmd = "cmi removehome " + home + " " + playerName;
                    // removed counts only the dispatches that returned true, so it can be lower
                    // than checked.
                    boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    if (ok) {
                        removed++;
                    }
                }
            }

            plugin.getLogger().info("CMI API: User geprüft=" + usersCount
                    + ", Homes in Welt '" + worldName + "' gefunden=" + checked
                    + ", entfernt=" + removed + ".");
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("CMI API-Integration fehlgeschlagen: " + t.getMessage());
            return false;
        }
    }

    /**
     * Tries three user-list getters in order and uses the first that returns non-null. Elements of
     * a Map (its values) or of a Collection are keyed by their extracted name, with the first one
     * kept when names repeat. Bukkit's offline players then fill in any names still missing.
     */
    private Map<String, Object> collectCmiUsers(Object playerManager) {
        Map<String, Object> result = new LinkedHashMap<>();

        // Moegliche Methodennamen fuer die Benutzerliste nacheinander ausprobieren
        Object usersObj = invokeNoArg(playerManager, "getAllUsers");
        if (usersObj == null) {
            usersObj = invokeNoArg(playerManager, "getUsers");
        }
        if (usersObj == null) {
            usersObj = invokeNoArg(playerManager, "getUsersMap");
        }

        // A result that is neither a Map nor a Collection, including null, adds nothing here, so
        // only the offline-player fallback below fills the map.
        if (usersObj instanceof Map<?, ?> map) {
            for (Object value : map.values()) {
                String name = extractCmiUserName(value);
                if (name != null && !name.isBlank()) {
                    result.putIfAbsent(name, value);
                }
            }
        } else if (usersObj instanceof Collection<?> collection) {
            for (Object value : collection) {
                String name = extractCmiUserName(value);
                if (name != null && !name.isBlank()) {
                    result.putIfAbsent(name, value);
                }
            }
        }

        // Fallback: ueber Bukkit Offline-Spieler aufloesen
        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (!offlinePlayer.isOnline() && !offlinePlayer.hasPlayedBefore()) {
                continue;
            }
            String playerName = offlinePlayer.getName();
            // Names that are already present are skipped, so a user from the list is never
            // replaced by one from getUser.
            if (playerName == null || playerName.isBlank() || result.containsKey(playerName)) {
                continue;
            }
            Object user = getCmiUser(playerManager, offlinePlayer, playerName);
            if (user != null) {
                result.put(playerName, user);
            }
        }

        return result;
    }

    /**
     * Tries getName, then getPlayerName, then the name of getOfflinePlayer, and returns the first
     * non-blank text; if none gives one, it returns null.
     */
    private String extractCmiUserName(Object cmiUser) {
        if (cmiUser == null) {
            return null;
        }
        Object name = invokeNoArg(cmiUser, "getName");
        if (name instanceof String s && !s.isBlank()) {
            return s;
        }
        Object playerName = invokeNoArg(cmiUser, "getPlayerName");
        if (playerName instanceof String s && !s.isBlank()) {
            return s;
        }
        Object offline = invokeNoArg(cmiUser, "getOfflinePlayer");
        if (offline instanceof OfflinePlayer op && op.getName() != null && !op.getName().isBlank()) {
            return op.getName();
        }
        return null;
    }

    /**
     * Asks for the user by UUID first, then by name, then by OfflinePlayer, and returns the first
     * non-null result. Because getMethod matches exact parameter types, only a getUser declared
     * with exactly one of these types can match.
     */
    private Object getCmiUser(Object playerManager, OfflinePlayer offlinePlayer, String playerName) {
        // Verschiedene getUser-Signaturen nacheinander ausprobieren
        Object user = invokeOneArg(playerManager, "getUser", UUID.class, offlinePlayer.getUniqueId());
        if (user != null) {
            return user;
        }
        user = invokeOneArg(playerManager, "getUser", String.class, playerName);
        if (user != null) {
            return user;
        }
        return invokeOneArg(playerManager, "getUser", OfflinePlayer.class, offlinePlayer);
    }

    private List<String> getHomeNamesForWorld(Object cmiUser, String worldName) {
        List<String> result = new ArrayList<>();

        // The home list is used only when getHomes returns a Map from home name to home object;
        // any other result gives an empty list.
        Object homesObj = invokeNoArg(cmiUser, "getHomes");
        if (homesObj instanceof Map<?, ?> homesMap) {
            for (Map.Entry<?, ?> entry : homesMap.entrySet()) {
                String homeName = String.valueOf(entry.getKey());
                Object homeObj = entry.getValue();
                if (homeName == null || homeName.isBlank() || homeObj == null) {
                    continue;
                }
                if (isHomeInWorld(homeObj, worldName)) {
                    result.add(homeName);
                }
            }
        }

        return result;
    }

    /**
     * All world comparisons ignore case. If no getter reports a world, the home counts as in the world
     * when the lower-cased world name occurs anywhere in its toString text.
     */
    private boolean isHomeInWorld(Object homeObj, String worldName) {
        String lowerWorld = worldName.toLowerCase();

        // Direkte Weltname-Getters
        Object worldNameObj = invokeNoArg(homeObj, "getWorldName");
        if (worldNameObj instanceof String s && s.equalsIgnoreCase(worldName)) {
            return true;
        }

        Object worldObj = invokeNoArg(homeObj, "getWorld");
        if (worldObj instanceof World w && w.getName().equalsIgnoreCase(worldName)) {
            return true;
        }
        if (worldObj instanceof String s && s.equalsIgnoreCase(worldName)) {
            return true;
        }

        // Once any getter returns a non-null value, the toString fallback is turned off; for
        // example, getWorldName "lobby" while checking "farm" sets this flag, and the method then
        // returns false unless a location getter matches.
        boolean worldReported = worldNameObj != null || worldObj != null;

        // Fallback ueber Location-ähnliches Feld
        Object locationObj = invokeNoArg(homeObj, "getLoc");
        if (locationObj == null) {
            locationObj = invokeNoArg(homeObj, "getLocation");
        }
        if (locationObj != null) {
            Object locWorld = invokeNoArg(locationObj, "getWorld");
            if (locWorld instanceof World w && w.getName().equalsIgnoreCase(worldName)) {
                return true;
            }
            Object locWorldName = invokeNoArg(locationObj, "getWorldName");
            if (locWorldName instanceof String s && s.equalsIgnoreCase(worldName)) {
                return true;
            }
            // Location getters that return a non-matching world also turn off the toString
            // fallback.
            worldReported |= locWorld != null || locWorldName != null;
        }

        // Letzter Schutz: toString-basierter Fallback
        return !worldReported && homeObj.toString().toLowerCase().contains(lowerWorld);
    }

    /**
     * Calls a public no-argument method, including an inherited one, by name. Any failure gives
     * null: a missing method, an access error, or an exception thrown by the method itself. So
     * callers cannot tell a null result from a method that does not exist.
     */
    private Object invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            // Making the method accessible allows a call to a public method declared on a class
            // that is not public.
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same contract as invokeNoArg, for a method with exactly one parameter of argType.
     */
    private Object invokeOneArg(Object target, String methodName, Class<?> argType, Object arg) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName, argType);
            method.setAccessible(true);
            return method.invoke(target, arg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ---------- Dateisystem ----------

    private void deleteFolder(Path path) throws IOException {
        // Deletes depth-first: children go before their directory, since Files.delete fails on a
        // directory that is not empty.
        if (Files.notExists(path)) return;

        if (Files.isDirectory(path)) {
            // The try-with-resources block closes the directory stream before the directory itself
            // is deleted.
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
                for (Path entry : entries) {
                    deleteFolder(entry);
                }
            }
        }

        Files.delete(path);
    }

    /**
     * Names are compared with the last path element at any depth, so a session.lock in any
     * subfolder is skipped as well.
     */
    private static final Set<String> SKIP_FILES = Set.of("session.lock");

    /**
     * Copies files into the target and creates directories there, overwriting files that already
     * exist. Errors for single files are collected so the rest of the tree still gets copied, and
     * one IOException at the end lists them all.
     */
    private void copyFolder(Path source, Path target) throws IOException {
        List<String> errors = new ArrayList<>();

        // Files.walk visits each directory before its contents, so a directory is always created
        // before its files are copied into it.
        Files.walk(source).forEach(src -> {
            // Gesperrte Dateien ueberspringen (z.B. session.lock von Bukkit)
            String fileName = src.getFileName() != null ? src.getFileName().toString() : "";
            if (SKIP_FILES.contains(fileName)) {
                plugin.getLogger().info("Ueberspringe gesperrte Datei beim Backup: " + fileName);
                return;
            }

            try {
                // Paths are mapped by their position relative to source; for example source
                // /srv/farm and src /srv/farm/region/r.0.0.mca give target/region/r.0.0.mca, and
                // source itself maps to target, which is created first.
                Path dest  = target.resolve(source.relativize(src));
                if (Files.isDirectory(src)) {
                    if (!Files.exists(dest)) {
                        Files.createDirectories(dest);
                    }
                } else {
                    Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                // The lambda cannot throw a checked IOException, so failures are recorded here and
                // reported after the walk.
                errors.add(src + " → " + e.getMessage());
            }
        });

        if (!errors.isEmpty()) {
            // A partly copied target remains on disk when this is thrown.
            throw new IOException("Fehler beim Kopieren folgender Dateien:\n" + String.join("\n", errors));
        }
    }
}
