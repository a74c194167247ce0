// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
