// Stand-in for the Minecraft server's Bukkit API: a YAML settings file of top-level keys, read and
// written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Object loaded = new Yaml().load(reader);
                if (loaded instanceof Map) {
                    ((Map<?, ?>) loaded).forEach((key, value) -> config.values.put(String.valueOf(key), value));
                }
            } catch (Exception e) {
                System.err.println("Could not read " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    /** True only for a value of its own, not for a default. */
    public boolean isSet(String path) {
        // Here isSet never counts a default. Bukkit's isSet also counts defaults when copyDefaults
        // is on.
        return values.containsKey(path);
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public void save(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) {
                text.append("# ").append(line).append('\n');
            }
        }
        Map<String, Object> saved = new LinkedHashMap<>(values);
        if (options.copyDefaults()) {
            defaults.forEach(saved::putIfAbsent);
        }
        DumperOptions style = new DumperOptions();
        style.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        text.append(new Yaml(style).dump(saved));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write(text.toString());
        }
    }

    private Object get(String path) {
        // Here a missing key gives its default only when copyDefaults is set. Bukkit returns the
        // default for a missing key without it, and it also resolves dotted paths, which this map
        // does not.
        if (values.containsKey(path) || !options.copyDefaults()) {
            return values.get(path);
        }
        return defaults.get(path);
    }
}
