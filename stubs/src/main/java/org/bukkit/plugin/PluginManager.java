// Stand-in for the Minecraft server's Bukkit API: loads, finds, enables and disables plug-ins.
package org.bukkit.plugin;

import java.io.File;

public interface PluginManager {

    Plugin[] getPlugins();

    Plugin getPlugin(String name);

    /** Loads the jar without enabling it or calling onLoad. */
    Plugin loadPlugin(File file);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);
}
