// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, OAK_LOG, DIAMOND_ORE, DIAMOND_PICKAXE,
    PLAYER_HEAD, SKELETON_SKULL, WITHER_SKELETON_SKULL, ZOMBIE_HEAD, CREEPER_HEAD, DRAGON_HEAD
}
