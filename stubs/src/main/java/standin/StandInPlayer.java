// Stand-in for the host server (Bukkit/Spigot), written for XPickup
package standin;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {
    public final StandInInventory inventory = new StandInInventory();
    final boolean op;
    GameMode gameMode = GameMode.SURVIVAL;
    StandInWorld world;
    private final StandInServer server;
    private final String name;

    StandInPlayer(StandInServer server, String name, boolean op, StandInWorld world) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.world = world;
    }

    @Override
    public UUID getUniqueId() {
        // Gives the name-based offline-mode id even though StandInServer.getOnlineMode reports
        // true; a real online-mode server uses the account's own id instead.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + " chat] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(name, node, op);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        // Always returns the same point, 0 64 0 in the current world, whereas Bukkit returns where
        // the player actually stands.
        return new Location(world, 0, 64, 0);
    }

    @Override
    public StandInInventory getInventory() {
        return inventory;
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent component) {
                String click = component.getClickEvent() == null ? "" : " (click: " + component.getClickEvent().getValue() + ")";
                String where = position == ChatMessageType.ACTION_BAR ? " actionbar] " : " chat] ";
                server.print("[" + name + where + component.toPlainText() + click);
            }
        };
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + " sound] " + sound + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        server.print("[" + name + " particles] " + particle + " x" + count + " at " + location);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + " title] " + title + " | " + subtitle + " (fade-in " + fadeIn + ", stay " + stay + ", fade-out " + fadeOut + ")");
    }
}
