/*
 * Serves as the Bukkit plugin entry point for the pickup feature. On enable it builds the API
 * facade and the config and message managers, loads configs, registers the pickup listener and the
 * pickup command executor and tab completer, starts bStats metrics and an update check, then hooks
 * into a Vault economy when Vault is present. Other components reach its shared state through the
 * static instance and getters: the set of player UUIDs with auto-pickup off, the economy provider
 * and the update-available flag. Command names, console text and small integers are read through
 * two static lookup tables filled in a static initializer before any instance method runs.
 */
package jn.willfrydev.xpickup;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.xpickup.api.XPickupAPI;
import jn.willfrydev.xpickup.commands.PickupCommand;
import jn.willfrydev.xpickup.commands.PickupTabCompleter;
import org.bstats.bukkit.Metrics;
import jn.willfrydev.xpickup.listeners.PickupListener;
import jn.willfrydev.xpickup.managers.ConfigManager;
import jn.willfrydev.xpickup.managers.MessageManager;
import jn.willfrydev.xpickup.utils.UpdateChecker;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class XPickup extends JavaPlugin {

    /**
     * Set first thing in onEnable, so getInstance returns null until the server enables the
     * plugin.
     */
    private static XPickup instance;
    private XPickupAPI api;
    private MessageManager messageManager;
    /**
     * Stays null unless setupEconomy finds a registered Vault economy provider, so callers of
     * getEconomy must handle null.
     */
    private Economy econ = null;
    /**
     * UUIDs of players whose auto-pickup is off. getAutoPickupDisabled returns this live set
     * rather than a copy, so other components add and remove entries directly. It is a plain
     * HashSet with no synchronization.
     */
    private final Set<UUID> autoPickupDisabled = new HashSet<>();
    private PickupListener pickupListener;
    private ConfigManager configManager;

    // Estado de actualización
    private boolean updateAvailable = false;

    /**
     * Index table. Slots 0 and 1 hold 0 and 1 and are used as false and true. Slot 2 holds the
     * metrics id. Slots 3 to 17 hold 2 to 16 as indexes into stringConstants, and slot 18 holds
     * 17, the size of that array.
     */
    private static int[] intConstants;
    private static String[] stringConstants;

    static {
        // Order matters: initStringConstants sizes and indexes its array through intConstants, so
        // the int table must be filled first or that call would throw a NullPointerException.
        initIntConstants();
        initStringConstants();
    }

    @Override
    public void onEnable() {
        instance = this;
        api = new XPickupAPI(this);
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);

        // Configs load before the listener and commands are created, because the auto-pickup
        // default checked below is read from the config manager.
        configManager.loadConfigs();

        pickupListener = new PickupListener(this);
        getServer().getPluginManager().registerEvents(pickupListener, this);

        // Both lookups resolve to "pickup". getCommand returns null, and this line throws, if the
        // command is not declared in the plugin descriptor.
        getCommand(stringConstants[intConstants[0]]).setExecutor(new PickupCommand(this));
        getCommand(stringConstants[intConstants[1]]).setTabCompleter(new PickupTabCompleter());

        // When auto-pickup is off by default, the ternary yields intConstants[0] = 0 and isZero is
        // true, so every player already online, as after a reload, goes into the disabled set.
        // When it is on by default the set is left unchanged.
        if (isZero(getConfigManager().isAutoPickupOnByDefault() ? intConstants[1] : intConstants[0])) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                autoPickupDisabled.add(player.getUniqueId());
            }
        }

        // Passed to bStats as the plugin id. The isTrue check skips metrics only if the id is 0.
        int pluginId = intConstants[2];
        if (isTrue(pluginId)) {
            new Metrics(this, pluginId);
        }
        
        // Passes the string at slot 2 to UpdateChecker and starts its check.
        new UpdateChecker(this, stringConstants[intConstants[3]]).check();

        // Runs after the listener, commands and update check are set up, so an absent economy
        // leaves those features working.
        setupIntegrations();

        sendAsciiArtToConsole(ChatColor.GREEN, stringConstants[intConstants[4]]);
    }

    @Override
    public void onDisable() {
        sendAsciiArtToConsole(ChatColor.RED, stringConstants[intConstants[5]]);
    }
    
    private void setupIntegrations() {
        // Looks up the plugin named at slot 5, "Vault". When it is absent nothing is logged and
        // econ stays null.
        if (isNotNull(getServer().getPluginManager().getPlugin(stringConstants[intConstants[6]]))) {
            // setupEconomy's boolean is mapped to 1 or 0 and tested again, so this only checks its
            // result. Success logs slot 6 at info, and Vault with no economy provider logs slot 7
            // as a warning.
            if (isTrue(setupEconomy() ? intConstants[1] : intConstants[0])) {
                getLogger().info(stringConstants[intConstants[7]]);
            } else {
                getLogger().warning(stringConstants[intConstants[8]]);
            }
        }
    }
    
    /**
     * Prints the five banner lines in the given color, then a gray credit line, an empty line, the
     * status line with the message appended, and a separator in the given color. onEnable passes
     * green with "Plugin enabled" and onDisable passes red with "Plugin disabled".
     */
    private void sendAsciiArtToConsole(ChatColor color, String message) {
        String[] art = {
            stringConstants[intConstants[9]],
            stringConstants[intConstants[10]],
            stringConstants[intConstants[11]],
            stringConstants[intConstants[12]],
            stringConstants[intConstants[13]]
        };

        for (String line : art) {
            getServer().getConsoleSender().sendMessage(color + line);
        }
        getServer().getConsoleSender().sendMessage(ChatColor.GRAY + stringConstants[intConstants[14]]);
        getServer().getConsoleSender().sendMessage(stringConstants[intConstants[15]]);
        getServer().getConsoleSender().sendMessage(color + stringConstants[intConstants[16]] + message);
        getServer().getConsoleSender().sendMessage(color + stringConstants[intConstants[17]]);
    }

    private boolean setupEconomy() {
        // Vault registers economy implementations with Bukkit's services manager, so a null
        // registration means no economy plugin is loaded.
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (isNull(rsp)) {
            // intConstants[0] is 0, so this returns false.
            return intConstants[0] != 0;
        }
        econ = rsp.getProvider();
        // Returns true only when the provider is non-null. econ keeps whatever the provider
        // returned either way.
        return (isNotNull(econ) ? intConstants[1] : intConstants[0]) != 0;
    }

    /**
     * These helpers replace direct comparisons. isTrue and isZero treat the 0 and 1 values from
     * intConstants as booleans.
     */
    private static boolean isNull(Object obj) { return obj == null; }
    private static boolean isNotNull(Object obj) { return obj != null; }
    private static boolean isTrue(int condition) { return condition != 0; }
    private static boolean isZero(int condition) { return condition == 0; }
    private static boolean isLessThan(int a, int b) { return a < b; }
    
    public static XPickup getInstance() { return instance; }
    public XPickupAPI getApi() { return api; }
    public Economy getEconomy() { return econ; }
    public MessageManager getMessageManager() { return messageManager; }
    public Set<UUID> getAutoPickupDisabled() { return autoPickupDisabled; }
    public PickupListener getPickupListener() { return pickupListener; }
    public ConfigManager getConfigManager() { return configManager; }

    // Getters y setters para el estado de actualización
    public boolean isUpdateAvailable() { return updateAvailable; }
    /**
     * updateAvailable starts false and changes only through this setter.
     */
    public void setUpdateAvailable(boolean updateAvailable) { this.updateAvailable = updateAvailable; }
    
    private static void initIntConstants() {
        intConstants = new int[19];
        intConstants[0] = 0;
        intConstants[1] = 1;
        intConstants[2] = 27313;
        intConstants[3] = 2;
        intConstants[4] = 3;
        intConstants[5] = 4;
        intConstants[6] = 5;
        intConstants[7] = 6;
        intConstants[8] = 7;
        intConstants[9] = 8;
        intConstants[10] = 9;
        intConstants[11] = 10;
        intConstants[12] = 11;
        intConstants[13] = 12;
        intConstants[14] = 13;
        intConstants[15] = 14;
        intConstants[16] = 15;
        intConstants[17] = 16;
        intConstants[18] = 17;
    }

    // Decodes an embedded string: Base64, then DES with a key derived from the digest of the given key
    private static String decodeDesString(String str, String key) {
        try {
            MessageDigest sha = MessageDigest.getInstance("");
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(sha.digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[9]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[3], secretKey);
            byte[] decodedBytes = Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Decodes an embedded string: Base64, then XOR with the repeated key characters
    private static String decodeXorString(String str, String key) {
        str = new String(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder output = new StringBuilder();
        char[] keyChars = key.toCharArray();
        for (int i = intConstants[0], j = intConstants[0]; isLessThan(i, str.toCharArray().length); i++, j++) {
            output.append((char) (str.toCharArray()[i] ^ keyChars[j % keyChars.length]));
        }
        return String.valueOf(output);
    }

    // Decodes an embedded string: Base64, then a block cipher keyed with the digest of the given key
    private static String decodeCipherString(String str, String key) {
        try {
            MessageDigest sha = MessageDigest.getInstance("");
            SecretKeySpec secretKey = new SecretKeySpec(sha.digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[3], secretKey);
            byte[] decodedBytes = Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initStringConstants() {
        // Sized from intConstants[18] = 17, so indexes 0 to 16 are valid. Every slot is filled,
        // with slots 0 and 1 both holding the command name.
        stringConstants = new String[intConstants[18]];
        stringConstants[intConstants[0]] = "pickup";
        stringConstants[intConstants[1]] = "pickup";
        stringConstants[intConstants[3]] = "xpickup";
        stringConstants[intConstants[4]] = "Plugin enabled";
        stringConstants[intConstants[5]] = "Plugin disabled";
        stringConstants[intConstants[6]] = "Vault";
        stringConstants[intConstants[7]] = "Hooked into Vault's economy.";
        stringConstants[intConstants[8]] = "Vault was found, but no economy plugin is registered.";
        stringConstants[intConstants[9]] = " __   __ ____  _      _";
        stringConstants[intConstants[10]] = " \\ \\ / /|  _ \\(_) ___| | ___   _ _ __";
        stringConstants[intConstants[11]] = "  \\ V / | |_) | |/ __| |/ / | | | '_ \\ ";
        stringConstants[intConstants[12]] = "  / . \\ |  __/| | (__|   <| |_| | |_) |";
        stringConstants[intConstants[13]] = " /_/ \\_\\|_|   |_|\\___|_|\\_\\\\__,_| .__/";
        stringConstants[intConstants[14]] = "  XPickup by willfrydev";
        stringConstants[intConstants[15]] = "";
        stringConstants[intConstants[16]] = "  Status: ";
        stringConstants[intConstants[17]] = "  ----------------------------------------";
    }
}
