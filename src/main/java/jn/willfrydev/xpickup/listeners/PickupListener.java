/*
 * Moves mob drops and block drops straight into the responsible player's inventory instead of
 * leaving them on the ground. A player qualifies only if they have not opted out, hold the use
 * permission, are not in creative or spectator mode, and pass an optional world whitelist or
 * blacklist. Both event handlers and the public entry points run shouldAutoPickup and then
 * giveItems. giveItems can charge a Vault economy cost, adds the stacks, plays the configured
 * effects when something fit, and drops any overflow where the items came from. On join, the
 * listener may schedule an update notice and resets the player's opt-out entry from the config
 * default.
 */
package jn.willfrydev.xpickup.listeners;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jn.willfrydev.xpickup.XPickup;
import jn.willfrydev.xpickup.managers.ConfigManager;
import jn.willfrydev.xpickup.managers.MessageManager;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public class PickupListener implements Listener {

    private final XPickup plugin;
    /**
     * Both managers are fetched once here, so the plugin must have created them before this
     * listener is constructed.
     */
    private final ConfigManager configManager;
    private final MessageManager messageManager;

    // Constant tables are filled once when the class is loaded; the strings depend on the ints.
    static {
        initIntConstants();
        initStringConstants();
    }

    public PickupListener(XPickup plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.messageManager = plugin.getMessageManager();
    }

    /**
     * MONITOR priority means this handler runs after other handlers have changed the drop list,
     * and only player kills are handled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        if (event.getEntity().getKiller() == null) {
            return;
        }
        Player killer = event.getEntity().getKiller();
        if (!shouldAutoPickup(killer)) {
            return;
        }
        Location deathLocation = event.getEntity().getLocation();
        // The drops are copied before the live list is cleared; passing the live list would hand
        // giveItems an empty collection.
        Collection<ItemStack> drops = new ArrayList<>(event.getDrops());
        event.getDrops().clear();
        giveItems(killer, drops, deathLocation);
    }

    /**
     * Shared block-break path. Drops are computed from the main-hand tool, so a block that yields
     * nothing for that tool returns early and keeps vanilla behaviour. onDrop lets the caller
     * suppress the world drops.
     */
    public void handleBlockBreak(Player player, Block block, Runnable onDrop) {
        if (!shouldAutoPickup(player)) {
            return;
        }

        org.bukkit.inventory.ItemStack tool = player.getInventory().getItemInMainHand();
        Collection<ItemStack> drops = block.getDrops(tool);

        if (drops.isEmpty()) {
            return;
        }

        // Vanilla drops are suppressed before the items are given, so the same items are not both
        // dropped and added.
        onDrop.run();
        giveItems(player, drops, block.getLocation());
    }

    /**
     * HIGHEST priority applies setDropItems(false) after most other handlers, and cancelled breaks
     * are skipped entirely.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        handleBlockBreak(event.getPlayer(), event.getBlock(), () -> event.setDropItems(false));
    }

    /**
     * The checks run in order and the first one that fails returns false. The opt-out set is
     * consulted before the permission.
     */
    private boolean shouldAutoPickup(Player player) {
        if (plugin.getAutoPickupDisabled().contains(player.getUniqueId())) {
            return false;
        }

        if (!player.hasPermission(decodedStrings[4])) {
            return false;
        }

        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }

        // The mode is matched with case-sensitive equals against the whitelist and blacklist
        // entries. Whitelist allows only listed worlds and blacklist excludes them. Any other mode
        // value leaves every world allowed, and world names must also match exactly.
        if (configManager.isWorldControlEnabled()) {
            String currentWorld = player.getWorld().getName();
            List<String> worldsList = configManager.getWorldsList();
            String controlType = configManager.getWorldsControlMode();

            if (decodedStrings[5].equals(controlType)) {
                if (!worldsList.contains(currentWorld)) {
                    return false;
                }
            } else if (decodedStrings[6].equals(controlType)) {
                if (worldsList.contains(currentWorld)) {
                    return false;
                }
            }
        }

        return true;
    }

    private static String xorDecode(String encrypted, String key) {
        byte[] decryptedBytes = Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8));
        String decrypted = new String(decryptedBytes, StandardCharsets.UTF_8);
        
        StringBuilder result = new StringBuilder();
        int keyIndex = 0;
        for (char c : decrypted.toCharArray()) {
            result.append((char) (c ^ key.charAt(keyIndex % key.length())));
            keyIndex++;
        }
        return result.toString();
    }

    private static String decryptAes(String encryptedString, String seed) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(seed.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decodedBytes = Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8));
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(String message, String keyValue) {
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(keyValue.getBytes(StandardCharsets.UTF_8)), 8), "DES");
            Cipher decipher = Cipher.getInstance("DES");
            decipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decodedBytes = Base64.getDecoder().decode(message.getBytes(StandardCharsets.UTF_8));
            return new String(decipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isNonZero(int value) {
        return value != 0;
    }

    private static boolean isZero(int value) {
        return value == 0;
    }

    private static boolean isPositive(int value) {
        return value > 0;
    }

    private static boolean isGreater(int a, int b) {
        return a > b;
    }

    private static int compareDoubles(double a, double b) {
        return a > b ? 1 : (a == b ? 0 : -1);
    }

    private static boolean isNotNull(Object object) {
        return object != null;
    }

    /**
     * Index-addressed table of permission nodes, message keys, a format pattern, a placeholder
     * token and log fragments. Callers use fixed indices, so reordering entries changes which text
     * each check or message uses.
     */
    private static String[] decodedStrings;

    private static void initStringConstants() {
        decodedStrings = new String[13];
        decodedStrings[0] = "xpickup.update";
        decodedStrings[1] = "%.2f";
        decodedStrings[2] = "insufficient-funds";
        decodedStrings[3] = "{cost}";
        decodedStrings[4] = "xpickup.use";
        decodedStrings[5] = "WHITELIST";
        decodedStrings[6] = "BLACKLIST";
        decodedStrings[7] = "Invalid sound in config.yml: ";
        decodedStrings[8] = " (see effects.sound.name)";
        decodedStrings[9] = "Invalid particle in config.yml: ";
        decodedStrings[10] = " (see effects.particles.type)";
        decodedStrings[11] = "update-available";
        decodedStrings[12] = "https://modrinth.com/plugin/xpickup";
    }

    /**
     * Each entry equals its own index. Only indices 0 and 1 are read here, as false/true flags and
     * as a zero array length.
     */
    private static int[] intConstants;

    private static void initIntConstants() {
        intConstants = new int[14];
        intConstants[0] = 0;
        intConstants[1] = 1;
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
    }

    /**
     * True only for a non-null collection with at least one element; the double negation reduces
     * to checking that it is not empty.
     */
    private static boolean isNonEmpty(Collection<?> collection) {
        return isNotNull(collection) && !isNonZero(collection.isEmpty() ? 1 : 0);
    }

    /**
     * Entry point for code outside this listener. It returns false when the player does not
     * qualify or there is nothing to give, and in that case the items are left untouched for the
     * caller to handle. Otherwise it returns the result of giveItems.
     */
    public boolean handleItemCollection(Player player, Collection<ItemStack> items, Location location) {
        if (!isNonZero(shouldAutoPickup(player) ? 1 : 0)) {
            return intConstants[0] != 0;
        }

        if (!isNonEmpty(items)) {
            return intConstants[0] != 0;
        }

        return giveItems(player, items, location);
    }

    /**
     * Returns true only when at least one input stack fit completely, because a partly fitted
     * stack still appears in the leftover map. Every stack ends up either in the inventory or
     * dropped at the given location.
     */
    private boolean giveItems(Player player, Collection<ItemStack> items, Location location) {
        if (!isNonEmpty(items)) {
            return intConstants[0] != 0;
        }

        int pickedUpFlag = intConstants[0];

        if (isNonZero(configManager.isVaultEnabled() ? 1 : 0)) {
            if (isNotNull(plugin.getEconomy())) {
                Economy economy = plugin.getEconomy();
                double costPerItem = configManager.getVaultCostPerItem();
                // The cost is counted per stack, not per item. For example, two stacks of 64 at
                // 0.5 per item cost 1.0.
                double totalCost = costPerItem * items.size();

                // A zero or negative total skips both the balance check and the withdrawal.
                if (isPositive(compareDoubles(totalCost, 0.0))) {
                    // When the player cannot pay, the cost is formatted to two decimals (1.5
                    // becomes 1.50) and placed into the message. The whole batch is then dropped
                    // at the source location, since the caller has already removed the vanilla
                    // drops, and false is returned.
                    if (isZero(economy.has(player, totalCost) ? 1 : 0)) {
                        String formattedCost = String.format(decodedStrings[1], totalCost);
                        String insufficientMsg = messageManager.getPrefixedMessage(decodedStrings[2]);
                        insufficientMsg = insufficientMsg.replace(decodedStrings[3], formattedCost);
                        player.sendMessage(messageManager.colorize(insufficientMsg));

                        Iterator<ItemStack> iterator = items.iterator();
                        while (isNonZero(iterator.hasNext() ? 1 : 0)) {
                            ItemStack item = iterator.next();
                            player.getWorld().dropItemNaturally(location, item);
                        }
                        return intConstants[0] != 0;
                    } else {
                        // The charge covers every stack in the batch, including any that later
                        // overflow and are dropped below.
                        economy.withdrawPlayer(player, totalCost);
                    }
                }
            }
        }

        // Passing a zero-length array makes toArray allocate an array of the correct size.
        org.bukkit.inventory.ItemStack[] itemsToGive = items.toArray(new org.bukkit.inventory.ItemStack[intConstants[0]]);
        // addItem returns the stacks that did not fit, keyed by their index in the input array,
        // and returns an empty map when everything fit. For example, three stacks with one
        // leftover gives 3 > 1, so the pickup flag is set.
        java.util.HashMap<Integer, org.bukkit.inventory.ItemStack> result = player.getInventory().addItem(itemsToGive);

        if (isGreater(items.size(), result.size()) ? intConstants[1] != 0 : intConstants[0] != 0) {
            pickedUpFlag = intConstants[1];
        }

        if (isNonZero(pickedUpFlag)) {
            playEffects(player);
        }

        // Overflow is dropped at the source location rather than at the player, and the
        // full-inventory message handling follows.
        if (isZero(result.isEmpty() ? 1 : 0)) {
            Iterator<ItemStack> itemIterator = result.values().iterator();
            while (isNonZero(itemIterator.hasNext() ? 1 : 0)) {
                ItemStack leftoverItem = itemIterator.next();
                player.getWorld().dropItemNaturally(location, leftoverItem);
            }

            messageManager.handleFullInventoryMessages(player);
        }

        return (pickedUpFlag != 0);
    }

    private boolean isMobHead(Material material) {
        switch (material) {
            case PLAYER_HEAD:
            case SKELETON_SKULL:
            case WITHER_SKELETON_SKULL:
            case ZOMBIE_HEAD:
            case CREEPER_HEAD:
            case DRAGON_HEAD:
                return true;
            default:
                return false;
        }
    }

    /**
     * Names are upper-cased and resolved as enum constants, and an unknown name logs a warning
     * that cites the config path. A bad sound name does not stop the particles from being tried.
     */
    private void playEffects(Player player) {
        if (isNonZero(configManager.isSoundEnabled() ? 1 : 0)) {
            try {
                Sound sound = Sound.valueOf(configManager.getSoundName().toUpperCase());
                player.playSound(player.getLocation(), sound, configManager.getSoundVolume(), configManager.getSoundPitch());
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning(decodedStrings[7] + configManager.getSoundName() + decodedStrings[8]);
            }
        }

        if (isNonZero(configManager.isParticlesEnabled() ? 1 : 0)) {
            try {
                Particle particle = Particle.valueOf(configManager.getParticleName().toUpperCase());
                // Particles spawn one block above the player's feet with a 0.3 spread on each axis
                // and zero speed. Because they are sent through the Player, only that player sees
                // them.
                player.spawnParticle(particle, player.getLocation().add(0, 1, 0), configManager.getParticleCount(), 0.3, 0.3, 0.3, 0);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning(decodedStrings[9] + configManager.getParticleName() + decodedStrings[10]);
                return;
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Players with the update permission get a clickable notice 40 ticks after joining, about
        // two seconds at the normal 20 ticks per second, but only if the plugin reports that an
        // update is available.
        if (isNonZero(player.hasPermission(decodedStrings[0]) ? 1 : 0)) {
            if (isNonZero(plugin.isUpdateAvailable() ? 1 : 0)) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    net.md_5.bungee.api.chat.TextComponent message = new net.md_5.bungee.api.chat.TextComponent(messageManager.colorize(messageManager.getPrefixedMessage(decodedStrings[11])));
                    message.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL, decodedStrings[12]));
                    player.spigot().sendMessage(message);
                }, 40L);
            }
        }

        // Each join rewrites the opt-out entry from the config default, so a toggle set earlier is
        // replaced whenever the player rejoins.
        if (isNonZero(configManager.isAutoPickupOnByDefault() ? 1 : 0)) {
            plugin.getAutoPickupDisabled().remove(player.getUniqueId());
        } else {
            plugin.getAutoPickupDisabled().add(player.getUniqueId());
        }
    }

}
