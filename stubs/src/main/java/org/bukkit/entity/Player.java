// Stand-in for the Minecraft server's Bukkit API: a player, as a command sender with a locale.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    /** The client's language setting, such as "tr_tr" or "en_us". */
    String getLocale();
}
