// Stand-in of the Bukkit API (no registry serves it): the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private URL source;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    final void init(Server server, PluginDescriptionFile description, URL source) {
        this.server = server;
        this.description = description;
        this.source = source;
        this.dataFolder = new File(server.getWorldContainer(), "plugins/" + description.getName());
        this.logger = Logger.getLogger(description.getName());
    }

    /**
     * Runs the hook on every call; Bukkit skips an unchanged state and makes isEnabled false
     * before onDisable, not after.
     */
    final void setEnabled(boolean enabled) {
        if (enabled) {
            this.enabled = true;
            onEnable();
        } else {
            onDisable();
            this.enabled = false;
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Server getServer() {
        return server;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Unlike Bukkit, no defaults are taken from the jar's config.yml, so keys missing from the
     * file read as absent.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Copies config.yml out of the plug-in's jar, unless the data folder already holds one. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try {
            byte[] content = JavaPluginLoader.readResource(source, "config.yml");
            if (content == null) {
                throw new IOException("no config.yml in " + source);
            }
            dataFolder.mkdirs();
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
