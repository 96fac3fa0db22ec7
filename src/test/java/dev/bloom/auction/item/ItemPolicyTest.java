/*
 * Checks ItemPolicy against a blocklist holding one exact material and one wildcard pattern, with
 * container scanning on or off. The helpers build shulker boxes and bundles around given items and
 * nest bundles to a chosen depth. The last test checks that payloads are decoded before they are
 * judged, using the YAML codec from ItemCodecTest.
 */
package dev.bloom.auction.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bloom.auction.domain.ItemPayload;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ItemPolicyTest {

    private final DisplayItems display = DisplayItemsTest.display();
    private final ItemCodec codec = ItemCodecTest.codec(ItemCodecTest.YAML);

    private ItemPolicy policy(boolean checkContents) {
        // "BEDROCK" matches only that material. "*_SPAWN_EGG" matches any material ending in
        // _SPAWN_EGG, such as ZOMBIE_SPAWN_EGG or COW_SPAWN_EGG.
        return new ItemPolicy(List.of("BEDROCK", "*_SPAWN_EGG"), checkContents, codec, display);
    }

    private static ItemStack shulker(ItemStack... items) {
        ItemStack box = new ItemStack(Material.SHULKER_BOX);
        BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
        // The block state obtained here is a copy, so it has to be set back on the meta, and the
        // meta set back on the box, before the contents count.
        ShulkerBox state = (ShulkerBox) meta.getBlockState();
        state.getInventory().addItem(items);
        meta.setBlockState(state);
        box.setItemMeta(meta);
        return box;
    }

    private static ItemStack bundle(ItemStack... items) {
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        BundleMeta meta = (BundleMeta) bundle.getItemMeta();
        meta.setItems(List.of(items));
        bundle.setItemMeta(meta);
        return bundle;
    }

    private static ItemStack nested(ItemStack inner, int bundles) {
        // Each pass wraps the item in one more bundle, so bundles = 3 leaves it three bundles
        // deep.
        for (int i = 0; i < bundles; i++) inner = bundle(inner);
        return inner;
    }

    @Test
    void patternsAndDisplayCopiesAreRefused() {
        ItemPolicy policy = policy(true);
        assertTrue(policy.allowed(new ItemStack(Material.DIAMOND)));
        assertFalse(policy.allowed(new ItemStack(Material.BEDROCK)));
        assertFalse(policy.allowed(new ItemStack(Material.ZOMBIE_SPAWN_EGG)));
        // A marked display copy is refused even though a plain diamond is allowed.
        assertFalse(policy.allowed(display.mark(new ItemStack(Material.DIAMOND))));
    }

    @Test
    void containerContentsArePolicedOnlyWhenChecked() {
        ItemStack diamond = new ItemStack(Material.DIAMOND);
        // Each container hides exactly one refused item: bedrock, a spawn egg, or a marked display
        // copy.
        ItemStack[] bad = {
            shulker(diamond, new ItemStack(Material.BEDROCK)),
            bundle(new ItemStack(Material.COW_SPAWN_EGG)),
            shulker(display.mark(diamond.clone())),
        };
        assertTrue(policy(true).allowed(shulker(diamond, diamond)));
        for (ItemStack item : bad) {
            assertFalse(policy(true).allowed(item));
            // With scanning off, only the container itself is checked, so every one of them
            // passes.
            assertTrue(policy(false).allowed(item));
        }
    }

    @Test
    void nestingFourDeepIsRefused() {
        ItemStack named = new ItemStack(Material.DIAMOND);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Gem");
        named.setItemMeta(meta);
        // The named item passes three bundles deep and is refused four deep.
        assertTrue(policy(true).allowed(nested(named, 3)));
        assertFalse(policy(true).allowed(nested(named, 4)));
        // Without meta there is nothing to scan, so a plain item passes at any depth.
        assertTrue(policy(true).allowed(nested(new ItemStack(Material.DIAMOND), 4)));
        // Without scanning, depth is never looked at.
        assertTrue(policy(false).allowed(nested(named, 6)));
    }

    @Test
    void payloadsAreDecodedFirst() {
        ItemPayload fine = codec.encode(new ItemStack(Material.DIAMOND));
        ItemPayload banned = codec.encode(new ItemStack(Material.BEDROCK));
        byte[] data = {1, 2};
        // Format id 9 is unknown to the YAML codec, so this payload cannot be decoded.
        ItemPayload unreadable = new ItemPayload(data, 9, ItemCodec.sha256(data), "1.21.4", "DIAMOND", 1, "Diamond");
        assertTrue(policy(true).test(fine));
        assertFalse(policy(true).prohibited(fine));
        assertFalse(policy(true).test(banned));
        assertTrue(policy(true).prohibited(banned));
        assertFalse(policy(true).test(unreadable));
        assertFalse(policy(true).prohibited(unreadable));
    }
}
