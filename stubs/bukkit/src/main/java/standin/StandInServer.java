// Stand-in of a Bukkit server, as no registry serves one: its folder is the world container, plugins/*.jar are
// loaded in one class loader, the console takes plug-in commands, "join <player> <world> [op]",
// "as <player> <command line>" and "stop", and the scheduler ticks 20 times a second.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Keeps players in memory and worlds as folders holding only session.lock, and fires no event but
 * PlayerJoinEvent, where a Bukkit server also fires login, world load and unload events. The
 * thread that constructs it is the one isPrimaryThread accepts.
 */
public class StandInServer implements Server {

    private final File folder;
    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private boolean stopped;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /** Starts the server in folder, with the first world, "world", loaded; the console and the log print to out. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        createWorld(new WorldCreator("world"));
    }

    public static void main(String[] args) throws Exception {
        File folder = new File("").getAbsoluteFile();
        StandInServer server = new StandInServer(folder, System.out);
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        List<URL> sources = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            sources.add(jar.toURI().toURL());
        }
        server.loadPlugins(sources);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of the input stops the server like "stop".
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (!server.stopped) {
            for (String line = lines.poll(); line != null && !server.stopped; line = lines.poll()) {
                try {
                    server.console(line);
                } catch (RuntimeException e) {
                    server.print("Cannot run '" + line + "': " + e);
                }
            }
            server.tick(1);
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
        System.exit(0);
    }

    /** Loads the plug-ins in one class loader, then enables them in that order. */
    public void loadPlugins(List<URL> sources) throws ReflectiveOperationException, IOException {
        ClassLoader loader = new URLClassLoader(sources.toArray(URL[]::new), getClass().getClassLoader());
        for (URL source : sources) {
            pluginManager.plugins.add(JavaPluginLoader.load(this, source, loader));
        }
        for (JavaPlugin plugin : pluginManager.plugins) {
            JavaPluginLoader.setEnabled(plugin, true);
        }
    }

    /** Runs one line typed at the console. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> join(words[1], words[2], words.length > 3 && words[3].equals("op"));
            case "as" -> dispatchCommand(players.get(words[1]), line.trim().split("\\s+", 3)[2]);
            case "stop" -> stop();
            default -> dispatchCommand(console, line);
        }
    }

    private void join(String name, String worldName, boolean op) {
        StandInPlayer player = new StandInPlayer(this, name, op, createWorld(new WorldCreator(worldName)));
        players.put(name, player);
        print(name + " joined " + worldName);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Disables every plug-in; the console loop then ends. */
    public void stop() {
        for (JavaPlugin plugin : pluginManager.plugins) {
            JavaPluginLoader.setEnabled(plugin, false);
        }
        stopped = true;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public void awaitAsyncTasks() throws InterruptedException {
        scheduler.awaitAsyncTasks();
    }

    synchronized void print(String line) {
        out.println(line);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed at false here, whereas a Bukkit server reads this from its settings.
        return false;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        // Holds only the players that joined during this run, online or not, whereas a Bukkit
        // server lists every player with saved data in the world folder.
        return players.values().toArray(OfflinePlayer[]::new);
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public File getWorldContainer() {
        return folder;
    }

    @Override
    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    /** Refuses the first world and a world that still has players; removes session.lock. */
    @Override
    public boolean unloadWorld(World world, boolean save) {
        // The save flag is ignored and no WorldUnloadEvent is fired, whereas a Bukkit server fires
        // that event and saves the world first when save is true.
        if (worlds.indexOf(world) <= 0 || !world.getPlayers().isEmpty()) {
            return false;
        }
        worlds.remove(world);
        new File(new File(folder, world.getName()), "session.lock").delete();
        return true;
    }

    /** Returns the loaded world, or loads it from its folder (made when absent) and writes session.lock. */
    @Override
    public World createWorld(WorldCreator creator) {
        World loaded = getWorld(creator.name());
        if (loaded != null) {
            return loaded;
        }
        File worldFolder = new File(folder, creator.name());
        try {
            worldFolder.mkdirs();
            Files.writeString(new File(worldFolder, "session.lock").toPath(), String.valueOf(System.currentTimeMillis()));
        } catch (IOException e) {
            print("Cannot load world " + creator.name() + ": " + e.getMessage());
            return null;
        }
        World world = new StandInWorld(this, creator.name());
        worlds.add(world);
        return world;
    }

    /** Runs a plug-in command by its name or alias; any other command is unknown. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase();
        for (JavaPlugin plugin : pluginManager.plugins) {
            for (Map.Entry<String, Map<String, Object>> command : plugin.getDescription().getCommands().entrySet()) {
                Object aliases = command.getValue() == null ? null : command.getValue().get("aliases");
                if (command.getKey().equalsIgnoreCase(label)
                        || (aliases instanceof List<?> list ? list.contains(label) : label.equals(aliases))) {
                    // Runs with no permission check and drops the boolean result, whereas Bukkit
                    // tests the command's permission first and sends its usage message when
                    // onCommand returns false.
                    plugin.onCommand(sender, new Command(command.getKey()), label, Arrays.copyOfRange(words, 1, words.length));
                    return true;
                }
            }
        }
        // Bukkit words its unknown-command reply differently, and it also accepts a label prefixed
        // with the plug-in name and a colon, which this lookup does not.
        sender.sendMessage("Unknown command: " + label);
        return false;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }
}
