// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    String header;

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }
}
