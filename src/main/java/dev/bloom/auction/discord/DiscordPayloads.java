package dev.bloom.auction.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.bloom.auction.config.ConfigTypes;

import java.time.Instant;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds escaped, bounded Discord webhook bodies from the config. */
public final class DiscordPayloads {

    static final int TITLE_MAX = 256;
    static final int FIELD_NAME_MAX = 256;
    static final int FIELD_VALUE_MAX = 1024;
    static final int FOOTER_MAX = 2048;
    static final int USERNAME_MAX = 80;
    static final int EMBED_TOTAL_MAX = 6000;
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z_]+)\\}");

    private DiscordPayloads() {}

    /** Fills the sale template, escaping every value so player names cannot ping or format. */
    public static String sale(ConfigTypes.DiscordSettings settings,
                              Map<String, String> values, Instant when) {
        JsonObject body = new JsonObject();
        body.addProperty("username", truncate(settings.username(), USERNAME_MAX));
        if (!settings.avatarUrl().isEmpty()) {
            body.addProperty("avatar_url", settings.avatarUrl());
        }
        JsonObject mentions = new JsonObject();
        // An empty parse list tells Discord to ping nobody, which still holds if escaping misses a
        // mention token.
        mentions.add("parse", new JsonArray());
        body.add("allowed_mentions", mentions);

        // Discord caps the combined text of title, field names and values, and footer at 6000
        // characters; each part is clipped to what remains. Lengths are Java chars, so a surrogate
        // pair counts as two.
        int budget = EMBED_TOTAL_MAX;
        JsonObject embed = new JsonObject();
        String title = truncate(fill(settings.title(), values),
                Math.min(TITLE_MAX, budget));
        budget -= title.length();
        embed.addProperty("title", title);
        embed.addProperty("color", settings.color());

        JsonArray fields = new JsonArray();
        for (ConfigTypes.FieldSpec spec : settings.fields()) {
            String name = truncate(fill(spec.name(), values), Math.min(FIELD_NAME_MAX, budget));
            budget -= name.length();
            String value = truncate(fill(spec.value(), values),
                    Math.min(FIELD_VALUE_MAX, budget));
            budget -= value.length();
            // A blank name or value, which includes an exhausted budget, ends the list: every
            // later field is dropped, not just this one.
            if (name.isBlank() || value.isBlank()) {
                break;
            }
            JsonObject field = new JsonObject();
            field.addProperty("name", name);
            field.addProperty("value", value);
            field.addProperty("inline", spec.inline());
            fields.add(field);
        }
        embed.add("fields", fields);

        String footer = truncate(fill(settings.footer(), values),
                Math.min(FOOTER_MAX, Math.max(0, budget)));
        if (!footer.isBlank()) {
            JsonObject footerObject = new JsonObject();
            footerObject.addProperty("text", footer);
            embed.add("footer", footerObject);
        }
        if (settings.timestamp()) {
            embed.addProperty("timestamp", when.toString());
        }

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        body.add("embeds", embeds);
        return body.toString();
    }

    /** Substitutes placeholders in a *template*; values are escaped, the template is trusted. */
    static String fill(String template, Map<String, String> values) {
        // One pass over the template, so a value's own text is never read as a placeholder. Only
        // values are escaped; the template's markdown and unknown placeholders pass through.
        return PLACEHOLDER.matcher(template).replaceAll(m -> Matcher.quoteReplacement(
                values.containsKey(m.group(1)) ? escape(values.get(m.group(1))) : m.group()));
    }

    /** Escapes Discord markdown and the mass-mention tokens of free-text values. */
    static String escape(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(raw.length() + 8);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Control characters are dropped, so a value cannot add newlines or break the embed's
            // layout.
            if (Character.isISOControl(c)) {
                continue;
            }
            switch (c) {
                case '\\', '*', '_', '~', '`', '|', '>', '<', '[', ']', '(', ')', '#', '-', ':' ->
                        out.append('\\').append(c);
                // A zero-width space after every @ keeps mass mentions and user mentions from
                // resolving.
                case '@' -> out.append("@\u200b"); // breaks @everyone / @here / <@mention>
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /** Truncates to max, replacing the tail with ellipsis when it does not fit. */
    static String truncate(String text, int max) {
        if (max <= 0) {
            return "";
        }
        if (text.length() <= max) {
            return text;
        }
        // The result never exceeds max: truncate("abcdef", 4) gives "abc…". With max 1 there is no
        // room for the ellipsis.
        return max <= 1 ? text.substring(0, max) : text.substring(0, max - 1) + "\u2026";
    }
}
