/*
 * Adapts the Vault economy service to EconomyGateway, converting integer minor units to Vault's
 * double amounts through the supplied money context. refresh() looks up the registered provider
 * and stores it in a volatile field. Every other method copies that field into a local first, so a
 * concurrent refresh cannot swap the provider during one call. Provider exceptions are caught in
 * every method: queries fall back to false, -1 or a class name, while withdraw and deposit share
 * transfer(), which reads the balance before and after the call to tell a real refusal from an
 * unknown outcome.
 */
package dev.bloom.auction.economy;

import dev.bloom.auction.money.MoneyContext;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Vault resolved after startup, with every call isolated from provider failures.
 *
 * <p>Only Vault's own success flag counts as success. Outcomes that cannot be confirmed either way
 * are reported as {@link EconomyResult.Outcome#AMBIGUOUS}.
 */
public final class VaultEconomyGateway implements EconomyGateway {

    private final Logger logger;
    /**
     * Called on each use, so conversion follows whatever context the supplier returns at call
     * time.
     */
    private final Supplier<MoneyContext> money;

    /**
     * Null until refresh() finds a provider, and set back to null when the Vault plugin is absent;
     * volatile so a refresh on one thread is seen by callers on others.
     */
    private volatile Economy economy;

    public VaultEconomyGateway(Logger logger, Supplier<MoneyContext> money) {
        this.logger = logger;
        this.money = money;
    }

    /** Re-read the registered provider. */
    public boolean refresh() {
        // Without the Vault plugin the provider is cleared, so later calls report unavailable or
        // refuse.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            this.economy = null;
            return false;
        }
        RegisteredServiceProvider<Economy> rsp =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        this.economy = rsp == null ? null : rsp.getProvider();
        // A provider that is registered but not enabled is still stored, yet this returns false.
        return isAvailable();
    }

    @Override
    public boolean isAvailable() {
        Economy e = economy;
        if (e == null) {
            return false;
        }
        try {
            return e.isEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public String providerName() {
        Economy e = economy;
        if (e == null) {
            return "none";
        }
        try {
            return e.getName();
        } catch (Throwable t) {
            return e.getClass().getName();
        }
    }

    @Override
    public int fractionalDigits() {
        Economy e = economy;
        if (e == null) {
            return -1;
        }
        try {
            return e.fractionalDigits();
        } catch (Throwable t) {
            return -1;
        }
    }

    @Override
    public boolean has(UUID player, long minor) {
        Economy e = economy;
        if (e == null) {
            return false;
        }
        try {
            OfflinePlayer p = Bukkit.getOfflinePlayer(player);
            // Any failure, including a conversion error from toVault, counts as not having the
            // funds.
            return e.getBalance(p) >= money.get().toVault(minor);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Economy balance check failed for " + player, t);
            return false;
        }
    }

    @Override
    public EconomyResult withdraw(UUID player, long minor) {
        return transfer(player, minor, false);
    }

    @Override
    public EconomyResult deposit(UUID player, long minor) {
        return transfer(player, minor, true);
    }

    private EconomyResult transfer(UUID player, long minor, boolean deposit) {
        Economy e = economy;
        if (e == null || !isAvailable()) {
            return EconomyResult.refused("economy unavailable", null, null);
        }
        double amount;
        try {
            // An amount the money context rejects is refused with the context's message before the
            // provider is touched.
            amount = money.get().toVault(minor);
        } catch (IllegalArgumentException ex) {
            return EconomyResult.refused(ex.getMessage(), null, null);
        }
        OfflinePlayer p = Bukkit.getOfflinePlayer(player);

        // Capturing the balance before the call lets a "refused" answer be distinguished from one
        // that claims failure after the balance already moved.
        Double before;
        try {
            if (!e.hasAccount(p)) {
                // Withdrawing from a player without an account is a plain refusal, since nothing
                // can have moved.
                if (!deposit) {
                    return EconomyResult.refused("no economy account", null, null);
                }
                // Deposits create a missing account first.
                e.createPlayerAccount(p);
            }
            before = e.getBalance(p);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Economy pre-check failed for " + player, t);
            return EconomyResult.refused("balance unreadable: " + t, null, null);
        }

        EconomyResponse response;
        try {
            response = deposit ? e.depositPlayer(p, amount) : e.withdrawPlayer(p, amount);
        } catch (Throwable t) {
            // A thrown exception leaves the outcome unknown.
            logger.log(Level.SEVERE, "Economy " + (deposit ? "deposit" : "withdraw") + " threw for " + player, t);
            // The balance is still read afterwards so the result records the state the account was
            // left in; it is null if that read also fails.
            return EconomyResult.ambiguous("provider threw " + t, before, readBalance(e, p));
        }
        Double after = readBalance(e, p);
        if (response == null) {
            return EconomyResult.ambiguous("provider returned no response", before, after);
        }
        if (response.transactionSuccess()) {
            return EconomyResult.success(before, after);
        }
        // Failure is proven only when the flag is false AND the balance did not move.
        if (after != null && before.equals(after)) {
            return EconomyResult.refused(response.errorMessage, before, after);
        }
        return EconomyResult.ambiguous("provider refused but balance changed or is unreadable: "
                + response.errorMessage, before, after);
    }

    /**
     * Returns null instead of throwing, so callers can report an unreadable balance inside the
     * result.
     */
    private Double readBalance(Economy e, OfflinePlayer p) {
        try {
            return e.getBalance(p);
        } catch (Throwable t) {
            return null;
        }
    }
}
