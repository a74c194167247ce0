// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    boolean copyDefaults;

    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
