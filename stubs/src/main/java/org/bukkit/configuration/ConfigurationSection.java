// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.configuration;

import java.util.List;

public interface ConfigurationSection {
    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isSet(String path);

    void addDefault(String path, Object value);
}
