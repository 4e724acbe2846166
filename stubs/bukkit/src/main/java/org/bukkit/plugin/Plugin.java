// Stand-in of the Bukkit API (no registry serves it): a loaded plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
