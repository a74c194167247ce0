// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.entity;

public interface Item {
}
