/*
 * Boots the plugin on a StandInServer rooted in a JUnit temporary folder, drives it with one-line
 * script commands, and checks the captured output lines, player inventories and items dropped in
 * the world. Each test calls start first; start stops any earlier server, so a test may restart
 * with other Vault or Modrinth settings while the same folder and its edited config files persist.
 * Config edits made through edit take hold only after a reload command or a restart, and the
 * after-each hook stops whatever server is left running.
 */
package jn.willfrydev.xpickup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class XPickupTest {

    /**
     * JUnit supplies a new directory for each test, so plugin and bStats files written on enable
     * never carry over from another test.
     */
    @TempDir
    File folder;

    private StandInServer server;
    private XPickup plugin;

    /**
     * Stops any running server first, so one test can restart the plugin with other settings in
     * the same folder; the vault flag sets up an economy before the plugin loads, and modrinth
     * gives the project id and its listed versions, as in xpickup=9.9.9,1.0.0.
     */
    private void start(boolean vault, String modrinth) throws Exception {
        stop();
        server = new StandInServer(folder, false);
        if (vault) {
            server.vault();
        }
        server.modrinth(modrinth);
        plugin = (XPickup) server.load(getClass().getClassLoader());
        // Advances one tick before returning, since tests assert on startup output and the update
        // result straight after start.
        server.waitTicks(1);
    }

    /**
     * Default setup: no economy, and Modrinth lists only 1.0.0, which the update tests show counts
     * as the current version.
     */
    private void start() throws Exception {
        start(false, "xpickup=1.0.0");
    }

    @AfterEach
    void stop() {
        // Null only if no start has run yet, as on the first call from start.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Feeds each script line to the server in order; the first word picks the action and the rest
     * name the player or console and the arguments, as in break Steve STONE.
     */
    private void run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
    }

    /**
     * Substring match over every line the current server has printed, so a prefix like [Steve
     * chat] matches any chat line to Steve; tests use output.contains where the whole line must
     * match.
     */
    private boolean printed(String text) {
        return server.output.stream().anyMatch(line -> line.contains(text));
    }

    /**
     * Asserts that the old text is there before replacing every occurrence, so a test fails
     * instead of silently editing nothing if the shipped file changes; the plugin sees the edit
     * only after a reload.
     */
    private void edit(String file, String from, String to) throws Exception {
        Path path = new File(folder, "plugins/XPickup/" + file).toPath();
        String text = Files.readString(path);
        assertTrue(text.contains(from), from);
        Files.writeString(path, text.replace(from, to));
    }

    /**
     * Counts items, not stacks: one stack of 3 dirt gives 3, as the collection test checks.
     */
    private int count(String player, Material type) {
        return server.player(player).inventory.count(type);
    }

    /**
     * Types of every item dropped in the world named world so far in this server's life, in drop
     * order and with amounts left out.
     */
    private List<Material> dropped() {
        return server.world("world").dropped.stream().map(ItemStack::getType).toList();
    }

    @Test
    void enableWritesConfigFilesAndRegistersPickup() throws Exception {
        start();
        assertTrue(new File(folder, "plugins/XPickup/config.yml").isFile());
        assertTrue(new File(folder, "plugins/XPickup/messages.yml").isFile());
        assertTrue(new File(folder, "plugins/bStats/config.yml").isFile());
        assertNotNull(plugin.getCommand("pickup"));
        assertTrue(printed("Status: Plugin enabled"));
    }

    @Test
    void breakingPutsDropsInTheInventory() throws Exception {
        start();
        run("join Steve", "break Steve STONE");
        assertEquals(1, count("Steve", Material.STONE));
        assertEquals(List.of(), dropped());
        // The sound and particle values are the defaults written to config.yml on enable.
        assertTrue(printed("[Steve sound] ENTITY_ITEM_PICKUP volume 0.5 pitch 1.0"));
        assertTrue(printed("[Steve particles] HAPPY_VILLAGER x5"));
    }

    @Test
    void fullInventoryDropsLeftoversAndWarns() throws Exception {
        start();
        // Filling with logs leaves no room, so the diamond ore falls and the warning goes out as
        // chat, action bar and a title timed 10, 40, 10 ticks.
        run("join Steve", "fill Steve OAK_LOG", "break Steve DIAMOND_ORE");
        assertEquals(List.of(Material.DIAMOND_ORE), dropped());
        assertTrue(printed("[Steve chat] §8[§6XPickup§8] §cYour inventory is full! Some items were dropped."));
        assertTrue(printed("[Steve actionbar] §8[§6XPickup§8] §cYour inventory is full!"));
        assertTrue(printed("[Steve title] §c§lInventory full! | §7Some items fell to the ground (fade-in 10, stay 40, fade-out 10)"));
    }

    @Test
    void pickupTogglesAutoPickupPerPlayer() throws Exception {
        start();
        // A bare pickup from a player toggles, so with the default on it turns pickup off and the
        // stone falls.
        run("join Steve", "cmd Steve pickup", "break Steve STONE");
        assertTrue(printed("§cAuto-pickup disabled."));
        assertEquals(List.of(Material.STONE), dropped());
        run("cmd Steve pickup toggle", "break Steve STONE");
        assertTrue(printed("§aAuto-pickup enabled."));
        assertEquals(1, count("Steve", Material.STONE));
        // With xpickup.toggle denied, the same bare command is refused.
        run("perm Steve xpickup.toggle false", "cmd Steve pickup");
        assertTrue(printed("[Steve chat] §8[§6XPickup§8] §cYou do not have permission to do that."));
    }

    @Test
    void reloadRereadsTheConfigForThoseAllowed() throws Exception {
        start();
        // Turns on world control; with the shipped BLACKLIST mode, listing world makes pickup stop
        // there once the config is reloaded.
        edit("config.yml", "world-control:\n  enabled: false", "world-control:\n  enabled: true");
        edit("config.yml", "- example_world", "- world");
        // Alex is op, yet the denied xpickup.reload blocks the reload, so the old config still
        // applies and the stone is picked up.
        run("join Alex op", "perm Alex xpickup.reload false", "cmd Alex pickup reload", "break Alex STONE");
        assertTrue(printed("[Alex chat] §8[§6XPickup§8] §cYou do not have permission to do that."));
        assertEquals(1, count("Alex", Material.STONE));
        // The console may reload; afterwards world is blacklisted and the stone falls.
        run("cmd console pickup reload", "break Alex STONE");
        assertTrue(printed("§8[§6XPickup§8] §aConfiguration reloaded."));
        assertEquals(List.of(Material.STONE), dropped());
    }

    @Test
    void helpGoesToUnknownSubCommandsAndTheConsole() throws Exception {
        start();
        run("join Steve", "cmd Steve pickup help", "cmd Steve pickup foo");
        // Both the help subcommand and the unknown foo print the header, hence a count of two
        // exact lines.
        assertEquals(2, server.output.stream().filter(line -> line.equals("[Steve chat] §6XPickup §7commands:")).count());
        // From the console a bare pickup shows help, while toggle is refused as players-only.
        run("cmd console pickup", "cmd console pickup toggle");
        assertTrue(server.output.contains("§e/pickup reload §7- reload config.yml and messages.yml"));
        assertTrue(printed("§cOnly players can use this command."));
    }

    @Test
    void tabCompletionHidesWhatThePlayerMayNotUse() throws Exception {
        start();
        // Completions come in the order toggle, reload, help, with toggle and reload shown only if
        // the sender holds their permission; help stays for everyone, and the partial re narrows
        // Steve's list to reload.
        run("join Steve op", "join Alex op", "perm Alex xpickup.reload false", "tab Steve pickup ", "tab Alex pickup ", "tab Steve pickup re");
        assertTrue(server.output.contains("[Steve tab] toggle, reload, help"));
        assertTrue(server.output.contains("[Alex tab] toggle, help"));
        assertTrue(server.output.contains("[Steve tab] reload"));
        run("perm Alex xpickup.toggle false", "tab Alex pickup ");
        assertTrue(server.output.contains("[Alex tab] help"));
    }

    @Test
    void vaultCostIsChargedOrTheItemsFall() throws Exception {
        start(true, "xpickup=1.0.0");
        edit("config.yml", "vault:\n  enabled: false", "vault:\n  enabled: true");
        // Reloading after enabling vault hooks the economy; with 10 in the account one stone costs
        // 0.50, leaving 9.5.
        run("cmd console pickup reload", "join Steve", "money Steve 10", "break Steve STONE", "balance Steve");
        assertTrue(printed("[XPickup] Hooked into Vault's economy."));
        assertEquals(1, count("Steve", Material.STONE));
        assertTrue(server.output.contains("Steve has 9.5"));
        // 0.25 is below the 0.50 cost, so the charge fails, the player is told the price and the
        // dirt falls.
        run("money Steve 0.25", "break Steve DIRT");
        assertTrue(printed("[Steve chat] §8[§6XPickup§8] §cYou need §e0.50 §cto pick up these items."));
        assertEquals(List.of(Material.DIRT), dropped());
    }

    @Test
    void mobDropsGoToTheKiller() throws Exception {
        start();
        // The zombie head drop goes straight to the killer; once he turns pickup off it falls
        // instead.
        run("join Steve", "kill Steve ZOMBIE_HEAD");
        assertEquals(1, count("Steve", Material.ZOMBIE_HEAD));
        assertEquals(List.of(), dropped());
        run("cmd Steve pickup", "kill Steve ZOMBIE_HEAD");
        assertEquals(List.of(Material.ZOMBIE_HEAD), dropped());
    }

    @Test
    void joiningAppliesTheDefaultAndTellsAdminsOfUpdates() throws Exception {
        start(false, "xpickup=9.9.9,1.0.0");
        edit("config.yml", "enabled-by-default: true", "enabled-by-default: false");
        // Default off via config, so Alex's stone falls; Alex lacks xpickup.update and never gets
        // the notice, while op Steve gets it 40 ticks after joining: nothing after wait 39, the
        // line after one more tick.
        run("cmd console pickup reload", "perm Alex xpickup.update false", "join Alex op", "break Alex STONE", "join Steve op", "wait 39");
        assertEquals(List.of(Material.STONE), dropped());
        assertFalse(printed("[Steve chat]"));
        run("wait 1");
        assertTrue(printed("[Steve chat] §8[§6XPickup§8] §eA new version of XPickup is available! §7Click here to download it."
                + " (click: https://modrinth.com/plugin/xpickup)"));
        assertFalse(printed("[Alex chat]"));
    }

    @Test
    void updateCheckComparesWithModrinth() throws Exception {
        // Case by case: a newer 9.9.9 listed means an update, the same 1.0.0 means none, an
        // unknown project answers HTTP 404, and an empty version list gives the plain warning.
        start(false, "xpickup=9.9.9,1.0.0");
        assertTrue(plugin.isUpdateAvailable());
        assertTrue(printed("[XPickup] A new version is available: 9.9.9"));
        assertTrue(printed("[XPickup] Download it at https://modrinth.com/plugin/xpickup"));
        start(false, "xpickup=1.0.0");
        assertFalse(plugin.isUpdateAvailable());
        assertTrue(printed("[XPickup] You are running the latest version."));
        start(false, "other=2.0.0");
        assertFalse(plugin.isUpdateAvailable());
        assertTrue(printed("[XPickup] WARNING: Could not check for updates (HTTP 404)"));
        start(false, "xpickup=");
        assertTrue(printed("[XPickup] WARNING: Could not check for updates."));
    }

    @Test
    void otherPluginsCanHandItemsToPlayersWithAutoPickup() throws Exception {
        start();
        run("join Steve", "join Alex", "cmd Alex pickup");
        List<ItemStack> items = new ArrayList<>(List.of(new ItemStack(Material.DIRT, 3)));
        // The public hand-over returns true and fills the inventory for a player with pickup on,
        // false and nothing added for one who turned it off.
        assertTrue(XPickup.getInstance().getPickupListener().handleItemCollection(server.player("Steve"), items, server.player("Steve").getLocation()));
        assertFalse(XPickup.getInstance().getPickupListener().handleItemCollection(server.player("Alex"), items, server.player("Alex").getLocation()));
        assertEquals(3, count("Steve", Material.DIRT));
        assertEquals(0, count("Alex", Material.DIRT));
    }

    @Test
    void creativeSpectatorAndPlayersWithoutUseAreLeftAlone() throws Exception {
        start();
        // Creative, spectator and a survival player without xpickup.use all leave drops on the
        // ground; an inventory with nothing in it prints as starting with empty.
        run("join Steve", "gamemode Steve creative", "break Steve STONE", "gamemode Steve spectator", "break Steve DIRT",
                "gamemode Steve survival", "perm Steve xpickup.use false", "break Steve OAK_LOG");
        assertEquals(List.of(Material.STONE, Material.DIRT, Material.OAK_LOG), dropped());
        assertTrue(server.player("Steve").inventory.toString().startsWith("empty"));
    }

    @Test
    void worldControlWhitelistAndBlacklist() throws Exception {
        start();
        // Replaces the whole block, comment included; the lowercase whitelist still takes effect,
        // and the default list holds example_world.
        edit("config.yml", "world-control:\n  enabled: false\n  # WHITELIST: only in these worlds; BLACKLIST: everywhere but these worlds\n  mode: BLACKLIST",
                "world-control:\n  enabled: true\n  mode: whitelist");
        // Whitelist with example_world: the stone broken in world falls, the dirt in example_world
        // is picked up.
        run("cmd console pickup reload", "join Steve", "break Steve STONE", "world Steve example_world", "break Steve DIRT");
        assertEquals(List.of(Material.STONE), dropped());
        assertEquals(1, count("Steve", Material.DIRT));
        edit("config.yml", "mode: whitelist", "mode: BLACKLIST");
        // Blacklist: the dirt in example_world falls, leaving the count at 1, and back in world
        // the stone is picked up.
        run("cmd console pickup reload", "break Steve DIRT", "world Steve world", "break Steve STONE");
        assertEquals(1, count("Steve", Material.DIRT));
        assertEquals(1, count("Steve", Material.STONE));
    }

    @Test
    void invalidSoundOrParticleIsLoggedAndItemsStillArrive() throws Exception {
        start();
        edit("config.yml", "name: ENTITY_ITEM_PICKUP", "name: NOT_A_SOUND");
        edit("config.yml", "type: HAPPY_VILLAGER", "type: NOT_A_PARTICLE");
        // Bad names are only warned about with their config path; the pickup still goes through.
        run("cmd console pickup reload", "join Steve", "break Steve STONE");
        assertEquals(1, count("Steve", Material.STONE));
        assertTrue(printed("[XPickup] WARNING: Invalid sound in config.yml: NOT_A_SOUND (see effects.sound.name)"));
        assertTrue(printed("[XPickup] WARNING: Invalid particle in config.yml: NOT_A_PARTICLE (see effects.particles.type)"));
    }

    @Test
    void colorizeTranslatesHexAndAmpersandCodes() throws Exception {
        start();
        // An &# hex code becomes §x followed by each digit with §, and & codes become §; null
        // gives an empty string rather than failing.
        assertEquals("§x§1§2§a§b§c§d§lBold §aok", plugin.getMessageManager().colorize("&#12abcd&lBold &aok"));
        assertEquals("", plugin.getMessageManager().colorize(null));
    }

    @Test
    void missingMessageKeyGivesTheFallback() throws Exception {
        start();
        // Renaming the key makes the reloaded message missing, so the reply is the fallback naming
        // that key.
        edit("messages.yml", "reloaded:", "renamed:");
        run("cmd console pickup reload");
        assertTrue(server.output.contains("§8[§6XPickup§8] §cMissing message: reloaded"));
    }
}
