// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender, OfflinePlayer {
    GameMode getGameMode();

    World getWorld();

    Location getLocation();

    PlayerInventory getInventory();

    Spigot spigot();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    class Spigot {
        public void sendMessage(BaseComponent component) {
            sendMessage(ChatMessageType.CHAT, component);
        }

        public void sendMessage(ChatMessageType position, BaseComponent component) {
            throw new UnsupportedOperationException("Not supported by this player");
        }
    }
}
