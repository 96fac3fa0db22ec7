/*
 * Checks that DisplayItems.mark tags only the stack it is given and leaves the item's name, lore,
 * enchantments and amount as they were. It also checks that isMarked rejects unmarked stacks, air
 * and null. display() and sword() are fixtures shared with ItemCodecTest and ItemPolicyTest.
 */
package dev.bloom.auction.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class DisplayItemsTest {

    /** DisplayItems over a plug-in that only answers its name. */
    static DisplayItems display() {
        // The dynamic proxy answers getName with "Bloom" and null for every other method. A method
        // returning a primitive would therefore fail when unboxing null.
        Plugin plugin = (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> method.getName().equals("getName") ? "Bloom" : null);
        return new DisplayItems(plugin);
    }

    static ItemStack sword() {
        ItemStack item = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = item.getItemMeta();
        // The § color and bold codes are here so that other tests can see them cleaned out of the
        // stored name, giving "Shiny Blade".
        meta.setDisplayName("§6Shiny §lBlade");
        meta.setLore(List.of("Line one"));
        // The third argument to addEnchant allows levels above the enchantment's normal maximum.
        meta.addEnchant(Enchantment.SHARPNESS, 5, true);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void markTagsOnlyTheCopyAndKeepsTheItem() {
        DisplayItems display = display();
        ItemStack plain = sword();
        plain.setAmount(3);
        // mark gets a clone, so the asserts that follow show the original stays unmarked while the
        // copy keeps amount 3 and every meta field.
        ItemStack marked = display.mark(plain.clone());
        assertTrue(display.isMarked(marked));
        assertFalse(display.isMarked(plain));
        ItemMeta meta = marked.getItemMeta();
        assertEquals(plain.getItemMeta().getDisplayName(), meta.getDisplayName());
        assertEquals(List.of("Line one"), meta.getLore());
        assertEquals(5, meta.getEnchants().get(Enchantment.SHARPNESS));
        assertEquals(3, marked.getAmount());
        ItemStack air = new ItemStack(Material.AIR);
        // Air has no item meta to tag, so mark hands back the same instance and isMarked stays
        // false.
        assertSame(air, display.mark(air));
        assertFalse(display.isMarked(air));
        assertFalse(display.isMarked(null));
    }
}
