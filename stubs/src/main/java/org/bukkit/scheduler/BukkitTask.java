// Stand-in for the Minecraft server's Bukkit API: a task handed to the scheduler. Its callers
// here only keep it, so it offers nothing yet.
package org.bukkit.scheduler;

public interface BukkitTask {
}
