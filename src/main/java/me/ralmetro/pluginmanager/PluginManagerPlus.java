/*
 * Plugin entry point. On enable it publishes the static instance, loads language files, starts
 * bStats metrics and registers PluginCommand for the pluginmanager command. The instance is set
 * first because the command guards compare against it. On disable the instance is cleared.
 */
package me.ralmetro.pluginmanager;

import org.bstats.bukkit.Metrics;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManagerPlus extends JavaPlugin {

    private static PluginManagerPlus instance;

    @Override
    public void onEnable() {
        instance = this;
        
        // Dilleri yükle
        LanguageManager.load(this);
        
        // bStats metricleri başlat
        int pluginId = 0;
        new Metrics(this, pluginId);

        // Komutları ve tab tamamlamayı kaydet
        PluginCommand commandExecutor = new PluginCommand();
        // Registration is skipped when the command is not declared, so the plugin still enables.
        if (getCommand("pluginmanager") != null) {
            getCommand("pluginmanager").setExecutor(commandExecutor);
            getCommand("pluginmanager").setTabCompleter(commandExecutor);
        }
        
        getLogger().info("PluginManagerPlus aktif edildi!");
    }

    @Override
    public void onDisable() {
        instance = null;
        getLogger().info("PluginManagerPlus devre disi birakildi!");
    }

    public static PluginManagerPlus getInstance() {
        return instance;
    }
}
