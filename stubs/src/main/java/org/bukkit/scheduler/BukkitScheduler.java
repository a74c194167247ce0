// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
