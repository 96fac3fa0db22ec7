package dev.bloom.auction.text;

import dev.bloom.auction.config.BloomConfig;
import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.lib.kyori.adventure.text.Component;
import dev.bloom.auction.lib.kyori.adventure.text.flattener.ComponentFlattener;
import dev.bloom.auction.lib.kyori.adventure.text.format.TextColor;
import dev.bloom.auction.lib.kyori.adventure.text.format.TextDecoration;
import dev.bloom.auction.lib.kyori.adventure.text.minimessage.MiniMessage;
import dev.bloom.auction.lib.kyori.adventure.text.minimessage.tag.Tag;
import dev.bloom.auction.lib.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.bloom.auction.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.bloom.auction.platform.Platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Renders MiniMessage templates with {@code bloom_*} dynamic placeholders and the configured
 * theme token colors ({@code <primary>}, {@code <danger>}, …).
 */
public final class Text {

    /** Builds the placeholder map for one render. Keys are the {@code {name}} tokens in templates. */
    public static final class Vars {
        /**
         * Insertion order sets the order in which markers are replaced. Putting the same key twice
         * keeps the last value.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        public static Vars of() {
            return new Vars();
        }

        public Vars put(String key, Object value) {
            // null is stored as "", so rendering never prints "null".
            values.put(key, value == null ? "" : value);
            return this;
        }

        Map<String, Object> values() {
            return values;
        }
    }

    private final BloomConfig config;
    private final MiniMessage mini;
    private final Logger logger;
    private final Platform platform;

    public Text(BloomConfig config, Logger logger, Platform platform) {
        this.config = config;
        this.logger = logger;
        this.platform = platform;

        // The theme is read once here. A changed theme takes effect only in a new Text.
        ConfigTypes.Theme t = config.theme();
        TagResolver theme = TagResolver.resolver(
            color("primary", t.primary()),
            color("primary_dark", t.primaryDark()),
            color("text", t.text()),
            color("muted", t.muted()),
            color("warm", t.warm()),
            color("danger", t.danger()),
            color("accent", t.accent()),
            color("success", t.success()),
            TagResolver.resolver("flower", Tag.selfClosingInserting(Component.text(t.flower()))),
            TagResolver.resolver("heart", Tag.selfClosingInserting(Component.text(t.heart())))
        );
        this.mini = MiniMessage.builder()
            .tags(TagResolver.builder().resolver(TagResolver.standard()).resolver(theme).build())
            .build();
    }

    private static TagResolver color(String name, String hex) {
        return TagResolver.resolver(name, Tag.styling(TextColor.fromHexString(hex)));
    }

    public BloomConfig config() {
        return config;
    }

    /**
     * Renders an arbitrary template into a component.
     *
     * <p>Each {@code {name}} token in the template becomes a {@code bloom_*} tag. Variable values
     * are inserted as plain text via {@link Placeholder#unparsed(String, String)}, so they cannot
     * add MiniMessage tags of their own (components stay components). A variable whose
     * {@code {token}} is absent from the template is not substituted at all.</p>
     */
    public Component render(String template, Vars vars) {
        // A null or empty template renders as an empty component without touching MiniMessage.
        if (template == null || template.isEmpty()) {
            return Component.empty();
        }
        String prepared = template;
        List<TagResolver> resolvers = new ArrayList<>();
        if (vars != null) {
            for (Map.Entry<String, Object> e : vars.values().entrySet()) {
                String tag = "bloom_" + e.getKey();
                String marker = "{" + e.getKey() + "}";
                // Markers missing from the template get no resolver.
                if (!prepared.contains(marker)) {
                    continue;
                }
                // Every occurrence is replaced, so "{price}" becomes "<bloom_price>". The bloom_
                // prefix keeps variable names from clashing with standard or theme tags such as
                // <primary>.
                prepared = prepared.replace(marker, "<" + tag + ">");
                // Component values are inserted as they are. Other values are unparsed, so tags
                // inside them show literally.
                if (e.getValue() instanceof Component component) {
                    resolvers.add(Placeholder.component(tag, component));
                } else {
                    resolvers.add(Placeholder.unparsed(tag, String.valueOf(e.getValue())));
                }
            }
        }
        try {
            return mini.deserialize(prepared, TagResolver.resolver(resolvers));
        } catch (RuntimeException e) {
            logger.warning("Could not render text '" + template + "': " + e.getMessage());
            return Component.text(template);
        }
    }

    public Component render(String template) {
        return render(template, null);
    }

    /**
     * Renders a line with italics turned off unless the template sets them itself.
     */
    public Component line(String template, Vars vars) {
        // An explicit italic set by the template wins; only an unset italic is forced off.
        return render(template, vars).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public List<Component> lines(List<String> templates, Vars vars) {
        List<Component> out = new ArrayList<>(templates.size());
        for (String t : templates) {
            out.add(line(t, vars));
        }
        return out;
    }

    /** Sends a prefixed chat message looked up by key; empty messages are not sent. */
    public void send(CommandSender to, String key, Vars vars) {
        String template = config.message(key);
        // An empty message means the key is disabled, and nothing is sent, not even the prefix.
        // config.message must not return null here.
        if (template.isEmpty()) {
            return;
        }
        // The prefix is joined before rendering, so tags left open in the prefix style the message
        // and variables also apply to the prefix.
        platform.send(to, render(config.message("prefix") + template, vars));
    }

    public void send(CommandSender to, String key) {
        send(to, key, null);
    }

    /** Sends an ad-hoc prefixed message. */
    public void sendRaw(CommandSender to, String template, Vars vars) {
        platform.send(to, render(config.message("prefix") + template, vars));
    }

    /** Sends a list of lines without the prefix. */
    public void sendLines(CommandSender to, String key) {
        for (String line : config.messageList(key)) {
            // List lines are rendered without variables, so {tokens} stay as written.
            platform.send(to, render(line));
        }
    }

    public void play(Player to, String soundId) {
        ConfigTypes.SoundSpec spec = config.sound(soundId);
        // A missing spec, a missing key, or a volume of zero or less silently plays nothing.
        if (spec == null || spec.key() == null || spec.volume() <= 0) {
            return;
        }
        platform.playSound(to, spec.key(), spec.volume(), spec.pitch());
    }

    /** Flattens a component to plain text. */
    public static String plain(Component component) {
        StringBuilder sb = new StringBuilder();
        // The basic flattener keeps only the text, so colors and decorations are dropped.
        ComponentFlattener.basic().flatten(component, sb::append);
        return sb.toString();
    }
}
