// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    Logger getLogger();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    File getDataFolder();

    String getName();
}
