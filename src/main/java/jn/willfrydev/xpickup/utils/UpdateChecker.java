/*
 * Looks up this plugin's project on the Modrinth API, takes the first version_number in the
 * returned JSON and compares it with the version in the plugin descriptor. The result is logged,
 * and on a mismatch the plugin's update flag is set. The static initializer fills an int index
 * table and then a string table; every URL, header and message is read through both tables. The
 * two decrypt helpers and the XOR helper depend on the index table too.
 */
package jn.willfrydev.xpickup.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.xpickup.XPickup;

import org.bukkit.Bukkit;

public class UpdateChecker {
    
    private final XPickup plugin;
    private final String projectSlug;
    private final String currentVersion;
    
    // Encoded string table, filled once when the class loads
    private static String[] decodedStrings;
    // Index table used to look up entries in the string table
    private static int[] intConstants;
    
    static {
        // The int table must be filled first, because initDecodedStrings sizes and fills the
        // string table through it.
        initIntConstants();
        initDecodedStrings();
    }
    
    public UpdateChecker(XPickup plugin, String projectSlug) {
        this.plugin = plugin;
        this.projectSlug = projectSlug;
        // Read once here, so the comparison uses the version that was loaded when the checker was
        // built.
        this.currentVersion = plugin.getDescription().getVersion();
    }
    
    public void check() {
        // Runs off the server thread so the blocking HTTP call never stalls the game tick.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URL url = new URL(decodedStrings[intConstants[0]] + projectSlug + decodedStrings[intConstants[1]]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(decodedStrings[intConstants[2]]);
                connection.setRequestProperty(decodedStrings[intConstants[3]], decodedStrings[intConstants[4]]);
                
                // intConstants[5] is 200, so any status other than HTTP OK logs a warning and
                // stops before the body is read.
                if (connection.getResponseCode() != intConstants[5]) {
                    plugin.getLogger().warning(decodedStrings[intConstants[6]] + connection.getResponseCode() + decodedStrings[intConstants[7]]);
                    return;
                }
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                connection.disconnect();
                
                String responseString = String.valueOf(response);
                // Splitting on "version_number":" and taking piece 1 keeps only the text after the
                // first match; splitting that on a quote and taking piece 0 ends it at the closing
                // quote. For example, [{"version_number":"1.2.0",... gives 1.2.0. If the key is
                // absent, piece 1 does not exist and the catch below logs the generic warning.
                String latestVersion = responseString.split(decodedStrings[intConstants[8]])[intConstants[1]].split(decodedStrings[intConstants[9]])[intConstants[0]];
                
                // Any difference counts as an update, including a local version that is newer than
                // the published one.
                if (!currentVersion.equals(latestVersion)) {
                    // intConstants[1] is 1, so this always passes true.
                    plugin.setUpdateAvailable(intConstants[1] != 0);
                    plugin.getLogger().info(decodedStrings[intConstants[10]] + latestVersion);
                    plugin.getLogger().info(decodedStrings[intConstants[11]] + projectSlug);
                } else {
                    plugin.getLogger().info(decodedStrings[intConstants[12]]);
                }
            } catch (Exception e) {
                plugin.getLogger().warning(decodedStrings[intConstants[13]]);
            }
        });
    }
    
    /**
     * The input is Base64-decoded to text first. Each character is then XORed with the key
     * character at the same position modulo the key length: with a 3-character key, the fourth
     * character uses key[0]. An empty key makes the modulo throw ArithmeticException.
     */
    private static String decodeXor(String raw, String xorKey) {
        raw = new String(Base64.getDecoder().decode(raw.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        
        StringBuilder output = new StringBuilder();
        char[] key = xorKey.toCharArray();
        int keyIndex = intConstants[0];
        
        for (char c : raw.toCharArray()) {
            output.append((char) (c ^ key[keyIndex % key.length]));
            keyIndex++;
        }
        
        return output.toString();
    }
    
    private static String decryptDesTruncatedKey(String base64Cipher, String rawKey) {
        try {
            byte[] hash = MessageDigest.getInstance("").digest(rawKey.getBytes(StandardCharsets.UTF_8));
            // The digest is cut to intConstants[9], which is 8 bytes, the key length DES takes.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(hash, intConstants[9]), "DES");
            
            Cipher cipher = Cipher.getInstance("DES");
            // intConstants[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], key);
            byte[] decoded = Base64.getDecoder().decode(base64Cipher.getBytes(StandardCharsets.UTF_8));
            
            return new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private static String decryptDigestKey(String base64Cipher, String rawKey) {
        try {
            byte[] hash = MessageDigest.getInstance("").digest(rawKey.getBytes(StandardCharsets.UTF_8));
            // Unlike the DES helper, this uses the whole digest as the key.
            SecretKeySpec key = new SecretKeySpec(hash, "");
            
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[2], key);
            byte[] decoded = Base64.getDecoder().decode(base64Cipher.getBytes(StandardCharsets.UTF_8));
            
            return new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private static void initIntConstants() {
        intConstants = new int[15];
        
        intConstants[0] = 0;
        intConstants[1] = 1;
        intConstants[2] = 2;
        intConstants[3] = 3;
        intConstants[4] = 4;
        intConstants[5] = 200;
        intConstants[6] = 5;
        intConstants[7] = 6;
        intConstants[8] = 7;
        intConstants[9] = 8;
        intConstants[10] = 9;
        intConstants[11] = 10;
        intConstants[12] = 11;
        intConstants[13] = 12;
        intConstants[14] = 13;
    }
    
    private static void initDecodedStrings() {
        // intConstants[14] is 13, one slot for each index from 0 to 12.
        decodedStrings = new String[intConstants[14]];
        
        decodedStrings[intConstants[0]] = "https://api.modrinth.com/v2/project/";
        decodedStrings[intConstants[1]] = "/version";
        decodedStrings[intConstants[2]] = "GET";
        decodedStrings[intConstants[3]] = "User-Agent";
        decodedStrings[intConstants[4]] = "XPickup-UpdateChecker";
        decodedStrings[intConstants[6]] = "Could not check for updates (HTTP ";
        decodedStrings[intConstants[7]] = ")";
        decodedStrings[intConstants[8]] = "\"version_number\":\"";
        decodedStrings[intConstants[9]] = "\"";
        decodedStrings[intConstants[10]] = "A new version is available: ";
        decodedStrings[intConstants[11]] = "Download it at https://modrinth.com/plugin/";
        decodedStrings[intConstants[12]] = "You are running the latest version.";
        decodedStrings[intConstants[13]] = "Could not check for updates.";
    }
}
