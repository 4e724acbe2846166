// Stand-in of the Bukkit API (no registry serves it): a planned task.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
