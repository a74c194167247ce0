// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
