// Stand-in of a Bukkit server's scheduler: tasks run on the main thread when their tick comes, 20 ticks a second.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps its own tick count, which moves only when tick is called, and starts each async task at
 * once on a new thread. It ignores the plug-in argument of every method, whereas Bukkit refuses
 * tasks from a disabled plug-in.
 */
public class StandInScheduler implements BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private final List<Thread> asyncThreads = new ArrayList<>();
    private long currentTick;

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long dueTick;
        private volatile boolean cancelled;

        private Task(Runnable runnable, long dueTick) {
            this.runnable = runnable;
            this.dueTick = dueTick;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        private void run() {
            if (cancelled) {
                return;
            }
            try {
                runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        Task planned = new Task(task, currentTick + Math.max(1, delay));
        tasks.add(planned);
        return planned;
    }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task started = new Task(task, currentTick);
        Thread thread = new Thread(started::run, "async-task");
        asyncThreads.add(thread);
        thread.start();
        return started;
    }

    /** Advances one tick and runs, in the order they were planned, the tasks that are due. */
    void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(task -> task.dueTick <= currentTick).toList();
            tasks.removeAll(due);
        }
        due.forEach(Task::run);
    }

    /** Waits until every task started on another thread has ended. */
    void awaitAsyncTasks() throws InterruptedException {
        List<Thread> threads;
        synchronized (this) {
            threads = List.copyOf(asyncThreads);
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }
}
