// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit;

import org.bukkit.block.Block;

import standin.StandInWorld;

public class Location {
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Works only on a StandInWorld; Bukkit's getBlock asks any World.
     */
    public Block getBlock() {
        return ((StandInWorld) world).getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z + " in " + world.getName();
    }
}
