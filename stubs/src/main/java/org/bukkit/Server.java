// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    ConsoleCommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    BukkitScheduler getScheduler();

    boolean getOnlineMode();

    String getVersion();

    String getName();
}
