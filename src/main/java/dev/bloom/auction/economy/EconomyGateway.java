package dev.bloom.auction.economy;

import java.util.UUID;

/**
 * Amounts are passed as long minor units, never as provider doubles.
 */
public interface EconomyGateway {

    boolean isAvailable();

    String providerName();

    /** Provider precision; {@code -1} when no provider reports a value. */
    int fractionalDigits();

    boolean has(UUID player, long minor);

    EconomyResult withdraw(UUID player, long minor);

    EconomyResult deposit(UUID player, long minor);
}
