// Stand-in for the Minecraft server's Bukkit API: every command the server knows, by lower-case
// label, and the dispatch of typed command lines to them.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap {

    // Read and edited by name through reflection by plug-ins that unload others.
    protected final Map<String, Command> knownCommands = new HashMap<>();

    /**
     * Registers the command as "prefix:name" and, unless another command already holds it, as the
     * plain name.
     */
    public void register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ENGLISH);
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ENGLISH) + ":" + name, command);
        knownCommands.putIfAbsent(name, command);
    }

    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ENGLISH));
    }

    /** False when no command has the line's first word as label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** Completes the last word of a line that starts with a known label; else null. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        // The limit keeps a trailing empty word, which stands for the word about to be typed.
        String[] parts = commandLine.split(" ", -1);
        Command command = getCommand(parts[0]);
        if (command == null || parts.length < 2) {
            return null;
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
