// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory {
    ItemStack getItemInMainHand();

    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
