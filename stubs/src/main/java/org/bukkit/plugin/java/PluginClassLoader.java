// Stand-in for the Minecraft server's Bukkit API: the class loader of one plug-in jar, whose
// parent is the server's, so that every plug-in sees the one API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {

    // Read by the JavaPlugin constructor, which runs inside this loader.
    final File file;
    final PluginDescriptionFile description;

    private PluginClassLoader(File file, PluginDescriptionFile description) throws Exception {
        super(new URL[] {file.toURI().toURL()}, PluginClassLoader.class.getClassLoader());
        this.file = file;
        this.description = description;
    }

    /** Reads the jar's plugin.yml and makes its main class in a new loader. */
    public static JavaPlugin create(File file) throws Exception {
        PluginDescriptionFile description;
        // Read straight from the file, not through a cached jar URL, so that a jar replaced on
        // disk is read anew.
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new IllegalArgumentException("the jar holds no plugin.yml");
            }
            try (InputStream in = jar.getInputStream(entry)) {
                description = new PluginDescriptionFile(in);
            }
        }
        PluginClassLoader loader = new PluginClassLoader(file, description);
        try {
            return (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            loader.close();
            throw new IllegalArgumentException("main class " + description.getMain() + " can't be made: " + e, e);
        }
    }
}
