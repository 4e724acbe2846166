/*
 * Runs the AutoWorldReset plug-in end to end on a StandInServer. Each test writes config files
 * into a fresh temporary folder, loads the compiled plug-in from target/classes, types console
 * lines with one tick after each, and then checks the captured console text and the files left on
 * disk. All console text goes into one buffer, and type() clears that buffer before its lines run,
 * so what it returns belongs to those lines alone. Update checks either go to a local HttpServer
 * that a test starts or are refused on a loopback port. After each test, pending asynchronous
 * tasks are awaited and every local HttpServer is stopped.
 */
package de.velvator.autoworldreset;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Zrips.CMI.CMI;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each job as a server owner runs it: the plug-in from target/classes enabled by the stand-in server in a temporary
 * folder, console lines typed, ticks advanced, and what comes back read from the console and the folder.
 */
class AutoWorldResetTest {

    /**
     * The compiled plug-in classes and resources. Plug-ins are loaded from here, and
     * enableWritesConfigAndLang compares the shipped config.yml in this folder with the one
     * written to disk.
     */
    private static final Path CLASSES = Path.of("target/classes");
    /** Holds a port on this machine without listening on it, so asking it is refused. */
    private static final Socket CLOSED_PORT = new Socket();
    /**
     * Filled in once by noCallsOut before any test runs. newServer writes it into every config
     * that names no update-check-url of its own.
     */
    private static int closedPort;

    /**
     * JUnit gives each test its own empty folder. It serves as the server's root, so plugins/… and
     * world folders such as farm/ both live here and nothing carries over between tests.
     */
    @TempDir
    Path dir;
    /**
     * Read back as UTF-8, so the § colour signs and umlauts in the expected texts compare
     * correctly.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Every HttpServer opened by serveLatest, so that end() can stop them all.
     */
    private final List<HttpServer> httpServers = new ArrayList<>();
    /**
     * The most recent server. A second call to start or newServer replaces it, and from then on
     * every helper talks only to the new one.
     */
    private StandInServer server;

    @BeforeAll
    static void noCallsOut() throws IOException {
        // Port 0 lets the system pick a free loopback port. The socket stays bound but never
        // listens, so the port stays reserved and any connection to it is refused.
        CLOSED_PORT.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        closedPort = CLOSED_PORT.getLocalPort();
        // The shipped config.yml names the remote update-check address: it is asked through a proxy where nothing listens.
        System.setProperty("https.proxyHost", "127.0.0.1");
        // Only https connections use these properties, so the plain http loopback URLs written by
        // newServer and serveLatest go straight to their ports.
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
    }

    @AfterEach
    void end() throws InterruptedException {
        // Every test creates a server through start or newServer, so server is set here. Awaiting
        // its asynchronous work first lets that work finish before the HTTP servers stop and the
        // folder is removed.
        server.awaitAsyncTasks();
        // A delay of 0 stops each server at once, without waiting for open exchanges.
        httpServers.forEach(http -> http.stop(0));
    }

    /** Writes config.yml (when given) and bStats' config, and starts the server without plug-ins. */
    private void newServer(String config) throws IOException, InterruptedException {
        // The earlier server's tasks are drained so that they finish before the new server starts
        // using the same folder and output buffer.
        if (server != null) {
            server.awaitAsyncTasks();
        }
        // This file is written before every server starts. metricsWriteBStatsConfig then expects a
        // serverUuid to have been added to it on enable.
        write("plugins/bStats/config.yml", "enabled: false\n");
        if (config != null) {
            write("plugins/AutoWorldReset/config.yml",
                    (config.contains("update-check-url") ? "" : "update-check-url: http://127.0.0.1:" + closedPort + "/\n") + config);
        }
        // Autoflush (true) makes each printed line reach the buffer before the next assertion
        // reads it.
        server = new StandInServer(dir.toFile(), new PrintStream(output, true, UTF_8));
    }

