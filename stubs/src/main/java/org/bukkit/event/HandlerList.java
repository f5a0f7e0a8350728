// Stand-in for the Minecraft server's Bukkit API: the listener registry. The stand-in server
// fires no events, so no plug-in's listener is ever held here and there is nothing to remove.
package org.bukkit.event;

import org.bukkit.plugin.Plugin;

public final class HandlerList {

    private HandlerList() {
    }

    public static void unregisterAll(Plugin plugin) {
    }
}
