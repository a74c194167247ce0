// Stand-in for an economy plug-in behind Vault's API, written for XPickup
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {
    final Map<UUID, Double> balances = new HashMap<>();

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balances.getOrDefault(player.getUniqueId(), 0.0) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        balances.merge(player.getUniqueId(), -amount, Double::sum);
        return new EconomyResponse();
    }
}
