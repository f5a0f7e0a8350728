/*
 * Runs one server process per test from the jar named by the server.jar property, inside a fresh
 * temp folder whose plugins/ holds the plug-in jar and generated Sample jars, and drives it
 * through the process's stdin and stdout. A daemon reader thread puts every output line into a
 * shared queue. run types a command followed by a unique sync command and collects the lines until
 * that command's "Unknown command" echo, so each reply is cut off cleanly. Expected texts come
 * from the shipped language JSON files through msg, err and ok. Each test calls start before run,
 * and tearDown kills whatever process is left.
 */
package me.ralmetro.pluginmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.SamplePlugin;

/**
 * Runs the packaged plug-in on the stand-in server from stubs/, beside jars of SamplePlugin, and
 * types commands to it as an operator would.
 */
final class PluginManagerPlusIT {

    /**
     * Maps a language code to its key-to-format map, read once per code and shared by all tests,
     * because the shipped files don't change during the run.
     */
    private static final Map<String, Map<String, String>> LANG = new HashMap<>();

    /**
     * JUnit gives each test a fresh folder, and the server runs with it as working directory, so
     * plugins/ and bStats/ resolve inside it.
     */
    @TempDir
    Path dir;
    private Path plugins;
    /**
     * Stays null until start, which is why tearDown checks it.
     */
    private Process server;
    /**
     * Filled by the reader thread and emptied by run and stop; the blocking queue hands lines
     * across the two threads.
     */
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    /**
     * Makes every marker unique, so a later run can't stop at an earlier marker's echo; the first
     * run waits for "Unknown command: sync-1".
     */
    private int syncs;

