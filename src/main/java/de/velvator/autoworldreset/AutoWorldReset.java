/*
 * Bukkit plugin entry point that builds a ResetManager and a ResetScheduler sharing it, can
 * restore a backup of the configured world shortly after startup, and sends the /autoworldreset
 * subcommands to them. On enable, config.yml is saved before lang.yml is loaded, so message
 * lookups can fall back from lang.yml to config.yml. An asynchronous update check fetches a JSON
 * version and compares it numerically with the plugin's own version. If the fetched version is
 * newer, it is stored in latestVersion and online operators are told on the main thread, while the
 * join listener reads the same field to tell operators who join later. The reload subcommand
 * rebuilds the manager and scheduler from the freshly read config.
 */
package de.velvator.autoworldreset;

import de.velvator.autoworldreset.scheduler.ResetScheduler;
import org.bstats.bukkit.Metrics;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONObject;

public class AutoWorldReset extends JavaPlugin {

    private ResetManager resetManager;
    private ResetScheduler scheduler;
    private FileConfiguration langConfig;
    private Metrics metrics;
    /**
     * Stays null until the update check finds a newer release, and the join listener only notifies
     * when it is set; it is written from the async task's callback and read on the main thread.
     */
    private String latestVersion = null;
    private static final int RESOURCE_ID = 127822;

