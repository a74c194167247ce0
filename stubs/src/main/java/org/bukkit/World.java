// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    Item dropItemNaturally(Location location, ItemStack item);
}
