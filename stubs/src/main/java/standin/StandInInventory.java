// Stand-in for the host server (Bukkit/Spigot), written for XPickup
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory {
    final ItemStack[] slots = new ItemStack[36];

    @Override
    public ItemStack getItemInMainHand() {
        // Always reads slot 0, whereas Bukkit reads whichever hotbar slot the player has selected.
        return slots[0] != null ? slots[0] : new ItemStack(Material.AIR, 0);
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            Material type = items[i].getType();
            int amount = items[i].getAmount();
            for (ItemStack slot : slots) {
                if (slot != null && slot.getType() == type && amount > 0) {
                    // Caps every stack at 64 whatever the material and merges by material alone,
                    // whereas Bukkit uses each item's own maximum stack size, such as 16 for ender
                    // pearls or 1 for tools, and also compares item meta.
                    int moved = Math.min(amount, 64 - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (slots[s] == null) {
                    slots[s] = new ItemStack(type, Math.min(amount, 64));
                    amount -= slots[s].getAmount();
                }
            }
            if (amount > 0) {
                leftovers.put(i, new ItemStack(type, amount));
            }
        }
        return leftovers;
    }

    void fill(Material type) {
        for (int s = 0; s < slots.length; s++) {
            if (slots[s] == null) {
                slots[s] = new ItemStack(type, 64);
            }
        }
    }

    public int count(Material type) {
        int count = 0;
        for (ItemStack slot : slots) {
            count += slot != null && slot.getType() == type ? slot.getAmount() : 0;
        }
        return count;
    }

    @Override
    public String toString() {
        Map<Material, Integer> totals = new LinkedHashMap<>();
        int used = 0;
        for (ItemStack slot : slots) {
            if (slot != null) {
                totals.merge(slot.getType(), slot.getAmount(), Integer::sum);
                used++;
            }
        }
        return (totals.isEmpty() ? "empty" : totals.toString()) + " (" + used + " of 36 slots used)";
    }
}
