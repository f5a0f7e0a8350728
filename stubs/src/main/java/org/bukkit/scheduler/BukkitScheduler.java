// Stand-in for the Minecraft server's Bukkit API: runs plug-ins' tasks on the server's main
// thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs the task on the main thread, after what it is doing now; any thread may call it. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Drops the plug-in's tasks that have not run yet. */
    void cancelTasks(Plugin plugin);
}
