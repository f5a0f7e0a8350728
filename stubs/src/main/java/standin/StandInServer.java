// Stand-in for a Minecraft server: loads the plug-in jars in plugins/ under the working folder
// and runs the lines typed on standard input as commands. Replies and log lines go to standard
// output. Typed lines:
//   <command line>                                   as the console, which holds every permission
//   player <name> <locale> <op|user> <command line>  as a player; an op holds every permission,
//                                                    a user none
//   tab <partial command line>                       prints the completions, also after "player"
//   stop                                             disables every plug-in and exits
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Serves as both the server and its scheduler: a console thread turns each typed line into a task
 * on one blocking queue, and the loop in run takes and runs those tasks and any plug-in's runTask
 * tasks one at a time until stop clears the running flag.
 */
public final class StandInServer implements Server, BukkitScheduler {

    // UTF-8 whatever the machine's locale, so that colour codes and Cyrillic replies survive.
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final SimplePluginManager pluginManager = new SimplePluginManager(commandMap);
    private final Logger logger = Logger.getLogger("Server");
    // Every typed line and every scheduled task runs on the main thread, one after another.
    private final BlockingQueue<Task> mainThread = new LinkedBlockingQueue<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            OUT.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private boolean running = true;

    private StandInServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        System.setOut(OUT);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                OUT.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(OUT);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        server.start(new File("plugins"));
        server.run();
    }

    /** Loads every jar in the folder, in name order, calls onLoad on each, then enables them. */
    private void start(File folder) {
        folder.mkdirs();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        List<Plugin> loaded = new ArrayList<>();
        for (File jar : jars) {
            try {
                loaded.add(pluginManager.loadPlugin(jar));
            } catch (IllegalArgumentException e) {
                logger.severe(e.getMessage());
            }
        }
        loaded.forEach(Plugin::onLoad);
        loaded.forEach(pluginManager::enablePlugin);
        logger.info("Done: " + loaded.size() + " plug-ins. Type a command, or stop.");
    }

    private void run() throws InterruptedException {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String typed = line;
                    mainThread.add(new Task(null, () -> type(typed)));
                }
            } catch (IOException e) {
                logger.severe("Console closed: " + e.getMessage());
            }
            mainThread.add(new Task(null, this::stop));
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (running) {
            try {
                mainThread.take().body().run();
            } catch (RuntimeException | LinkageError e) {
                // One failing command or task must not take the server down.
                logger.log(Level.SEVERE, "Error on the main thread", e);
            }
        }
    }

    private void type(String line) {
        if (line.isBlank()) {
            return;
        }
        if (line.equals("stop")) {
            stop();
        } else if (line.startsWith("player ")) {
            String[] parts = line.split(" ", 5);
            if (parts.length < 5) {
                console.sendMessage("Usage: player <name> <locale> <op|user> <command line>");
            } else {
                handle(new TypingPlayer(parts[1], parts[2], parts[3].equals("op")), parts[4]);
            }
        } else {
            handle(console, line);
        }
    }

    private void handle(CommandSender sender, String line) {
        if (line.startsWith("tab ")) {
            List<String> completions = commandMap.tabComplete(sender, withoutSlash(line.substring(4)));
            sender.sendMessage("Completions: " + (completions == null ? "" : String.join(", ", completions)));
        } else if (!commandMap.dispatch(sender, withoutSlash(line))) {
            sender.sendMessage("Unknown command: " + line);
        }
    }

    private static String withoutSlash(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }

    private void stop() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins[i]);
        }
        running = false;
        logger.info("Stopped.");
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    /**
     * A fixed string here, unlike Bukkit, whose server reports the build it runs.
     */
    @Override
    public String getVersion() {
        return "1.0.0";
    }

    /** Players are not authenticated here. */
    @Override
    public boolean getOnlineMode() {
        return false;
    }

    /** No client connects to the stand-in: a "player" line makes a sender for that line only. */
    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.emptyList();
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    /**
     * Unlike Bukkit, which refuses a task from a disabled plug-in with
     * IllegalPluginAccessException, this queues the task whatever the plug-in's state.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        Task queued = new Task(plugin, task);
        mainThread.add(queued);
        return queued;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        mainThread.removeIf(task -> task.owner() == plugin);
    }

    private record Task(Plugin owner, Runnable body) implements BukkitTask {
    }

    private static final class TypingPlayer implements Player {

        private final String name;
        private final String locale;
        private final boolean op;

        TypingPlayer(String name, String locale, boolean op) {
            this.name = name;
            this.locale = locale;
            this.op = op;
        }

        @Override
        public void sendMessage(String message) {
            OUT.println("[to " + name + "] " + message);
        }

        /**
         * Unlike Bukkit, the op flag alone decides here, so a permission's declared default or any
         * attachment has no effect.
         */
        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLocale() {
            return locale;
        }
    }
}
