/*
 * Turns text from the configuration into colored chat text and delivers it to command senders and
 * players. The text comes from ConfigManager, which must already be loaded. colorize first
 * rewrites &#RRGGBB hex codes into the section-sign sequence used for hex colors, then converts
 * the remaining & codes. Full-inventory notices can go out as chat, action bar and title at once,
 * each channel gated by its own ConfigManager flag. The title's texts and timings are read from
 * the main config, not from messages.yml.
 */
package jn.willfrydev.xpickup.managers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.xpickup.XPickup;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Handles all message-related operations for XPickup.
 */
public class MessageManager {

    private final XPickup plugin;
    /**
     * Taken from the plugin once, at construction, so the plugin's ConfigManager must exist before
     * this object is built.
     */
    private final ConfigManager configManager;
    /**
     * Matches "&#" followed by exactly six hex digits and captures the digits as group 1. As an
     * instance field, it is built after the static tables are filled.
     */
    private final Pattern hexPattern = Pattern.compile(stringConstants[0]);

    public MessageManager(XPickup plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    /** Send a message directly to the sender */
    public void sendMessage(CommandSender sender, String message) {
        // Every outgoing message passes through colorize, so callers hand over raw text containing
        // & codes.
        sender.sendMessage(colorize(message));
    }

    /** Send a message with a prefix */
    public void sendPrefixedMessage(CommandSender sender, String key) {
        sendMessage(sender, getPrefixedMessage(key));
    }

    /** Translate & color codes and hex colors */
    public String colorize(String message) {
        // Null or empty input gives an empty string instead of failing.
        if (isNull(message) || isNonZero(message.isEmpty() ? 1 : 0)) return stringConstants[1];
        Matcher matcher = hexPattern.matcher(message);
        // Starts 32 characters larger than the input, because each six-digit hex code grows from 8
        // to 14 characters.
        StringBuffer buffer = new StringBuffer(message.length() + 32);
        while (isNonZero(matcher.find() ? 1 : 0)) {
            String hex = matcher.group(intConstants[1]);
            // The replacement is "§x§" followed by the six digits, each separated by a section
            // sign. For example, "&#FF8800" becomes "§x§F§F§8§8§0§0". Only hex digits and section
            // signs go in, so appendReplacement's special characters '$' and '\' never appear.
            matcher.appendReplacement(buffer,
                    stringConstants[2] + hex.charAt(intConstants[0]) +
                            (char)intConstants[4] + hex.charAt(intConstants[1]) +
                            (char)intConstants[4] + hex.charAt(intConstants[3]) +
                            (char)intConstants[4] + hex.charAt(intConstants[5]) +
                            (char)intConstants[4] + hex.charAt(intConstants[6]) +
                            (char)intConstants[4] + hex.charAt(intConstants[7])
            );
        }
        matcher.appendTail(buffer);
        // Converts the remaining codes such as "&c" into section-sign codes; char 38 is '&'.
        return ChatColor.translateAlternateColorCodes((char)intConstants[8], buffer.toString());
    }

    /** Get a message from ConfigManager */
    public String getMessage(String key) {
        return configManager.getMessage(key);
    }

    /** Get a message with prefix included */
    public String getPrefixedMessage(String key) {
        // The "prefix" message and the keyed message are joined with no separator. Prefix "&8[XP]
        // " and inventory-full "&cFull" give "&8[XP] &cFull", and the text is colored only later
        // when sent.
        return getMessage(stringConstants[3]) + getMessage(key);
    }

    /** Send the help message */
    public void sendHelpMessage(CommandSender sender) {
        // Sends each line colored separately and without the prefix; an empty list sends nothing.
        List<String> helpList = configManager.getHelpMessage();
        for (String line : helpList) {
            sendMessage(sender, line);
        }
    }

    /** Handle full inventory messages */
    public void handleFullInventoryMessages(Player player) {
        // The prefixed text is built once and reused for both the chat and the action-bar channel.
        String fullMsg = getPrefixedMessage(stringConstants[4]);

        if (isNonZero(configManager.useChatForFullInv() ? 1 : 0)) {
            player.sendMessage(colorize(fullMsg));
        }

        if (isNonZero(configManager.useActionbarForFullInv() ? 1 : 0)) {
            // The action bar goes through the spigot() sender with a TextComponent built from the
            // already colored text.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(colorize(fullMsg)));
        }

        if (isNonZero(configManager.isTitleForFullInvEnabled() ? 1 : 0)) {
            sendFullInventoryTitle(player);
        }
    }

    /** Send title/subtitle when full inventory */
    private void sendFullInventoryTitle(Player player) {
        // The title settings live in the main config; if the whole full-inventory.title section is
        // missing, no title is sent at all.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(stringConstants[5]);
        if (isNull(section)) return;

        // Each text falls back to a built-in default when its key is missing inside the section,
        // and is colored before display.
        String title = colorize(section.getString(stringConstants[6], stringConstants[7]));
        String subtitle = colorize(section.getString(stringConstants[8], stringConstants[9]));
        // Timings are in ticks. With missing keys, the defaults are 10 ticks to fade in, 40 to
        // stay and 10 to fade out, which at 20 ticks per second is 0.5, 2 and 0.5 seconds.
        int fadeIn = section.getInt(stringConstants[10], intConstants[13]);
        int stay = section.getInt(stringConstants[11], intConstants[15]);
        int fadeOut = section.getInt(stringConstants[12], intConstants[13]);

        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    // --- Encoded string and number tables ---

    private static String[] stringConstants;
    /**
     * Unlike ConfigManager's table, slot numbers here are not all equal to their values: slot 3
     * holds 2, slot 4 holds 167 and slot 15 holds 40.
     */
    private static int[] intConstants;

    static {
        // The string table is sized and indexed by int-table values, so the int table must be
        // filled first.
        initIntConstants();
        initStringConstants();
    }

    private static boolean isNonZero(int value) { return value != 0; }
    private static boolean isNull(Object obj) { return obj == null; }

    // Base64-decodes the text, then XORs it with the repeating key
    private static String xorDecode(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        char[] keyArray = key.toCharArray();
        int idx = intConstants[0];
        for (char c : encoded.toCharArray()) {
            sb.append((char)(c ^ keyArray[idx % keyArray.length]));
            idx++;
        }
        return String.valueOf(sb);
    }

    // Decrypts Base64 text with a key derived from the hashed secret
    private static String decryptDefault(String encryptedText, String secretKey) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("")
                    .digest(secretKey.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[3], key);
            byte[] decodedBytes = Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Decrypts Base64 text with DES, using the first 8 bytes of the hashed secret as key
    private static String decryptDes(String encryptedText, String secretKey) {
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(secretKey.getBytes(StandardCharsets.UTF_8)), intConstants[11]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[3], key);
            byte[] decodedBytes = Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initIntConstants() {
        // Mixes string-table indices with character codes and title timings; slot 17 (13) gives
        // the string table's length.
        intConstants = new int[18];
        intConstants[0] = 0;
        intConstants[1] = 1;
        intConstants[2] = 32;
        intConstants[3] = 2;
        intConstants[4] = 167; // section sign
        intConstants[5] = 3;
        intConstants[6] = 4;
        intConstants[7] = 5;
        intConstants[8] = 38; // ampersand
        intConstants[9] = 6;
        intConstants[10] = 7;
        intConstants[11] = 8;
        intConstants[12] = 9;
        intConstants[13] = 10;
        intConstants[14] = 11;
        intConstants[15] = 40;
        intConstants[16] = 12;
        intConstants[17] = 13;
    }

    private static void initStringConstants() {
        // 13 string slots, 0 through 12, and every one of them is assigned below.
        stringConstants = new String[intConstants[17]];
        stringConstants[intConstants[0]] = "&#([A-Fa-f0-9]{6})";
        stringConstants[intConstants[1]] = "";
        // Start of every hex-color replacement: a section sign, 'x' and a section sign, before the
        // first digit.
        stringConstants[intConstants[3]] = "\u00a7x\u00a7";
        stringConstants[intConstants[5]] = "prefix";
        stringConstants[intConstants[6]] = "inventory-full";
        stringConstants[intConstants[7]] = "full-inventory.title";
        stringConstants[intConstants[9]] = "title";
        stringConstants[intConstants[10]] = "&cInventory full!";
        stringConstants[intConstants[11]] = "subtitle";
        stringConstants[intConstants[12]] = "&7Some items were dropped";
        stringConstants[intConstants[13]] = "fade-in";
        stringConstants[intConstants[14]] = "stay";
        stringConstants[intConstants[16]] = "fade-out";
    }
}
