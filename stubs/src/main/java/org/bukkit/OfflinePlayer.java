// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
