package dev.bloom.auction.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ItemNamesTest {

    @Test
    void cleanStripsCodesInvisiblesAndExtraSpace() {
        assertEquals("Shiny Blade", ItemNames.clean("§r§6Shiny  §l§kBlade§"));
        assertEquals("Hex", ItemNames.clean("§x§F§F§8§8§0§0Hex"));
        assertEquals("a b c", ItemNames.clean(" a\u200b\n\tb\u00a0\u202ec\u0007 "));
        assertEquals("", ItemNames.clean(null));
        assertEquals("", ItemNames.clean("§r §l"));
    }

    @Test
    void humanizeTitleCasesMaterialWords() {
        assertEquals("Diamond Sword", ItemNames.humanize("DIAMOND_SWORD"));
        assertEquals("Tnt", ItemNames.humanize("TNT"));
    }
}
