// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit;

public enum Sound {
    ENTITY_ITEM_PICKUP, ENTITY_EXPERIENCE_ORB_PICKUP
}
