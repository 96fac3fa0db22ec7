package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/** Stand-in economy provider "BloomTestEconomy": in-memory balances with 2 fractional digits. */
final class TestEconomy implements Economy {
    private final Map<UUID, BigDecimal> balances = new HashMap<>();

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "BloomTestEconomy";
    }

    @Override
    public int fractionalDigits() {
        return 2;
    }

    @Override
    public synchronized boolean hasAccount(OfflinePlayer player) {
        return balances.containsKey(player.getUniqueId());
    }

    @Override
    public synchronized boolean createPlayerAccount(OfflinePlayer player) {
        return balances.putIfAbsent(player.getUniqueId(), BigDecimal.ZERO.setScale(2)) == null;
    }

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), BigDecimal.ZERO).doubleValue();
    }

    synchronized void setBalance(UUID player, double amount) {
        balances.put(player, money(amount));
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        BigDecimal value = money(amount);
        BigDecimal balance = balances.get(player.getUniqueId());
        if (value.signum() < 0) {
            return refuse(amount, balance, "Cannot withdraw negative funds");
        }
        if (balance == null) {
            return refuse(amount, null, "That account does not exist");
        }
        if (balance.compareTo(value) < 0) {
            return refuse(amount, balance, "Insufficient funds");
        }
        balance = balance.subtract(value);
        balances.put(player.getUniqueId(), balance);
        return new EconomyResponse(amount, balance.doubleValue(), ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        BigDecimal value = money(amount);
        BigDecimal balance = balances.getOrDefault(player.getUniqueId(), BigDecimal.ZERO.setScale(2));
        if (value.signum() < 0) {
            return refuse(amount, balance, "Cannot deposit negative funds");
        }
        balance = balance.add(value);
        balances.put(player.getUniqueId(), balance);
        return new EconomyResponse(amount, balance.doubleValue(), ResponseType.SUCCESS, null);
    }

    private static BigDecimal money(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_EVEN);
    }

    private static EconomyResponse refuse(double amount, BigDecimal balance, String why) {
        return new EconomyResponse(amount, balance == null ? 0 : balance.doubleValue(), ResponseType.FAILURE, why);
    }
}
