package dev.bloom.auction.service;

import dev.bloom.auction.domain.ItemPayload;

import java.util.UUID;

/**
 * Access to players and their items.
 */
public interface PlayerGateway {

    /**
     * Outcome of a fit check: whether the payload fits, and why not.
     */
    enum Fit { FITS, NO_ROOM, OFFLINE, UNREADABLE }

    /**
     * Every method identifies the player by UUID. canFit reports OFFLINE itself, so callers do not
     * need to check isOnline before calling it.
     */
    boolean isOnline(UUID playerId);

    boolean hasPermission(UUID playerId, String permission);

    boolean isCreative(UUID playerId);

    /** Whether the player holds exactly this payload. */
    boolean holdsExact(UUID playerId, int slot, ItemPayload payload);

    /**
     * Exact-payload removal.
     *
     * @return whether the payload matched and was removed
     */
    boolean removeExact(UUID playerId, int slot, ItemPayload payload);

    /** Whether the payload fits the inventory, without putting anything there. */
    Fit canFit(UUID playerId, ItemPayload payload);

    /** Puts the payload into the inventory, returning whatever did not fit. */
    ItemPayload give(UUID playerId, ItemPayload payload);

    /** Saves the player's data. */
    void saveData(UUID playerId);
}
