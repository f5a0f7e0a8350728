// Stand-in for the Minecraft server's Bukkit API: the server's plug-in manager.
package org.bukkit.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

public final class SimplePluginManager implements PluginManager {

    // Both read and edited by name through reflection by plug-ins that unload others.
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> lookupNames = new HashMap<>();
    private final SimpleCommandMap commandMap;

    public SimplePluginManager(SimpleCommandMap commandMap) {
        this.commandMap = commandMap;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public Plugin getPlugin(String name) {
        return lookupNames.get(name);
    }

    /**
     * Fails with IllegalArgumentException, whose message names the jar, when the jar has no valid
     * plugin.yml, its main class can't be made, or a plug-in of that name is already loaded.
     */
    @Override
    public Plugin loadPlugin(File file) {
        try {
            JavaPlugin plugin = PluginClassLoader.create(file);
            if (lookupNames.containsKey(plugin.getName())) {
                // The refused copy's loader would otherwise keep its jar open.
                ((PluginClassLoader) plugin.getClass().getClassLoader()).close();
                throw new IllegalArgumentException(plugin.getName() + " is already loaded");
            }
            plugins.add(plugin);
            lookupNames.put(plugin.getName(), plugin);
            return plugin;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not load " + file.getPath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Registers the commands that plugin.yml declares, unless an earlier enable did, so that
     * getCommand works inside onEnable. A failing onEnable is logged and leaves the plug-in
     * disabled.
     */
    @Override
    public void enablePlugin(Plugin plugin) {
        for (String name : plugin.getDescription().getCommands().keySet()) {
            if (commandMap.getCommand(plugin.getName() + ":" + name) == null) {
                commandMap.register(plugin.getName(), new PluginCommand(name, plugin));
            }
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), e);
            ((JavaPlugin) plugin).setEnabled(false);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        }
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
