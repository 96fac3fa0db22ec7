package dev.bloom.auction.domain;

/** The captured item bytes with their format, hash and display metadata. */
public record ItemPayload(byte[] data, int format, String hash,
                          String mcVersion, String material, int amount, String name) {
}
