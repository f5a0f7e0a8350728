// Stand-in for the Minecraft server's Bukkit API: the base class of a plug-in loaded from a jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private final PluginClassLoader loader;
    private final File dataFolder;
    private final Logger logger;
    private boolean enabled;

    /** Only a PluginClassLoader makes plug-ins: it hands over the jar and its plugin.yml. */
    protected JavaPlugin() {
        loader = (PluginClassLoader) getClass().getClassLoader();
        dataFolder = new File(loader.file.getParentFile(), loader.description.getName());
        logger = Logger.getLogger(loader.description.getName());
    }

    @Override
    public String getName() {
        return loader.description.getName();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** Runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return loader.description;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    protected File getFile() {
        return loader.file;
    }

    /** The file at this path inside the plug-in's own jar, or null when it has none. */
    public InputStream getResource(String path) {
        URL url = loader.findResource(path);
        if (url == null) {
            return null;
        }
        try {
            // Uncached, so the jar is not held open and a replaced jar is read anew.
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies a file of the jar to the same path under the data folder; an existing file is kept
     * unless replace is set. Fails with IllegalArgumentException when the jar has no such file.
     */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The jar holds no " + path);
            }
            if (replace || !target.exists()) {
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            logger.severe("Could not save " + target + ": " + e.getMessage());
        }
    }

    /** This plug-in's command of that name, as its plugin.yml declares it; else null. */
    public PluginCommand getCommand(String name) {
        return Bukkit.getServer().getPluginCommand(getName() + ":" + name);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
