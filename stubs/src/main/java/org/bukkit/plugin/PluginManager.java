// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    Plugin getPlugin(String name);
}
