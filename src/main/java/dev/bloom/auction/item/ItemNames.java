package dev.bloom.auction.item;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Plain-text item names: legacy colour codes and invisible characters removed, material names
 * made readable.
 */
public final class ItemNames {

    /** A section sign with its code character ({@code §x§R§R…} hex colours included), or a stray one. */
    private static final Pattern CODES = Pattern.compile("§[0-9a-fk-orx]?", Pattern.CASE_INSENSITIVE);
    /** Format characters such as zero-width spaces and direction marks. */
    private static final Pattern INVISIBLE = Pattern.compile("\\p{Cf}");
    /** Runs of spaces, line breaks and other control characters. */
    private static final Pattern BLANKS = Pattern.compile("[\\p{Cc}\\p{Z}]+");

    private ItemNames() {
    }

    /** The text with codes and invisible characters removed and whitespace collapsed; never null. */
    public static String clean(String raw) {
        if (raw == null) return "";
        String text = INVISIBLE.matcher(CODES.matcher(raw).replaceAll("")).replaceAll("");
        // Control characters become one space, so words split by a newline or tab stay apart.
        return BLANKS.matcher(text).replaceAll(" ").trim();
    }

    /** {@code DIAMOND_SWORD} to {@code Diamond Sword}. */
    public static String humanize(String materialName) {
        StringBuilder out = new StringBuilder();
        for (String word : materialName.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }
}
