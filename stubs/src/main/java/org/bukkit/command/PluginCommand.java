// Stand-in for the Minecraft server's Bukkit API: a command that a plug-in declares in its
// plugin.yml, run through the executor and completer the plug-in sets.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command implements PluginIdentifiableCommand {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public Plugin getPlugin() {
        return owner;
    }

    /** A disabled plug-in's command, or one with no executor, does nothing. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return owner.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = owner.isEnabled() && completer != null ? completer.onTabComplete(sender, this, alias, args) : null;
        return result == null ? Collections.emptyList() : result;
    }
}
