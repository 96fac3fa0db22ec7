/*
 * Checks that ItemCodec round-trips stacks through a YAML format and a Paper byte format, and
 * refuses payloads it cannot trust. codec(preferred) builds a codec that always resolves the YAML
 * id, but resolves the byte id only when bytes are preferred, which imitates a server without the
 * Paper format. The unreadable cases each alter one part of an otherwise valid payload, and each
 * must raise UnreadableItemException.
 */
package dev.bloom.auction.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.item.ItemCodec.UnreadableItemException;
import dev.bloom.auction.platform.paper.PaperBytesFormat;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ItemCodecTest {

    static final ItemFormat YAML = new BukkitYamlFormat();
    static final ItemFormat BYTES = new PaperBytesFormat();

    /** A Paper-like codec (both formats) or, with YAML preferred, a Spigot-like one (YAML only). */
    static ItemCodec codec(ItemFormat preferred) {
        // The version string is stored in each payload, and the last argument supplies the raw
        // display name from the item meta.
        return new ItemCodec("1.21.4", preferred,
                id -> id == YAML.id() ? YAML : id == BYTES.id() && preferred == BYTES ? BYTES : null,
                ItemMeta::getDisplayName);
    }

    @Test
    void roundTripsThroughBothFormats() throws Exception {
        ItemStack sword = DisplayItemsTest.sword();
        for (ItemFormat format : new ItemFormat[] {YAML, BYTES}) {
            ItemCodec codec = codec(format);
            ItemPayload payload = codec.encode(sword);
            assertEquals(format.id(), payload.format());
            assertEquals("DIAMOND_SWORD", payload.material());
            // The stored name is the cleaned display name. Without one, it comes from the
            // material: DIAMOND becomes "Diamond".
            assertEquals("Shiny Blade", payload.name());
            // Decoding must give back a stack equal to the one encoded, and matches must accept
            // the pair.
            assertEquals(sword, codec.uncached().decode(payload));
            assertTrue(codec.matches(sword, payload));
        }
        assertEquals("Diamond", codec(YAML).encode(new ItemStack(Material.DIAMOND, 12)).name());
    }

    @Test
    void unknownFormatsAndDamagedRowsAreUnreadable() {
        ItemStack stack = new ItemStack(Material.DIAMOND, 12);
        ItemPayload paper = codec(BYTES).encode(stack);
        ItemPayload yaml = codec(YAML).encode(stack);
        // A YAML-only codec cannot read a byte payload, and its message names Paper as the source.
        UnreadableItemException spigot = assertThrows(UnreadableItemException.class, () -> codec(YAML).decode(paper));
        assertTrue(spigot.getMessage().contains("Paper"));
        ItemPayload unknown = new ItemPayload(yaml.data(), 9, yaml.hash(), "1.21.4", "DIAMOND", 12, "Diamond");
        assertThrows(UnreadableItemException.class, () -> codec(BYTES).decode(unknown));
        // Each row from here changes one thing in a valid YAML payload: a hash that does not fit
        // the data, then a stored amount of 3 against the 12 in the data.
        ItemPayload badHash = new ItemPayload(yaml.data(), 2, ItemCodec.sha256("x"), "1.21.4", "DIAMOND", 12, "Diamond");
        assertThrows(UnreadableItemException.class, () -> codec(YAML).decode(badHash));
        ItemPayload otherAmount = new ItemPayload(yaml.data(), 2, yaml.hash(), "1.21.4", "DIAMOND", 3, "Diamond");
        assertThrows(UnreadableItemException.class, () -> codec(YAML).decode(otherAmount));
        byte[] junk = "item: [".getBytes();
        // The hash is computed over the junk itself, so only the parse step can fail.
        ItemPayload garbled = new ItemPayload(junk, 1, ItemCodec.sha256(junk), "1.21.4", "DIAMOND", 12, "Diamond");
        assertThrows(UnreadableItemException.class, () -> codec(BYTES).decode(garbled));
        // matches returns false for a payload it cannot decode, instead of throwing.
        assertFalse(codec(YAML).matches(stack, unknown));
    }
}
