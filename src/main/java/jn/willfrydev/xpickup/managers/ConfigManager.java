/*
 * Loads the plugin's main configuration and a separate messages.yml from the plugin data folder,
 * then serves individual settings through typed getters that read fixed keys. loadConfigs must run
 * before getMessage or getHelpMessage, because the messages configuration stays null until then.
 * The main-config getters read the plugin's in-memory configuration, so they reflect whatever
 * loadConfigs last read from disk. Every key comes from a static string table whose slots are
 * picked through a static int table, and both are filled once when the class is initialized.
 */
package jn.willfrydev.xpickup.managers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.xpickup.XPickup;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages the plugin configuration and the messages file.
 */
public class ConfigManager {

    /**
     * Source of the main configuration, the data folder and the bundled resources that loadConfigs
     * copies out.
     */
    private final XPickup plugin;
    /**
     * Null until loadConfigs runs; it is replaced by a fresh parse on each reload, so earlier
     * lookups are never cached.
     */
    private FileConfiguration messagesConfig;
    private File messagesFile;

    public ConfigManager(XPickup plugin) {
        this.plugin = plugin;
    }

    /**
     * Load all configuration files.
     */
    public void loadConfigs() {
        // Re-reads config.yml from disk. With copyDefaults(true), keys absent from the file take
        // the bundled default values. saveDefaultConfig writes config.yml only when it does not
        // exist yet.
        plugin.reloadConfig();
        plugin.getConfig().options().copyDefaults(true);
        plugin.saveDefaultConfig();

        // Messages file
        messagesFile = new File(plugin.getDataFolder(), stringConstants[0]);
        // True only when the file is absent. Passing false to saveResource means an existing,
        // possibly edited messages.yml is never overwritten.
        if (isZero(messagesFile.exists() ? 1 : 0)) {
            plugin.saveResource(stringConstants[1], false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    /**
     * Get a message from the messages file by key.
     */
    public String getMessage(String key) {
        // A missing key never yields null to callers. For example, key "reload" with no entry
        // returns "&cMissing message: reload", so the gap shows up in chat in red once colored.
        String message = messagesConfig.getString(key);
        return isNull(message) ? stringConstants[19] + key : message;
    }

    public List<String> getHelpMessage() {
        // One list entry per help line; a missing "help" key gives an empty list rather than null.
        return messagesConfig.getStringList(stringConstants[20]);
    }

    public boolean isWorldControlEnabled() {
        return plugin.getConfig().getBoolean(stringConstants[2]);
    }

    public String getWorldsControlMode() {
        // Falls back to "BLACKLIST" when the key is absent, then uppercases the value, so
        // "whitelist" in the file comes back as "WHITELIST".
        return plugin.getConfig().getString(
                stringConstants[3],
                stringConstants[4]
        ).toUpperCase();
    }

    public List<String> getWorldsList() {
        // World names listed under world-control.worlds.
        return plugin.getConfig().getStringList(stringConstants[5]);
    }

    public boolean isAutoPickupOnByDefault() {
        return plugin.getConfig().getBoolean(stringConstants[6]);
    }

    public boolean isSoundEnabled() {
        return plugin.getConfig().getBoolean(stringConstants[7]);
    }

    public String getSoundName() {
        return plugin.getConfig().getString(stringConstants[8]);
    }

    public float getSoundVolume() {
        // The YAML value is read as a double and narrowed to float; 0.75 stays 0.75, and extra
        // precision beyond float is lost.
        return (float) plugin.getConfig().getDouble(stringConstants[9]);
    }

    public float getSoundPitch() {
        // Same double-to-float narrowing as the volume.
        return (float) plugin.getConfig().getDouble(stringConstants[10]);
    }

    public boolean isParticlesEnabled() {
        return plugin.getConfig().getBoolean(stringConstants[11]);
    }

    public String getParticleName() {
        // Returned exactly as written in the file, with no case change, unlike the world control
        // mode.
        return plugin.getConfig().getString(stringConstants[12]);
    }

    public int getParticleCount() {
        return plugin.getConfig().getInt(stringConstants[13]);
    }

    /**
     * This flag, the action-bar flag and the title flag below are read independently, so any
     * combination of the three delivery channels can be on.
     */
    public boolean useChatForFullInv() {
        return plugin.getConfig().getBoolean(stringConstants[14]);
    }

    public boolean useActionbarForFullInv() {
        return plugin.getConfig().getBoolean(stringConstants[15]);
    }

    public boolean isTitleForFullInvEnabled() {
        // Reads the enabled switch inside the same full-inventory.title section that holds the
        // title texts and timings.
        return plugin.getConfig().getBoolean(stringConstants[16]);
    }

    public boolean isVaultEnabled() {
        return plugin.getConfig().getBoolean(stringConstants[17]);
    }

    public double getVaultCostPerItem() {
        // Read as a double; a missing key with no default gives 0.
        return plugin.getConfig().getDouble(stringConstants[18]);
    }

    /**
     * Index table. Each slot i holds the value i, so intConstants[k] is simply k throughout this
     * class.
     */
    private static int[] intConstants;
    /**
     * Config keys, file names and fixed texts, looked up by the getters through fixed slots.
     */
    private static String[] stringConstants;
    static {
        // The int table must be filled first, because initStringConstants sizes and indexes the
        // string table with its values.
        initIntConstants();
        initStringConstants();
    }

    /**
     * Applied to a 1/0 conversion of a boolean, so a 0 here means false.
     */
    private static boolean isZero(int value) {
        return value == 0;
    }

    private static boolean isNull(Object value) {
        return value == null;
    }

    // Base64-decodes the text, then XORs it with the repeating key
    private static String xorDecode(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        char[] keyArray = key.toCharArray();
        int idx = intConstants[1];
        for (char c : encoded.toCharArray()) {
            sb.append((char) (c ^ keyArray[idx % keyArray.length]));
            idx++;
        }
        return String.valueOf(sb);
    }

    // Decrypts Base64 text with a key derived from the hashed secret
    private static String decryptDefault(String encryptedText, String secretKey) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[2], key);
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
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8)), intConstants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[2], key);
            byte[] decodedBytes = Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initIntConstants() {
        // Holds 22 slots, 0 through 21; slot 21 supplies the string table's length.
        intConstants = new int[22];
        intConstants[0] = 1;
        intConstants[1] = 0;
        intConstants[2] = 2;
        intConstants[3] = 3;
        intConstants[4] = 4;
        intConstants[5] = 5;
        intConstants[6] = 6;
        intConstants[7] = 7;
        intConstants[8] = 8;
        intConstants[9] = 9;
        intConstants[10] = 10;
        intConstants[11] = 11;
        intConstants[12] = 12;
        intConstants[13] = 13;
        intConstants[14] = 14;
        intConstants[15] = 15;
        intConstants[16] = 16;
        intConstants[17] = 17;
        intConstants[18] = 18;
        intConstants[19] = 19;
        intConstants[20] = 20;
        intConstants[21] = 21;
    }

    private static void initStringConstants() {
        // 21 string slots, indices 0 through 20, matching the highest index the getters use.
        stringConstants = new String[intConstants[21]];
        stringConstants[intConstants[1]] = "messages.yml";
        stringConstants[intConstants[0]] = "messages.yml";
        stringConstants[intConstants[2]] = "world-control.enabled";
        stringConstants[intConstants[3]] = "world-control.mode";
        stringConstants[intConstants[4]] = "BLACKLIST";
        stringConstants[intConstants[5]] = "world-control.worlds";
        stringConstants[intConstants[6]] = "auto-pickup.enabled-by-default";
        stringConstants[intConstants[7]] = "effects.sound.enabled";
        stringConstants[intConstants[8]] = "effects.sound.name";
        stringConstants[intConstants[9]] = "effects.sound.volume";
        stringConstants[intConstants[10]] = "effects.sound.pitch";
        stringConstants[intConstants[11]] = "effects.particles.enabled";
        stringConstants[intConstants[12]] = "effects.particles.type";
        stringConstants[intConstants[13]] = "effects.particles.count";
        stringConstants[intConstants[14]] = "full-inventory.chat";
        stringConstants[intConstants[15]] = "full-inventory.actionbar";
        stringConstants[intConstants[16]] = "full-inventory.title.enabled";
        stringConstants[intConstants[17]] = "vault.enabled";
        stringConstants[intConstants[18]] = "vault.cost-per-item";
        // Prefix that getMessage puts before a missing key's name; the &c is a color code that
        // colorize turns into red.
        stringConstants[intConstants[19]] = "&cMissing message: ";
        // Key of the list that getHelpMessage returns.
        stringConstants[intConstants[20]] = "help";
    }
}
