// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
