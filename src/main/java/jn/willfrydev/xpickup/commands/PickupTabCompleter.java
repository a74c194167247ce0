/*
 * Suggests subcommands while the first argument of the pickup command is typed, offering toggle,
 * reload and help but hiding toggle or reload from senders lacking xpickup.toggle or
 * xpickup.reload. The static initializer fills an index table, then a string table, then builds
 * SUB_COMMANDS from those strings, so that order must be kept. onTabComplete filters SUB_COMMANDS
 * by prefix and then by permission; help is never filtered, and a second or later argument gets an
 * empty list.
 */
package jn.willfrydev.xpickup.commands;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.util.StringUtil;

public class PickupTabCompleter implements TabCompleter {
    /**
     * Fixed-size list from Arrays.asList in the order toggle, reload, help. It is only read, as
     * the source for prefix matching.
     */
    private static final List<String> SUB_COMMANDS;
    /**
     * Entries 0 to 8 hold 1, 0, 2, 3, 4, 5, 6, 7 and 8, used as positions into decodedStrings and
     * the completions array. Entry 7 also sizes decodedStrings.
     */
    private static int[] constants;
    /**
     * Seven strings: the permission filters read entries 0 to 3, and entries 4 to 6 supply the
     * suggestion words.
     */
    private static String[] decodedStrings;

    static {
        PickupTabCompleter.initConstants();
        PickupTabCompleter.initStrings();
        // constants[3] is 3, one slot per suggested subcommand.
        String[] completions = new String[constants[3]];
        completions[constants[1]] = PickupTabCompleter.decodedStrings[constants[4]];
        completions[constants[0]] = PickupTabCompleter.decodedStrings[constants[5]];
        completions[constants[2]] = PickupTabCompleter.decodedStrings[constants[6]];
        SUB_COMMANDS = Arrays.asList(completions);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only a single argument gets suggestions, so a lone "t" yields toggle, but "toggle x"
        // gets an empty list.
        if (PickupTabCompleter.isEqual(args.length, constants[0])) {
            ArrayList<String> completions = new ArrayList<String>();
            // copyPartialMatches keeps the entries that start with the typed text regardless of
            // case; an empty argument matches all three.
            StringUtil.copyPartialMatches(args[constants[1]], SUB_COMMANDS, completions);
            // Drops toggle unless the sender holds xpickup.toggle, and the next line drops reload
            // unless they hold xpickup.reload. For example, typing "r" without the reload
            // permission leaves an empty list.
            completions.removeIf(word -> word.equalsIgnoreCase(decodedStrings[constants[2]]) && PickupTabCompleter.isZero(sender.hasPermission(decodedStrings[constants[3]]) ? 1 : 0));
            completions.removeIf(word -> word.equalsIgnoreCase(decodedStrings[constants[1]]) && PickupTabCompleter.isZero(sender.hasPermission(decodedStrings[constants[0]]) ? 1 : 0));
            return completions;
        }
        // A new mutable list is returned each time, even when there is nothing to suggest.
        return new ArrayList<String>();
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }

    private static boolean isEqual(int n, int n2) {
        return n == n2;
    }

    private static void initStrings() {
        // constants[7] is 7. The repeated toggle and reload at 4 and 5 feed SUB_COMMANDS, while
        // entries 0 and 2 are the words the filters compare against.
        decodedStrings = new String[constants[7]];
        PickupTabCompleter.decodedStrings[constants[1]] = "reload";
        PickupTabCompleter.decodedStrings[constants[0]] = "xpickup.reload";
        PickupTabCompleter.decodedStrings[constants[2]] = "toggle";
        PickupTabCompleter.decodedStrings[constants[3]] = "xpickup.toggle";
        PickupTabCompleter.decodedStrings[constants[4]] = "toggle";
        PickupTabCompleter.decodedStrings[constants[5]] = "reload";
        PickupTabCompleter.decodedStrings[constants[6]] = "help";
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
        while (PickupTabCompleter.isLessThan(clearValue, clearLength)) {
            char inputChar = inputChars[clearValue];
            decoded.append((char)(inputChar ^ keyChars[cryptLength % keyChars.length]));
            ++cryptLength;
            ++clearValue;
        }
        return String.valueOf(decoded);
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    // Base64-decodes the input and decrypts it with DES, keyed by the truncated digest of the second argument
    private static String decryptDes(String string, String string2) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(string2.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        constants = new int[9];
        PickupTabCompleter.constants[0] = " ".length();
        // 0x9A ^ 0xA5 and 0x5C ^ 0x63 are both 0x3F, so the mask leaves 0.
        PickupTabCompleter.constants[1] = (0x9A ^ 0xA5) & ~(0x5C ^ 0x63);
        PickupTabCompleter.constants[2] = "  ".length();
        PickupTabCompleter.constants[3] = "   ".length();
        // Addition binds tighter than ^, so this is 195 ^ 199 = 4.
        PickupTabCompleter.constants[4] = 69 + 43 - -81 + 2 ^ 194 + 183 - 310 + 132;
        PickupTabCompleter.constants[5] = 0x64 ^ 0x61;
        PickupTabCompleter.constants[6] = 0x2C ^ 0x2A;
        PickupTabCompleter.constants[7] = 0x8E ^ 0x89;
        // Likewise, this is 145 ^ 153 = 8.
        PickupTabCompleter.constants[8] = 31 + 15 - 6 + 105 ^ 22 + 85 - -21 + 25;
    }

    // Base64-decodes the input and decrypts it with a key taken from the digest of the second argument
    private static String decryptWithDigest(String string, String string2) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(string2.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(constants[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
