// Stand-in for the Minecraft server's Bukkit API: how a YamlConfiguration is saved.
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {

    private String header;
    private boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    /** Written as comment lines at the top of the saved file. */
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    /** When set, defaults that have no value of their own are read and saved as values. */
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    String header() {
        return header;
    }

    boolean copyDefaults() {
        return copyDefaults;
    }
}