    @BeforeEach
    void setUp() throws IOException {
        plugins = Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("PluginManagerPlus.jar"));
        // Every test starts with Sample 1.0 beside the manager, which is why list_title is
        // expected with a count of 2.
        sampleJar("Sample", "1.0", true, false);
    }

    @AfterEach
    void tearDown() {
        if (server != null) {
            // Kills the server of a test that never called stop or that failed midway.
            server.destroyForcibly();
        }
    }

    @Test
    void startWritesItsFilesAndStopDisablesIt() throws Exception {
        assertTrue(start().contains("[INFO] [PluginManagerPlus] PluginManagerPlus aktif edildi!"));
        for (String code : List.of("tr", "en", "es", "ru")) {
            assertTrue(Files.isRegularFile(plugins.resolve("PluginManagerPlus/lang/" + code + ".json")));
        }
        assertTrue(Files.readString(plugins.resolve("bStats/config.yml")).contains("serverUuid:"));
        assertTrue(run("pluginmanager help").contains(msg("en", "help_header")));
        assertTrue(stop().contains("[INFO] [PluginManagerPlus] PluginManagerPlus devre disi birakildi!"));
    }

    @Test
    void helpAlsoWithoutArguments() throws Exception {
        start();
        List<String> help = new ArrayList<>();
        for (String key : List.of("header", "list", "load", "unload", "reload", "enable", "disable", "footer")) {
            help.add(msg("en", "help_" + key));
        }
        assertEquals(help, run("pluginmanager help"));
        assertEquals(help, run("pluginmanager"));
    }

    @Test
    void listCountsAndColoursEveryPlugin() throws Exception {
        start();
        run("pluginmanager disable Sample");
        // A disabled plug-in is expected in §c and an enabled one in §a, joined by "§7, ".
        assertEquals(List.of(msg("en", "prefix") + msg("en", "list_title", 2), "§aPluginManagerPlus§7, §cSample"), run("pluginmanager list"));
    }

    @Test
    void disableStopsAPluginAndEnableStartsIt() throws Exception {
        start();
        assertTrue(run("pluginmanager disable Sample").contains(ok("en", "success_disable", "Sample")));
        // A disabled plug-in's command stays registered, so it gives no "Unknown command", only
        // silence.
        assertEquals(List.of(), run("sample"));
        assertTrue(run("pluginmanager enable Sample").contains(ok("en", "success_enable", "Sample")));
        assertEquals(List.of("Sample 1.0 answers"), run("sample"));
    }

    @Test
    void unloadRemovesThePluginAndItsCommands() throws Exception {
        start();
        assertTrue(run("pluginmanager unload Sample").contains(ok("en", "success_unload", "Sample")));
        // Unload must drop both the plain label and the "sample:sample" prefixed label from the
        // command map.
        assertEquals(List.of("Unknown command: sample"), run("sample"));
        assertEquals(List.of("Unknown command: sample:sample"), run("sample:sample"));
        assertEquals(List.of(err("en", "plugin_not_found", "Sample")), run("pluginmanager enable Sample"));
    }

    @Test
    void loadTakesTheJarNameWithOrWithoutJar() throws Exception {
        start();
        run("pluginmanager unload Sample");
        // "Sample" is expected to be resolved to Sample.jar in plugins/.
        assertTrue(run("pluginmanager load Sample").contains(ok("en", "success_load", "Sample", "1.0")));
        assertEquals(List.of("Sample 1.0 answers"), run("sample"));
        run("pluginmanager unload Sample");
        assertTrue(run("pluginmanager load Sample.jar").contains(ok("en", "success_load", "Sample", "1.0")));
    }

    @Test
    void reloadReadsThePluginFromItsJarAgain() throws Exception {
        start();
        // Overwrites the running plug-in's jar with version 2.0, so the answer shows whether
        // reload read the jar again.
        sampleJar("Sample", "2.0", true, false);
        assertTrue(run("pluginmanager reload Sample").contains(ok("en", "success_reload", "Sample")));
        assertEquals(List.of("Sample 2.0 answers"), run("sample"));
    }

    @Test
    void tabCompletesSubcommandsPluginsAndJars() throws Exception {
        start();
        // "tab" asks the server to complete a line. Only "reload" starts with "rel", and "sa" is
        // expected to match Sample.jar regardless of case.
        assertEquals(List.of("Completions: reload"), run("tab pluginmanager rel"));
        // The trailing space makes the word being completed empty, so every manageable plug-in is
        // offered, and the manager itself is not.
        assertEquals(List.of("Completions: Sample"), run("tab pluginmanager disable "));
        assertEquals(List.of("Completions: Sample.jar"), run("tab pluginmanager load sa"));
    }

    @Test
    void repliesInTheSenderLanguageUnderItsOwnAlias() throws Exception {
        start();
        // "player NAME LOCALE ROLE command" runs the command as a player, and replies to that
        // player carry "[to NAME]". The tr_tr locale selects tr.json, and "liste" is the Turkish
        // alias of list.
        assertEquals(List.of("[to Ali] " + msg("tr", "prefix") + msg("tr", "list_title", 2), "[to Ali] §aPluginManagerPlus§7, §aSample"),
                run("player Ali tr_tr op pluginmanager liste"));
        assertTrue(run("player Ana es_es op pluginmanager desactivar Sample").contains("[to Ana] " + ok("es", "success_disable", "Sample")));
        // The upper-case region in ru_RU must still select ru.json.
        assertTrue(run("player Ivan ru_RU op pluginmanager включить Sample").contains("[to Ivan] " + ok("ru", "success_enable", "Sample")));
        assertTrue(run("player Ivan ru_RU op pluginmanager помощь").contains("[to Ivan] " + msg("ru", "help_header")));
        // The console always gets English, even when it uses the Turkish alias kaldir.
        assertEquals(List.of(err("en", "usage_unload")), run("pluginmanager kaldir"));
    }

    @Test
    void withoutPermissionNothingRunsOrCompletes() throws Exception {
        start();
        assertEquals(List.of("[to Bob] " + msg("en", "no_permission")), run("player Bob en_us user pluginmanager disable Sample"));
        assertEquals(List.of("Sample 1.0 answers"), run("sample"));
        // Without permission no completions are given, not even subcommands.
        assertEquals(List.of("[to Bob] Completions: "), run("player Bob en_us user tab pluginmanager "));
    }

    @Test
    void badInputGetsItsOwnMessage() throws Exception {
        start();
        assertEquals(List.of(err("en", "unknown_command")), run("pluginmanager frobnicate"));
        assertEquals(List.of(err("en", "usage_enable")), run("pluginmanager enable"));
        // Arguments after the subcommand are joined with spaces, so the name reported is "No
        // Such".
        assertEquals(List.of(err("en", "plugin_not_found", "No Such")), run("pluginmanager reload No Such"));
        // The message names the file with ".jar" appended to the typed name.
        assertEquals(List.of(err("en", "file_not_found", "Nothing.jar")), run("pluginmanager load Nothing"));
    }

    @Test
    void refusesToManageItself() throws Exception {
        start();
        for (String sub : List.of("enable", "unload", "reload")) {
            assertEquals(List.of(err("en", "self_manage_blocked")), run("pluginmanager " + sub + " PluginManagerPlus"));
        }
        // Disable of the manager itself has its own message, apart from the other subcommands.
        assertEquals(List.of(err("en", "self_disable_blocked")), run("pluginmanager disable PluginManagerPlus"));
    }

    @Test
    void refusesPaperPlugins() throws Exception {
        // The extra paper-plugin.yml marks the jar as a Paper plug-in. It is written before start,
        // so the server loads it at startup.
        sampleJar("PaperSample", "1.0", true, true);
        start();
        for (String sub : List.of("enable", "disable", "unload", "reload", "load")) {
            assertEquals(List.of(err("en", "paper_plugin_blocked")), run("pluginmanager " + sub + " PaperSample"));
        }
        // The refused commands left the Paper plug-in loaded and enabled.
        assertEquals(List.of("PaperSample 1.0 answers"), run("papersample"));
    }

    @Test
    void saysWhenAlreadyEnabledOrDisabled() throws Exception {
        start();
        assertEquals(List.of(msg("en", "prefix") + msg("en", "already_active", "Sample")), run("pluginmanager enable Sample"));
        run("pluginmanager disable Sample");
        assertEquals(List.of(msg("en", "prefix") + msg("en", "already_disabled", "Sample")), run("pluginmanager disable Sample"));
    }

    @Test
    void jarWithoutPluginYmlFailsToLoad() throws Exception {
        start();
        // This jar holds only the class, and it is written after start, so only the load command
        // reads it.
        sampleJar("Broken", "1.0", false, false);
        List<String> reply = run("pluginmanager load Broken");
        assertEquals(1, reply.size());
        // The reply is err_prefix followed by the loader's exception message, which names the jar.
        assertTrue(reply.get(0).startsWith(msg("en", "err_prefix") + "Could not load plugins"), reply.get(0));
        assertTrue(reply.get(0).contains("plugin.yml"), reply.get(0));
    }

    @Test
    void languageFilesOnDiskFallBackAndKeepEdits() throws Exception {
        start();
        // Stopping first means the files are edited while the plug-in isn't running.
        stop();
        Path lang = plugins.resolve("PluginManagerPlus/lang");
        edit(lang.resolve("tr.json"), "list_title", null);
        edit(lang.resolve("tr.json"), "usage_load", null);
        edit(lang.resolve("en.json"), "list_title", null);
        edit(lang.resolve("en.json"), "usage_load", "Edited usage");
        // Makes es.json unparsable.
        Files.writeString(lang.resolve("es.json"), "{ not json");
        start();
        // list_title is removed from both tr and en, so the reply falls through to the missing-key
        // text.
        assertTrue(run("player Ali tr_tr op pluginmanager liste").contains("[to Ali] " + msg("tr", "prefix") + "§cMissing key: list_title"));
        // usage_load is missing in tr, so the edited en value is used, still under the Turkish
        // err_prefix.
        assertEquals(List.of("[to Ali] " + msg("tr", "err_prefix") + "Edited usage"), run("player Ali tr_tr op pluginmanager yukle"));
        // Even with the broken es.json on disk, the shipped Spanish text is still served.
        assertTrue(run("player Ana es_es op pluginmanager ayuda").contains("[to Ana] " + msg("es", "help_header")));
        // Restarting must not overwrite the edited en.json.
        assertTrue(Files.readString(lang.resolve("en.json")).contains("Edited usage"));
    }

    /** Starts the server in the test's folder; returns what it printed while starting. */
    private List<String> start() throws IOException, InterruptedException {
        // Uses the test's own Java. Merging stderr into stdout means the server's error lines
        // reach the queue too.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", System.getProperty("server.jar"))
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // The thread captures this process instead of the field, so a later start that replaces
        // server doesn't change what this thread reads.
        Process reading = server;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(reading.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    output.add(line);
                }
            } catch (IOException ignored) {
                // The server has gone; the test sees its output stop.
            }
        });
        // As a daemon, a thread still blocked in readLine can't keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // An empty line plus the marker collects everything the server printed while starting.
        return run("");
    }

    /**
     * Types the line, then an unknown command whose echo marks the end of the reply; returns the
     * lines between.
     */
    private List<String> run(String line) throws IOException, InterruptedException {
        String end = "Unknown command: sync-" + (++syncs);
        // The command and the marker go out in one write, one per line.
        type(line + "\nsync-" + syncs);
        List<String> lines = new ArrayList<>();
        // A 30-second poll returns null on timeout, and the assertion then fails, showing the
        // lines gathered so far.
        for (String next = output.poll(30, TimeUnit.SECONDS); !end.equals(next); next = output.poll(30, TimeUnit.SECONDS)) {
            assertNotNull(next, "no answer to " + line + " after " + lines);
            lines.add(next);
        }
        return lines;
    }

    private List<String> stop() throws IOException, InterruptedException {
        type("stop");
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        // waitFor doesn't wait for the reader thread, so the pause lets the last lines reach the
        // queue before it is drained.
        Thread.sleep(200);
        List<String> lines = new ArrayList<>();
        output.drainTo(lines);
        return lines;
    }

    private void type(String text) throws IOException {
        OutputStream in = server.getOutputStream();
        in.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /** Writes plugins/NAME.jar holding SamplePlugin, swapped in whole as a new file would be. */
    private void sampleJar(String name, String version, boolean withPluginYml, boolean paper) throws IOException {
        // The version is quoted so YAML keeps "1.0" a string. The command is the lower-cased name,
        // for example "papersample" for "PaperSample".
        String yml = "name: " + name + "\nversion: '" + version + "'\nmain: sample.SamplePlugin\ncommands:\n  " + name.toLowerCase(Locale.ENGLISH) + ": {}\n";
        // The jar is built outside plugins/, so the server never sees a half-written file.
        Path temp = dir.resolve(name + ".tmp");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temp));
                InputStream classFile = SamplePlugin.class.getResourceAsStream("SamplePlugin.class")) {
            zip.putNextEntry(new ZipEntry("sample/SamplePlugin.class"));
            classFile.transferTo(zip);
            // Without plugin.yml only the class is packed. A Paper jar gets both files with the
            // same text.
            for (String entry : withPluginYml ? (paper ? List.of("plugin.yml", "paper-plugin.yml") : List.of("plugin.yml")) : List.<String>of()) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(yml.getBytes(StandardCharsets.UTF_8));
            }
        }
        // REPLACE_EXISTING lets the reload test overwrite Sample.jar.
        Files.move(temp, plugins.resolve(name + ".jar"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Sets a key of a language file on disk, or removes it when value is null. */
    private static void edit(Path file, String key, String value) throws IOException {
        Map<String, String> map = read(file);
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        // Gson writes the map back as compact JSON, and key order may change.
        Files.writeString(file, new Gson().toJson(map));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, HashMap.class);
        }
    }

    /** The reply text that the plug-in's own language file, as shipped, holds for the key. */
    private static String msg(String code, String key, Object... args) {
        Map<String, String> lang = LANG.computeIfAbsent(code, c -> {
            try {
                // The path is relative, so the tests must run with the project root as working
                // directory.
                return read(Path.of("src/main/resources/lang", c + ".json"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // A key missing from the file gives null here, and String.format then throws
        // NullPointerException.
        return String.format(lang.get(key), args);
    }

    private static String err(String code, String key, Object... args) {
        return msg(code, "err_prefix") + msg(code, key, args);
    }

    private static String ok(String code, String key, Object... args) {
        return msg(code, "success_prefix") + msg(code, key, args);
    }
}
