// Stand-in of the Bukkit API (no registry serves it): creates a plug-in from its jar or folder, and switches it on and off.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    /** Reads plugin.yml from source and creates its main class through the loader that all plug-ins share. */
    public static JavaPlugin load(Server server, URL source, ClassLoader loader) throws ReflectiveOperationException, IOException {
        byte[] pluginYml = readResource(source, "plugin.yml");
        if (pluginYml == null) {
            throw new IOException("No plugin.yml in " + source);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(new ByteArrayInputStream(pluginYml));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, source);
        return plugin;
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }

    /** The named file of this one jar or folder, or null. */
    static byte[] readResource(URL source, String name) throws IOException {
        try (URLClassLoader own = new URLClassLoader(new URL[] {source}, null);
             InputStream in = own.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
