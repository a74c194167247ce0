// Stand-in for the host server (Bukkit/Spigot), written for XPickup
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Records each naturally dropped item in a shared list and keeps block types in a map keyed by
 * coordinates, where unset blocks read as air.
 */
public class StandInWorld implements World {
    public final List<ItemStack> dropped = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Material> blocks = new HashMap<>();
    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        dropped.add(item);
        server.print("[" + name + "] " + item.getType() + " x" + item.getAmount() + " dropped at " + location);
        return new Item() {
        };
    }

    public Block getBlockAt(int x, int y, int z) {
        String key = x + "," + y + "," + z;
        return new Block() {
            @Override
            public Material getType() {
                return blocks.getOrDefault(key, Material.AIR);
            }

            @Override
            public void setType(Material type) {
                blocks.put(key, type);
            }

            @Override
            public Collection<ItemStack> getDrops() {
                return getType() == Material.AIR ? new ArrayList<>() : new ArrayList<>(List.of(new ItemStack(getType(), 1)));
            }

            @Override
            public Collection<ItemStack> getDrops(ItemStack tool) {
                // The tool is ignored in this stub, unlike Bukkit, where the drops depend on the
                // tool used.
                return getDrops();
            }

            @Override
            public Location getLocation() {
                return new Location(StandInWorld.this, x, y, z);
            }
        };
    }
}
