package dev.bloom.auction.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bloom.auction.config.ConfigTypes.DiscordSettings;
import dev.bloom.auction.config.ConfigTypes.FieldSpec;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DiscordPayloadsTest {

    @Test
    void valuesAreEscapedButTemplatesAreNot() {
        String filled = DiscordPayloads.fill("**{seller}** sold {item}",
                Map.of("seller", "*x*_@everyone\n<@1>", "item", "`a|b` (c) #-:~\\\u0007"));
        assertEquals("**\\*x\\*\\_@\u200beveryone\\<@\u200b1\\>** sold \\`a\\|b\\` \\(c\\) \\#\\-\\:\\~\\\\", filled);
        assertEquals("", DiscordPayloads.escape(null));
        // A value's own placeholders stay as text, and an unknown placeholder is left as it is.
        assertEquals("{seller} $1 by {item} {nope}", DiscordPayloads.fill("{item} by {seller} {nope}",
                Map.of("item", "{seller} $1", "seller", "{item}")));
    }

    @Test
    void partsAreClippedToDiscordLimits() {
        String a = "a".repeat(2000);
        List<FieldSpec> fields = Collections.nCopies(8, new FieldSpec("N", "{v}", true));
        DiscordSettings settings = new DiscordSettings(true, "", "u".repeat(100), "", "T".repeat(300), 0,
                fields, "footer", false, 0, 0, 0);
        JsonObject body = JsonParser.parseString(DiscordPayloads.sale(settings, Map.of("v", a), Instant.EPOCH))
                .getAsJsonObject();
        assertEquals(80, body.get("username").getAsString().length());
        assertEquals(0, body.getAsJsonObject("allowed_mentions").getAsJsonArray("parse").size());
        JsonObject embed = body.getAsJsonArray("embeds").get(0).getAsJsonObject();
        String title = embed.get("title").getAsString();
        assertEquals(256, title.length());
        assertEquals('\u2026', title.charAt(255));
        // 256 + 5 x (1 + 1024) leaves 619: the sixth field gets "N" and 618 characters, then the budget is spent.
        JsonArray out = embed.getAsJsonArray("fields");
        assertEquals(6, out.size());
        assertEquals(1024, out.get(0).getAsJsonObject().get("value").getAsString().length());
        assertEquals(618, out.get(5).getAsJsonObject().get("value").getAsString().length());
        assertFalse(embed.has("footer"));
        assertEquals("abc\u2026", DiscordPayloads.truncate("abcdef", 4));
        assertEquals("abcdef", DiscordPayloads.truncate("abcdef", 6));
        assertEquals("a", DiscordPayloads.truncate("abcdef", 1));
        assertEquals("", DiscordPayloads.truncate("abcdef", 0));
    }
}
