// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
