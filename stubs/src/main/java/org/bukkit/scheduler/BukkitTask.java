// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.scheduler;

public interface BukkitTask {
}
