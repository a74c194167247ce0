// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
