/*
 * Handles the pickup command: with no arguments or "toggle" a player flips their own entry in the
 * set from getAutoPickupDisabled, "reload" reloads configuration through ConfigManager for senders
 * holding xpickup.reload, and any other word shows help. The static initializer fills an index
 * table and then a string table that onCommand and togglePickup both read. All replies go through
 * MessageManager, and onCommand returns true on every path, so Bukkit never prints the command's
 * usage line.
 */
package jn.willfrydev.xpickup.commands;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.xpickup.XPickup;
import jn.willfrydev.xpickup.managers.ConfigManager;
import jn.willfrydev.xpickup.managers.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PickupCommand implements CommandExecutor {
    /**
     * Index table whose entries 0 to 12 hold 1, 0, -1, 2, 3, 4, 5, 6, 7, 8, 9, 10 and 11. Most are
     * positions into decodedStrings, entry 2 is the "no subcommand matched" marker, and entry 12
     * is the string array's length.
     */
    private static int[] constants;
    private final XPickup plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    /**
     * Eleven strings filled by initStrings: the subcommand names, permission nodes and the texts
     * handed to sendPrefixedMessage.
     */
    private static String[] decodedStrings;

    static {
        // initConstants must run first, because initStrings sizes and indexes its array with
        // constants.
        PickupCommand.initConstants();
        PickupCommand.initStrings();
    }

    public PickupCommand(XPickup plugin) {
        this.plugin = plugin;
        // Both managers are captured once here, so they must already exist on the plugin when this
        // executor is built.
        this.configManager = plugin.getConfigManager();
        this.messageManager = plugin.getMessageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, a player toggles directly, while a console or other non-player sender
        // gets the help text.
        if (PickupCommand.isZero(args.length)) {
            if (PickupCommand.isNonZero(sender instanceof Player ? 1 : 0)) {
                this.togglePickup((Player)sender);
            } else {
                this.messageManager.sendHelpMessage(sender);
            }
            // constants[0] is 1, so this returns true.
            return constants[0] != 0;
        }
        // Lower-casing makes the subcommand case-insensitive, so "ReLoad" matches "reload".
        // Arguments after the first are ignored.
        String subCommand = args[constants[1]].toLowerCase();
        // Starts at -1, which reaches the default help branch below if no name matches.
        int subCommandIndex = constants[2];
        // Each hash case re-checks with equals, so only the exact words "reload" (index 1),
        // "toggle" (index 0) and "help" (index 2) change the index. Help has no case of its own
        // below and lands in default.
        switch (subCommand.hashCode()) {
            case -934641255: {
                if (PickupCommand.isNonZero(subCommand.equals(PickupCommand.decodedStrings[constants[0]]) ? 1 : 0)) {
                    subCommandIndex = constants[0];
                    break;
                }
                break;
            }
            case -868304044: {
                if (PickupCommand.isNonZero(subCommand.equals(PickupCommand.decodedStrings[constants[1]]) ? 1 : 0)) {
                    subCommandIndex = constants[1];
                    break;
                }
                break;
            }
            case 3198785: {
                if (!PickupCommand.isNonZero(subCommand.equals(PickupCommand.decodedStrings[constants[3]]) ? 1 : 0)) break;
                subCommandIndex = constants[3];
            }
        }
        switch (subCommandIndex) {
            case 0: {
                // Toggling keys on the player's UUID, so non-players get the "only-players" text
                // instead.
                if (PickupCommand.isZero(sender instanceof Player ? 1 : 0)) {
                    this.messageManager.sendPrefixedMessage(sender, PickupCommand.decodedStrings[constants[4]]);
                    return constants[0] != 0;
                }
                this.togglePickup((Player)sender);
                break;
            }
            case 1: {
                // Needs xpickup.reload. loadConfigs runs before the "reloaded" reply is sent;
                // without the permission the "no-permission" text is sent and nothing is reloaded.
                if (!PickupCommand.isZero(sender.hasPermission(PickupCommand.decodedStrings[constants[5]]) ? 1 : 0)) {
                    this.configManager.loadConfigs();
                    this.messageManager.sendPrefixedMessage(sender, PickupCommand.decodedStrings[constants[7]]);
                    break;
                }
                this.messageManager.sendPrefixedMessage(sender, PickupCommand.decodedStrings[constants[6]]);
                return constants[0] != 0;
            }
            // Reached both by "help" (index 2) and by any unknown word (index -1).
            default: {
                this.messageManager.sendHelpMessage(sender);
            }
        }
        return constants[0] != 0;
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }

    /**
     * Requires xpickup.toggle and changes the set returned by the plugin's getAutoPickupDisabled
     * in place.
     */
    private void togglePickup(Player player) {
        if (!PickupCommand.isZero(player.hasPermission(PickupCommand.decodedStrings[constants[8]]) ? 1 : 0)) {
            Set<UUID> disabledPlayers = this.plugin.getAutoPickupDisabled();
            UUID playerUUID = player.getUniqueId();
            // Membership flips: a present UUID is removed with the "pickup-enabled" reply, and an
            // absent one is added with "pickup-disabled", so two calls in a row restore the
            // starting state.
            if (PickupCommand.isNonZero(disabledPlayers.contains(playerUUID) ? 1 : 0)) {
                disabledPlayers.remove(playerUUID);
                this.messageManager.sendPrefixedMessage(player, PickupCommand.decodedStrings[constants[10]]);
            } else {
                disabledPlayers.add(playerUUID);
                this.messageManager.sendPrefixedMessage(player, PickupCommand.decodedStrings[constants[11]]);
            }
        } else {
            // Without the permission the set is left untouched and the player gets
            // "no-permission".
            this.messageManager.sendPrefixedMessage(player, PickupCommand.decodedStrings[constants[9]]);
        }
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    /**
     * The expressions reduce to plain numbers. For example, entry 7 is 0x69 ^ 0x6F = 6, and entry
     * 12 is 0x3C ^ 0x37 = 11.
     */
    private static void initConstants() {
        constants = new int[13];
        PickupCommand.constants[0] = " ".length();
        // 0xCC ^ 0x84 and 0x41 ^ 9 are both 0x48, so the mask leaves 0.
        PickupCommand.constants[1] = (0xCC ^ 0x84) & ~(0x41 ^ 9);
        PickupCommand.constants[2] = -" ".length();
        PickupCommand.constants[3] = "  ".length();
        PickupCommand.constants[4] = "   ".length();
        PickupCommand.constants[5] = 0x73 ^ 0x77;
        PickupCommand.constants[6] = 0x64 ^ 0x61;
        PickupCommand.constants[7] = 0xFA ^ 0x93 ^ (0x5F ^ 0x30);
        PickupCommand.constants[8] = 0x6C ^ 0x6B;
        PickupCommand.constants[9] = 0x73 ^ 0x7B;
        PickupCommand.constants[10] = 0xEC ^ 0xB3 ^ (2 ^ 0x54);
        PickupCommand.constants[11] = 0x2B ^ 0x21;
        PickupCommand.constants[12] = 0x89 ^ 0xB5 ^ (0x86 ^ 0xB1);
    }

    private static void initStrings() {
        // constants[12] is 11, exactly one slot per string assigned below. The two "no-permission"
        // entries at 5 and 8 serve the reload and toggle paths respectively.
        decodedStrings = new String[constants[12]];
        PickupCommand.decodedStrings[constants[1]] = "toggle";
        PickupCommand.decodedStrings[constants[0]] = "reload";
        PickupCommand.decodedStrings[constants[3]] = "help";
        PickupCommand.decodedStrings[constants[4]] = "only-players";
        PickupCommand.decodedStrings[constants[5]] = "xpickup.reload";
        PickupCommand.decodedStrings[constants[6]] = "no-permission";
        PickupCommand.decodedStrings[constants[7]] = "reloaded";
        PickupCommand.decodedStrings[constants[8]] = "xpickup.toggle";
        PickupCommand.decodedStrings[constants[9]] = "no-permission";
        PickupCommand.decodedStrings[constants[10]] = "pickup-enabled";
        PickupCommand.decodedStrings[constants[11]] = "pickup-disabled";
    }

    // Base64-decodes the input and decrypts it with a key taken from the digest of the second argument
    private static String decryptWithDigest(String string, String string2) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(string2.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(constants[3], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Base64-decodes the input and decrypts it with DES, keyed by the truncated digest of the second argument
    private static String decryptDes(String string, String string2) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(string2.getBytes(StandardCharsets.UTF_8)), constants[9]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[3], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Base64-decodes the input and XORs it with the repeating key
    private static String decodeXor(String string, String string2) {
        string = new String(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decoded = new StringBuilder();
        char[] keyChars = string2.toCharArray();
        int cryptLength = constants[1];
        char[] inputChars = string.toCharArray();
        int clearLength = inputChars.length;
        int clearValue = constants[1];
        while (PickupCommand.isLessThan(clearValue, clearLength)) {
            char inputChar = inputChars[clearValue];
            decoded.append((char)(inputChar ^ keyChars[cryptLength % keyChars.length]));
            ++cryptLength;
            ++clearValue;
        }
        return String.valueOf(decoded);
    }
}
