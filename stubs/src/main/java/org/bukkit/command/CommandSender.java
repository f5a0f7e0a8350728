// Stand-in for the Minecraft server's Bukkit API: whoever typed a command.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
