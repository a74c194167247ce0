// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.entity;

import org.bukkit.Location;

public interface LivingEntity {
    Player getKiller();

    Location getLocation();
}
