// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public interface Block {
    Material getType();

    void setType(Material type);

    Collection<ItemStack> getDrops();

    Collection<ItemStack> getDrops(ItemStack tool);

    Location getLocation();
}
