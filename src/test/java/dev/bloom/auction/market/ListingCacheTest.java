/*
 * Checks text search in ListingCache over two listings made from encoded items. replaceAll loads
 * the listings, and search() queries with only the text set, sorted by PRICE_LOW, returning
 * listing ids.
 */
package dev.bloom.auction.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.domain.States.ListingState;
import dev.bloom.auction.item.BukkitYamlFormat;
import dev.bloom.auction.item.ItemCodec;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ListingCacheTest {

    private final ListingCache cache = new ListingCache();

    private static Listing listing(long id, ItemPayload item, String seller) {
        // Each listing is ACTIVE, with a random seller UUID and the given seller name. The id also
        // forms its quote id.
        return new Listing(id, "q" + id, UUID.randomUUID(), seller, ListingState.ACTIVE, item,
                100, 0, 0, id, 1_000);
    }

    private List<Long> search(String text) {
        return cache.query(null, text, ListingCache.Sort.PRICE_LOW, 0, null).stream().map(Listing::id).toList();
    }

    @Test
    void searchMatchesCleanNameMaterialAndSeller() {
        // The lookup returns a YAML format for any id.
        ItemCodec codec = new ItemCodec("1.21.4", new BukkitYamlFormat(), id -> new BukkitYamlFormat(),
                ItemMeta::getDisplayName);
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("§r§6Shiny §lBlade");
        sword.setItemMeta(meta);
        cache.replaceAll(List.of(listing(1, codec.encode(sword), "Alice"),
                listing(2, codec.encode(new ItemStack(Material.GOLDEN_APPLE)), "Bob")));
        // Matching ignores case and color codes, and the material matches both as "Diamond Sword"
        // and as diamond_sword. Every word must hit the same listing, so the first seller's name
        // plus the second listing's item finds nothing, and blank text returns both.
        assertEquals(List.of(1L), search("shiny blade"));
        assertEquals(List.of(1L), search("Diamond Sword"));
        assertEquals(List.of(1L), search("diamond_sword"));
        assertEquals(List.of(2L), search(" golden  APPLE bob"));
        assertEquals(List.of(), search("alice apple"));
        assertEquals(List.of(1L, 2L), search(" "));
    }
}