    /**
     * Extra sources come after target/classes, such as the code location of the CMI classes in
     * resetDeletesCmiHomesInTheWorld.
     */
    private void start(String config, URL... morePlugins) throws Exception {
        newServer(config);
        // List.of gives an immutable list, hence the ArrayList copy before addAll.
        List<URL> sources = new ArrayList<>(List.of(CLASSES.toUri().toURL()));
        sources.addAll(List.of(morePlugins));
        server.loadPlugins(sources);
    }

    /** Types the lines at the console, one tick after each, and returns what they printed. */
    private String type(String... lines) {
        // Clearing first drops the enable messages and earlier output. Tests that check enable
        // messages therefore read output() before they call type.
        output.reset();
        for (String line : lines) {
            server.console(line);
            // One tick after each line lets work scheduled for the next tick run before the next
            // line is typed.
            server.tick(1);
        }
        return output();
    }

    private String output() {
        return output.toString(UTF_8);
    }

    private void write(String file, String content) throws IOException {
        // Parent folders are created first, so nested paths such as farm/region/r.0.0.mca can be
        // written into an empty folder.
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), content);
    }

    private String read(String file) throws IOException {
        return Files.readString(dir.resolve(file));
    }

    /**
     * Answers every path with status 200 and the given JSON. It returns a config line pointing at
     * this server, and because that line names update-check-url, newServer adds no refused line
     * beside it.
     */
    private String serveLatest(String json) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = json.getBytes(UTF_8);
            // The second argument sets a fixed Content-Length equal to the body size, and it must
            // be sent before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        httpServers.add(http);
        return "update-check-url: http://127.0.0.1:" + http.getAddress().getPort() + "/\n";
    }

    @Test
    void enableWritesConfigAndLang() throws Exception {
        start(null);
        // Without a given config, the file on disk must match the shipped one exactly as text.
        assertEquals(Files.readString(CLASSES.resolve("config.yml")), read("plugins/AutoWorldReset/config.yml"));
        assertTrue(read("plugins/AutoWorldReset/lang.yml").contains("no_permission"));
        assertTrue(output().contains("AutoWorldReset wurde aktiviert."));
    }

    @Test
    void stopDisablesPluginAndScheduler() throws Exception {
        start("scheduler:\n  enabled: true\n  cron: '* * * * *'\n");
        type("stop");
        // 2400 ticks are two minutes at 20 ticks per second, which covers two due times of the
        // every-minute cron. A scheduler still running after stop would therefore print.
        server.tick(20 * 120);
        assertTrue(output().contains("AutoWorldReset wurde deaktiviert."));
        assertFalse(output().contains("Geplanter Reset"));
    }

    @Test
    void commandWithoutArgumentShowsUsage() throws Exception {
        start("world-name: farm\n");
        assertTrue(type("awr").contains("Benutze: /autoworldreset <reset|backup|restore|reload|start|stop|status>"));
    }

    @Test
    void backupCopiesWorldFolderWithoutSessionLock() throws Exception {
        start("world-name: farm\n");
        String out = type("awr backup");
        // No farm folder exists yet, so the backup must fail and print both messages.
        assertTrue(out.contains("Weltordner nicht gefunden") && out.contains("Backup konnte nicht erstellt werden"), out);
        // The test expects joining to load farm, which leaves a session.lock in it. The backup
        // must copy the region data but leave that lock out.
        type("join alice farm");
        write("farm/region/r.0.0.mca", "land");
        assertTrue(type("awr backup").contains("Backup erfolgreich erstellt."));
        assertEquals("land", read("farm_backup/region/r.0.0.mca"));
        assertFalse(Files.exists(dir.resolve("farm_backup/session.lock")));
    }

    @Test
    void restoreReplacesWorldFolderWithBackup() throws Exception {
        start("world-name: farm\n");
        type("join alice farm");
        write("farm/region/r.0.0.mca", "land");
        type("awr backup");
        write("farm/region/r.0.0.mca", "abgebaut");
        write("farm/neu.dat", "neu");
        assertTrue(type("awr restore").contains("Backup erfolgreich wiederhergestellt."));
        assertEquals("land", read("farm/region/r.0.0.mca"));
        assertFalse(Files.exists(dir.resolve("farm/neu.dat")));
        assertTrue(Files.exists(dir.resolve("farm/session.lock")), "world loaded again");
    }

    @Test
    void restoreFailsWithoutTouchingWorldFolder() throws Exception {
        start("world-name: farm\n");
        type("join alice farm");
        write("farm/level.dat", "farm");
        // No farm_backup exists, so the restore must fail and leave level.dat as it was.
        assertTrue(type("awr restore").contains("Backup konnte nicht wiederhergestellt werden"));
        assertEquals("farm", read("farm/level.dat"));

        // After the reload the target is world. The test expects that world cannot be unloaded, so
        // the restore must stop before touching its folder even though world_backup exists.
        write("plugins/AutoWorldReset/config.yml", "world-name: world\n");
        write("world/level.dat", "world");
        write("world_backup/level.dat", "backup");
        String out = type("awr reload", "awr restore");
        assertTrue(out.contains("Welt konnte nicht entladen werden: world"));
        assertTrue(out.contains("Backup konnte nicht wiederhergestellt werden"));
        assertEquals("world", read("world/level.dat"));
    }

    @Test
    void resetRunsCommandsAroundRestore() throws Exception {
        start("world-name: farm\nhome-name: basis\n"
                + "pre-reset-commands:\n  enabled: true\n  commands: ['vorher {world} {home}']\n"
                + "post-reset-commands:\n  enabled: true\n  commands: ['nachher {world}']\n");
        type("join alice farm");
        String out = type("awr reset");
        // Without a backup the restore fails, so the pre-reset command runs but no post-reset
        // command does.
        assertTrue(out.contains("vorher farm basis") && out.contains("Reset fehlgeschlagen"), out);
        assertFalse(out.contains("nachher"), "no post-reset commands after a failed restore");

        type("awr backup");
        out = type("awr reset");
        int resetting = out.indexOf("Die Welt wird zurückgesetzt...");
        int pre = out.indexOf("Pre-Reset-Befehl aus: vorher farm basis");
        int restored = out.indexOf("Backup der Welt 'farm' erfolgreich wiederhergestellt.");
        int post = out.indexOf("Post-Reset-Befehl aus: nachher farm");
        // If any message is missing, indexOf gives -1 and breaks the chain. For example, pre = -1
        // makes resetting < pre false, so all four messages must be present and in this order.
        assertTrue(resetting >= 0 && resetting < pre && pre < restored && restored < post, out);
    }

    @Test
    void resetCommandsReplacePlayerOncePerKnownPlayerAndBlankHome() throws Exception {
        start("world-name: farm\nhome-name: ' '\nhandle-players: KICK\n"
                + "pre-reset-commands:\n  enabled: true\n  commands: ['gruss {player} {home}']\n");
        type("join alice farm", "join bob world", "awr backup");
        String out = type("awr reset");
        // The blank home-name is expected to fall back to the world name, so {home} becomes farm.
        // bob, who is in world, and the kicked alice both get the command, once each.
        assertTrue(out.contains("gruss alice farm") && out.contains("gruss bob farm"), "kicked alice is known too: " + out);
        assertTrue(out.contains("Pre-Reset-Befehl mit {player} für 2 Spieler ausgeführt."), out);
    }

    @Test
    void resetDeletesCmiHomesInTheWorld() throws Exception {
        String config = "world-name: farm\npre-reset-commands:\n  enabled: true\n  commands: ['@cmi-deletehomes-world {world}']\n";
        // The CMI classes are loaded as a second plug-in from the location their class was loaded
        // from.
        start(config, CMI.class.getProtectionDomain().getCodeSource().getLocation());
        type("cmi sethome base alice farm", "cmi sethome mine bob farm", "cmi sethome spawn alice world",
                "cmi sethome cave bob farm_nether", "join alice farm", "awr backup");
        // Only the two homes in farm are counted. The second reset finds none, which shows they
        // were really removed.
        assertTrue(type("awr reset").contains("Homes in Welt 'farm' gefunden=2, entfernt=2."));
        assertTrue(type("awr reset").contains("Homes in Welt 'farm' gefunden=0, entfernt=0."));
        // Removing these homes still succeeds, so homes in world and in farm_nether, whose name
        // only starts with farm, were kept.
        assertTrue(type("cmi removehome spawn alice").contains("Home spawn of alice removed."), "home in world kept");
        assertTrue(type("cmi removehome cave bob").contains("Home cave of bob removed."), "home in farm_nether kept");

        // A new server without CMI on the source list: the special command is reported as
        // unavailable while the reset still completes.
        start(config);
        String out = type("awr reset");
        assertTrue(out.contains("CMI ist nicht geladen") && out.contains("erfolgreich wiederhergestellt"), out);
    }

    @Test
    void handlePlayersByMode() throws Exception {
        start("world-name: farm\n");
        // Each row holds a mode name and the line it must print. The lower-case teleport_back and
        // the unknown ANDERS both teleport, the unknown one with a warning.
        String[][] modes = {
            {"KICK", "alice was kicked: §cDie Welt wird zurückgesetzt, du wurdest gekickt."},
            {"TELEPORT", "[alice] §cDie Welt wird zurückgesetzt. Du wurdest sicher teleportiert."},
            {"teleport_back", "[alice] §cDie Welt wird zurückgesetzt. Du wurdest sicher teleportiert."},
            {"ANDERS", "Unbekannter handle-players Modus: 'ANDERS'. Verwende TELEPORT."},
        };
        for (String[] mode : modes) {
            write("plugins/AutoWorldReset/config.yml", "world-name: farm\nhandle-players: " + mode[0] + "\n");
            String out = type("awr reload", "join alice farm", "awr backup");
            assertTrue(out.contains(mode[1]) && out.contains("Backup erfolgreich erstellt."), out);
            // Every mode except KICK must move alice to world.
            assertEquals(!mode[0].equals("KICK"), out.contains("alice was teleported to world"), out);
        }
    }

    @Test
    void reloadReadsConfigAndLangAgain() throws Exception {
        start("world-name: farm\n");
        write("plugins/AutoWorldReset/config.yml", "world-name: mine\nscheduler:\n  enabled: true\n  cron: '0 4 * * *'\n");
        write("plugins/AutoWorldReset/lang.yml", "messages:\n  invalid_command: Neu geladen\n");
        String out = type("awr reload", "awr status", "awr foo");
        assertTrue(out.contains("Konfiguration erfolgreich neu geladen."));
        assertTrue(out.contains("Scheduler: §aAktiv") && out.contains("Welt: §fmine") && out.contains("Neu geladen"), out);
    }

    @Test
    void schedulerResetsWhenCronIsDueAndPlansNext() throws Exception {
        start("world-name: farm\nscheduler:\n  enabled: true\n  cron: '* * * * *'\n");
        // Right after enable, the every-minute cron is at most 60 seconds away, so the hours part
        // reads 0.
        assertTrue(output().contains("Nächster geplanter Reset in 0h "));
        assertTrue(type("awr status").contains("Scheduler: §aAktiv"));
        output.reset();
        // 1200 ticks are 60 seconds at 20 ticks per second, enough to reach the next minute.
        server.tick(20 * 60);
        assertTrue(output().contains("Geplanter Reset wird jetzt ausgeführt...") && output().contains("Nächster geplanter Reset"));
        assertTrue(type("awr stop", "awr status").contains("Scheduler: §cInaktiv"));
        assertTrue(type("awr start", "awr status").contains("Scheduler: §aAktiv"));
    }

    @Test
    void schedulerWithInvalidOrMissingCronStaysInactive() throws Exception {
        start("scheduler:\n  enabled: true\n  cron: kein cron\n");
        assertTrue(output().contains("Ungültiger Cron-Ausdruck: 'kein cron'. Scheduler wird nicht gestartet."));
        assertTrue(type("awr status").contains("Scheduler: §cInaktiv"));
        write("plugins/AutoWorldReset/config.yml", "scheduler:\n  enabled: true\n");
        String out = type("awr reload", "awr status");
        assertTrue(out.contains("Kein Cron-Ausdruck unter 'scheduler.cron' konfiguriert!") && out.contains("Scheduler: §cInaktiv"), out);
    }

    @Test
    void resetAtStartRestoresBackupAfter200Ticks() throws Exception {
        write("farm_backup/level.dat", "backup");
        start("world-name: farm\nauto-reset-on-startup: true\n");
        // After 199 ticks the folder must still be absent, and the 200th tick must restore it, so
        // the delay is exactly 200 ticks.
        server.tick(199);
        assertFalse(Files.exists(dir.resolve("farm/level.dat")));
        server.tick(1);
        assertEquals("backup", read("farm/level.dat"));
        assertTrue(output().contains("Backup beim Serverstart erfolgreich wiederhergestellt."));
    }

    @Test
    void updateCheckTellsOpsOfNewerVersion() throws Exception {
        newServer(serveLatest("{\"name\":\"v99.0\"}"));
        server.console("join carol world op");
        // carol is already online as an op before the plug-in loads, which is why loadPlugins is
        // called here directly instead of through start.
        server.loadPlugins(List.of(CLASSES.toUri().toURL()));
        // Awaiting the asynchronous check and then ticking once lets any result passed back to the
        // server's main thread be printed.
        server.awaitAsyncTasks();
        server.tick(1);
        assertTrue(output().contains("Neue Version verfügbar: v99.0 (aktuell: 1.0.0)"));
        assertTrue(output().contains("[carol] §aEine neue Version von §eAutoWorldReset §aist verfügbar: §ev99.0"), output());
        String out = type("join alice world op", "join bob world");
        assertTrue(out.contains("[alice] §aEine neue Version von §eAutoWorldReset §aist verfügbar: §ev99.0"), out);
        assertFalse(out.contains("[bob]"), out);
    }

    @Test
    void updateCheckComparesVersions() throws Exception {
        Path plugin = Files.createDirectories(dir.resolve("version-1.9"));
        Files.writeString(plugin.resolve("plugin.yml"),
                Files.readString(CLASSES.resolve("plugin.yml")).replaceFirst("version: .*", "version: '1.9'"));
        // Each row holds the latest name and whether a notice is expected. Against 1.9, 1.10 must
        // count as newer, so parts compare as numbers rather than text. v1.9.0 counts as equal,
        // 1.9-beta counts as newer, and null starts no HTTP server, so the check goes to the
        // refused port and must report a failure.
        String[][] cases = {
            {"1.10", "true"},
            {"v1.9.0", "false"},
            {"1.9-beta", "true"},
            {null, "false"},
        };
        for (String[] latest : cases) {
            // An empty config still gets the refused URL line from newServer, because it names no
            // update-check-url.
            newServer(latest[0] == null ? "" : serveLatest("{\"name\":\"" + latest[0] + "\"}"));
            server.loadPlugins(List.of(plugin.toUri().toURL()));
            server.awaitAsyncTasks();
            server.tick(1);
            assertEquals(Boolean.parseBoolean(latest[1]), output().contains("Neue Version verfügbar"), output());
            assertEquals(latest[0] == null, output().contains("Update-Check fehlgeschlagen"), output());
            // Clearing the buffer makes each case see only its own output.
            output.reset();
        }
    }

    @Test
    void metricsWriteBStatsConfig() throws Exception {
        start("world-name: farm\n");
        assertTrue(read("plugins/bStats/config.yml").contains("serverUuid"));
        assertTrue(output().contains("bStats initialisiert."));
    }

    @Test
    void messagesComeFromLangThenConfigThenDefault() throws Exception {
        write("plugins/AutoWorldReset/lang.yml", "messages:\n  no_permission: '&cAus lang.yml'\n");
        start("messages:\n  no_permission: Aus config.yml\n  invalid_command: '&cAus config.yml'\n");
        String out = type("join bob world", "as bob awr status", "awr foo", "awr reset");
        assertTrue(out.contains("[bob] §cAus lang.yml"), out);
        // bob lacks permission, so no status lines may appear.
        assertFalse(out.contains("Scheduler:"), out);
        assertTrue(out.contains("§cAus config.yml"), out);
        assertTrue(out.contains("§eDie Welt wird zurückgesetzt..."), out);
    }
}
