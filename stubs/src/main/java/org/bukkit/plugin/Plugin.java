// Stand-in for the Minecraft server's Bukkit API: a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {

    String getName();

    boolean isEnabled();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    void onLoad();

    void onEnable();

    void onDisable();
}
