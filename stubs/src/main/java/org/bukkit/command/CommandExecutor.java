// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
