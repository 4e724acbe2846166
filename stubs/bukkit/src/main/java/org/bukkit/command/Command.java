// Stand-in of the Bukkit API (no registry serves it): a command by its name in plugin.yml.
package org.bukkit.command;

public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
