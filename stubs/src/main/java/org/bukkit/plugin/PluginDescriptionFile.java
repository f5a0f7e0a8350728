// Stand-in for the Minecraft server's Bukkit API: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Object> commands;

    /** Fails with IllegalArgumentException when name or main is missing. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        Map<String, Object> map = loaded instanceof Map ? (Map<String, Object>) loaded : Collections.emptyMap();
        if (map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml has no name or no main");
        }
        name = String.valueOf(map.get("name"));
        version = String.valueOf(map.get("version"));
        main = String.valueOf(map.get("main"));
        Object declared = map.get("commands");
        commands = declared instanceof Map ? (Map<String, Object>) declared : Collections.emptyMap();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** The command names that plugin.yml declares, each with its settings. */
    public Map<String, Object> getCommands() {
        return commands;
    }
}
