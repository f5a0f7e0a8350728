// Stand-in for the Minecraft server's Bukkit API: what plug-ins ask of the running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    /** The command registered under this name, when a plug-in owns it; else null. */
    PluginCommand getPluginCommand(String name);
}