    @Override
    public void onEnable() {
        // The listener is an inner class, so it can read latestVersion once the update check fills
        // it in.
        this.getServer().getPluginManager().registerEvents(new UpdateNotifyListener(), this);

        // Config & Sprache laden
        this.saveDefaultConfig();
        loadLangConfig();

        // Manager initialisieren
        this.resetManager = new ResetManager(this);
        // The scheduler is given this same manager instance, and reload replaces both together so
        // they never point at different managers.
        this.scheduler = new ResetScheduler(this, this.resetManager);

        // Auto-Reset beim Start?
        boolean autoReset = this.getConfig().getBoolean("auto-reset-on-startup", false);
        if (autoReset) {
            // Runs on the main thread after 200 ticks (about ten seconds at the normal 20 ticks
            // per second), well after onEnable has returned.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                String worldName = this.getConfig().getString("world-name");
                // A missing or empty world-name skips the restore and only logs a warning.
                if (worldName != null && !worldName.isEmpty()) {
                    boolean success = resetManager.restoreBackup(worldName);
                    if (success)
                        this.getLogger().info("Backup beim Serverstart erfolgreich wiederhergestellt.");
                    else
                        this.getLogger().warning("Backup konnte beim Serverstart nicht wiederhergestellt werden.");
                } else {
                    this.getLogger().warning("auto-reset-on-startup ist aktiv, aber 'world-name' ist nicht konfiguriert!");
                }
            }, 200L);
        }

        // Without scheduler.enabled the scheduler stays idle until the start subcommand runs it.
        if (this.getConfig().getBoolean("scheduler.enabled")) {
            this.scheduler.start();
        }

        // bStats aktivieren
        int pluginId = 26874;
        this.metrics = new Metrics(this, pluginId);
        this.getLogger().info("bStats initialisiert.");

        // The callback runs on the async thread; an empty string means the check failed or the
        // response had no name, and it is ignored.
        getLatestVersion(latest -> {
            if (latest == null || latest.isEmpty()) return;
            String current = this.getDescription().getVersion();
            // Strips a leading v, an optional dot and spaces, case-insensitively, so "v1.2.3"
            // becomes "1.2.3" and "V. 2.0" becomes "2.0".
            String normalizedLatest = latest.replaceFirst("(?i)^v\\.?\\s*", "").trim();
            String normalizedCurrent = current.replaceFirst("(?i)^v\\.?\\s*", "").trim();

            if (isNewerVersion(normalizedLatest, normalizedCurrent)) {
                // The raw, unnormalized string is stored, so join messages show exactly what the
                // server returned.
                this.latestVersion = latest;
                this.getLogger().info("Neue Version verfügbar: " + latest + " (aktuell: " + current + ")");
                this.getLogger().info("Download: https://www.spigotmc.org/resources/" + RESOURCE_ID + "/");
                // Goes back to the main thread before reading online players and sending them
                // messages, since the Bukkit API is not meant to be used from async tasks.
                Bukkit.getScheduler().runTask(this, () -> {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.isOp()) {
                            notifyUpdateToPlayer(player, latest, current);
                        }
                    }
                });
            }
        });

        this.getLogger().info("AutoWorldReset wurde aktiviert.");
    }

    @Override
    public void onDisable() {
        // Guards against a disable that happens before onEnable got as far as creating the
        // scheduler.
        if (this.scheduler != null) {
            this.scheduler.stop();
        }
        this.getLogger().info("AutoWorldReset wurde deaktiviert.");
    }

    // --- Sprachdatei laden & erstellen ---
    private void loadLangConfig() {
        File langFile = new File(getDataFolder(), "lang.yml");
        // The file is only written when missing, so edits are kept; keys added to the defaults
        // later are not merged into an existing file, and getLangMessage's config.yml fallback
        // covers them.
        if (!langFile.exists()) {
            getDataFolder().mkdirs();
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.set("messages.resetting", "&eDie Welt wird zurückgesetzt...");
            defaults.set("messages.finished", "&aWelt wurde erfolgreich zurückgesetzt!");
            defaults.set("messages.no_permission", "&cDu hast keine Berechtigung, diesen Befehl auszuführen.");
            defaults.set("messages.invalid_command", "&cUngültiger Befehl oder Argument.");
            defaults.set("messages.kick-message", "&cDie Welt wird zurückgesetzt, du wurdest gekickt.");
            defaults.set("messages.teleport-message", "&cDie Welt wird zurückgesetzt. Du wurdest sicher teleportiert.");
            try {
                defaults.save(langFile);
                getLogger().info("lang.yml wurde automatisch erstellt.");
            } catch (IOException e) {
                getLogger().warning("lang.yml konnte nicht erstellt werden: " + e.getMessage());
            }
        }
        langConfig = YamlConfiguration.loadConfiguration(langFile);
    }

    /**
     * Lookup order is lang.yml messages.key if the key exists, then config.yml messages.key, then
     * defaultValue; for example no_permission missing from both files yields the caller's default
     * text.
     */
    public String getLangMessage(String key, String defaultValue) {
        if (langConfig != null && langConfig.contains("messages." + key)) {
            return langConfig.getString("messages." + key, defaultValue);
        }
        // Fallback zu config.yml, falls der Schlüssel in lang.yml fehlt
        return getConfig().getString("messages." + key, defaultValue);
    }

    // --- Update-Check ---
    private void getLatestVersion(Consumer<String> consumer) {
        // Never blocks the server thread; the consumer is called on this async thread with either
        // the trimmed name or "" after any exception.
        this.getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                // The endpoint can be overridden with update-check-url; the default is built from
                // RESOURCE_ID.
                HttpURLConnection con = (HttpURLConnection) new URL(getConfig().getString("update-check-url",
                        "https://api.spiget.org/v2/resources/" + RESOURCE_ID + "/versions/latest")
                ).openConnection();
                con.setRequestMethod("GET");
                con.addRequestProperty("User-Agent", "AutoWorldReset-UpdateChecker/1.0");
                // Five-second connect and read timeouts limit how long the async task can hang.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);

                try (Scanner scanner = new Scanner(con.getInputStream())) {
                    // The "\\A" delimiter makes next() return the whole body as one token; an
                    // empty body throws, which the catch turns into "".
                    String response = scanner.useDelimiter("\\A").next();
                    JSONObject json = new JSONObject(response);
                    // A response without "name" yields "", which the onEnable callback ignores.
                    String versionName = json.optString("name", "").trim();
                    consumer.accept(versionName);
                }
            } catch (Exception e) {
                getLogger().warning("Update-Check fehlgeschlagen: " + e.getMessage());
                consumer.accept("");
            }
        });
    }

    /**
     * Compares dot-separated parts numerically, padding the shorter one with zeros: "1.10" against
     * "1.9" returns true at 10 > 9, and "1.2" against "1.2.0" is equal and returns false.
     */
    private boolean isNewerVersion(String latest, String current) {
        try {
            String[] latestParts = latest.split("\\.");
            String[] currentParts = current.split("\\.");
            int length = Math.max(latestParts.length, currentParts.length);
            for (int i = 0; i < length; i++) {
                int l = (i < latestParts.length) ? Integer.parseInt(latestParts[i]) : 0;
                int c = (i < currentParts.length) ? Integer.parseInt(currentParts[i]) : 0;
                if (l > c) return true;
                if (l < c) return false;
            }
            return false;
        } catch (NumberFormatException e) {
            // A non-numeric part such as "1.2-beta" throws, and then any case-insensitive
            // difference counts as newer.
            return !latest.equalsIgnoreCase(current);
        }
    }

    private void notifyUpdateToPlayer(Player player, String latest, String current) {
        player.sendMessage("§aEine neue Version von §e" + this.getDescription().getName() +
                " §aist verfügbar: §e" + latest + " §7(aktuell: " + current + ")");
        player.sendMessage("§eDownload: §bhttps://www.spigotmc.org/resources/" + RESOURCE_ID + "/");
    }

    /**
     * Only operators are told, and only after the update check has set latestVersion.
     */
    public class UpdateNotifyListener implements Listener {

        @EventHandler
        public void onPlayerJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            if (player.isOp() && latestVersion != null) {
                notifyUpdateToPlayer(player, latestVersion, getDescription().getVersion());
            }
        }
    }

    // --- Command Handling ---
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before anything else, so even the usage text is hidden from
        // senders without autoworldreset.use.
        if (!sender.hasPermission("autoworldreset.use")) {
            sender.sendMessage(color(getLangMessage("no_permission", "&cDu hast keine Berechtigung.")));
            return true;
        }

        if (!command.getName().equalsIgnoreCase("autoworldreset")) return false;

        if (args.length == 0) {
            sender.sendMessage("§eBenutze: /autoworldreset <reset|backup|restore|reload|start|stop|status>");
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so "RESET" and "reset" behave the same.
        switch (args[0].toLowerCase()) {
            case "reset" -> {
                sender.sendMessage(color(getLangMessage("resetting", "&eDie Welt wird zurückgesetzt...")));
                // The sender's reply goes out at once, while the reset itself runs on the next
                // tick and its outcome is not reported back here.
                Bukkit.getScheduler().runTask(this, () -> resetManager.resetWorld());
            }
            case "backup" -> {
                sender.sendMessage("§eBackup wird erstellt...");
                // The backup result is sent to the sender from inside the task, after createBackup
                // has returned.
                Bukkit.getScheduler().runTask(this, () -> {
                    boolean success = resetManager.createBackup();
                    sender.sendMessage(success
                            ? "§aBackup erfolgreich erstellt."
                            : "§cBackup konnte nicht erstellt werden. Siehe Konsole für Details.");
                });
            }
            case "restore" -> {
                sender.sendMessage("§eBackup wird wiederhergestellt...");
                Bukkit.getScheduler().runTask(this, () -> {
                    // world-name is read when the task runs, so it reflects the config as of that
                    // tick.
                    String worldName = getConfig().getString("world-name");
                    boolean success = resetManager.restoreBackup(worldName);
                    sender.sendMessage(success
                            ? "§aBackup erfolgreich wiederhergestellt."
                            : "§cBackup konnte nicht wiederhergestellt werden. Siehe Konsole für Details.");
                });
            }
            case "reload" -> {
                // Config and lang are reloaded first so the new manager and scheduler see fresh
                // values, and the old scheduler is stopped before it is replaced so two never run
                // at once.
                reloadConfig();
                loadLangConfig();
                this.resetManager = new ResetManager(this);
                if (scheduler != null) scheduler.stop();
                scheduler = new ResetScheduler(this, this.resetManager);
                if (getConfig().getBoolean("scheduler.enabled"))
                    scheduler.start();
                sender.sendMessage("§aKonfiguration erfolgreich neu geladen.");
                getLogger().info(sender.getName() + " hat die Konfiguration neu geladen.");
            }
            case "start" -> {
                // Start checks isRunning first to avoid a double start, while stop is sent
                // unconditionally.
                if (scheduler.isRunning()) {
                    sender.sendMessage("§eScheduler läuft bereits.");
                } else {
                    scheduler.start();
                    sender.sendMessage("§aScheduler gestartet.");
                }
            }
            case "stop" -> {
                scheduler.stop();
                sender.sendMessage("§cScheduler gestoppt.");
            }
            case "status" -> {
                // Reports the live scheduler state plus config values, with fallback text when a
                // key is absent.
                sender.sendMessage("§eScheduler: " + (scheduler.isRunning() ? "§aAktiv" : "§cInaktiv"));
                sender.sendMessage("§eWelt: §f" + getConfig().getString("world-name", "nicht konfiguriert"));
                sender.sendMessage("§eCron: §f" + getConfig().getString("scheduler.cron", "-"));
            }
            default -> sender.sendMessage(color(getLangMessage("invalid_command", "&cUngültiger Befehl oder Argument.")));
        }
        return true;
    }

    /**
     * After a reload this returns the new instance, so callers that kept the old reference still
     * hold the old manager.
     */
    public ResetManager getResetManager() {
        return resetManager;
    }

    /**
     * Turns &-style codes into section-sign codes; lang messages are written with &, while the
     * literal replies above already use section signs.
     */
    private String color(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
