// Stand-in of the Bukkit API (no registry serves it): names the world to load or create.
package org.bukkit;

public class WorldCreator {

    private final String name;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
