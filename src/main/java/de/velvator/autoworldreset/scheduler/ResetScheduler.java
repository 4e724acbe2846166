package de.velvator.autoworldreset.scheduler;

import de.velvator.autoworldreset.AutoWorldReset;
import de.velvator.autoworldreset.ResetManager;
import de.velvator.autoworldreset.util.CronParserUtil;

import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plant automatische Welt-Resets basierend auf einem Cron-Ausdruck und
 * startet sie über den Bukkit-Scheduler.
 */
public class ResetScheduler {

    private final AutoWorldReset plugin;
    private final ResetManager resetManager;
    private BukkitTask task;
    private boolean stopped = false;

    public ResetScheduler(AutoWorldReset plugin, ResetManager resetManager) {
        this.plugin = plugin;
        this.resetManager = resetManager;
    }

    /**
     * Startet den Scheduler: Berechnet die nächste Ausführungszeit aus der
     * Cron-Konfiguration und plant entsprechend einen Bukkit-Task.
     */
    public void start() {
        this.stopped = false;
        scheduleNextReset();
    }

    /**
     * Berechnet die nächste Ausführungszeit basierend auf des Cron-Ausdrucks
     * und plant einen einzelnen Bukkit-Task für diese Verzögerung.
     */
    private void scheduleNextReset() {
        if (stopped) return;

        String cron = plugin.getConfig().getString("scheduler.cron");
        if (cron == null || cron.isBlank()) {
            plugin.getLogger().warning("Kein Cron-Ausdruck unter 'scheduler.cron' konfiguriert!");
            return;
        }

        Duration delay = CronParserUtil.parseCronToDelay(cron);
        if (delay == null) {
            plugin.getLogger().warning("Ungültiger Cron-Ausdruck: '" + cron + "'. Scheduler wird nicht gestartet.");
            return;
        }

        if (delay.isZero() || delay.isNegative()) {
            // Fallback: in 1 Minute neu berechnen
            plugin.getLogger().warning("Berechneter Delay ist 0 oder negativ – Reset wird übersprungen, nächsten Termin berechnen.");
            // Skips this reset and recalculates after 20 × 60 = 1200 ticks, which is one minute.
            task = Bukkit.getScheduler().runTaskLater(plugin, this::scheduleNextReset, 20L * 60);
            return;
        }

        // Bukkit runs 20 ticks per second and sub-second parts are dropped, so a delay of 90.7 s
        // becomes 90 × 20 = 1800 ticks.
        long ticks = delay.getSeconds() * 20L;
        plugin.getLogger().info("Nächster geplanter Reset in " + delay.toHours() + "h " +
                (delay.toMinutes() % 60) + "min (" + ticks + " Ticks).");

        // One-shot task, so the next delay is only calculated after the reset has finished.
        task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (stopped) return;
            // The task has run, so the scheduler counts as running again only once a next one is planned.
            task = null;
            plugin.getLogger().info("Geplanter Reset wird jetzt ausgeführt...");
            resetManager.resetWorld();
            // Nächsten Termin direkt nach dem Reset planen
            scheduleNextReset();
        }, ticks);
    }

    /**
     * Stoppt den Scheduler und bricht geplante Tasks ab.
     */
    public void stop() {
        // Set before cancelling so that a task already executing sees the flag and schedules no
        // follow-up.
        this.stopped = true;
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public boolean isRunning() {
        // Stays false when no task was ever scheduled, for example with a missing or invalid cron
        // expression.
        return !stopped && task != null;
    }
}
