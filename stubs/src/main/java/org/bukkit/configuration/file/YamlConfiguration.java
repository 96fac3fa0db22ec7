package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Stand-in for Bukkit's YamlConfiguration, on SnakeYAML: block and inline comments, a header
 * (the leading comments up to the first blank line) and a footer survive load and save, and
 * ConfigurationSerializable values are written as maps with an {@code ==} key.
 */
public class YamlConfiguration extends MemorySection {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private List<String> footer = List.of();

    public YamlConfiguration() {
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        loadFromString(text.toString());
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        Object root;
        try {
            node = new Yaml(loaderOptions()).compose(new StringReader(contents));
            root = node == null ? null : new Constructor(loaderOptions()).build(node);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(String.valueOf(e.getMessage()), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        options.header = List.of();
        footer = List.of();
        if (root == null) {
            return;
        }
        ((Map<?, ?>) root).forEach((key, value) -> set(String.valueOf(key), value));
        MappingNode mapping = (MappingNode) node;
        readComments(this, mapping);
        footer = lines(mapping.getEndComments());
        // Leading comments up to the first blank line are the file's header, not the first key's.
        String first = getKeys(false).stream().findFirst().orElse(null);
        List<String> top = first == null ? List.of() : getComments(first);
        int blank = top.indexOf(null);
        if (blank > 0) {
            options.header = new ArrayList<>(top.subList(0, blank));
            setComments(first, new ArrayList<>(top.subList(blank + 1, top.size())));
        }
    }

    public String saveToString() {
        if (options.copyDefaults && defaults != null) {
            for (String key : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(key) && !isSet(key)) {
                    set(key, defaults.get(key));
                }
            }
        }
        StringBuilder out = new StringBuilder();
        for (String line : options.header) {
            out.append(comment(line)).append('\n');
        }
        if (!options.header.isEmpty()) {
            out.append('\n');
        }
        if (!getKeys(false).isEmpty() || !footer.isEmpty()) {
            DumperOptions dumper = new DumperOptions();
            dumper.setProcessComments(true);
            dumper.setIndent(2);
            dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            // Long values are never wrapped here, whereas Bukkit wraps them at the options' width,
            // 80 columns by default, and this stub has no width setting.
            dumper.setSplitLines(false);
            Representer representer = new Representer(dumper);
            MappingNode root = node(this, representer);
            root.setEndComments(commentLines(footer, CommentType.BLOCK));
            StringWriter text = new StringWriter();
            new Yaml(representer, dumper).serialize(root, text);
            out.append(text);
        }
        return out.toString();
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private static LoaderOptions loaderOptions() {
        LoaderOptions loader = new LoaderOptions();
        // Comments are always parsed here, whereas Bukkit parses them only when its options'
        // parseComments is on.
        loader.setProcessComments(true);
        return loader;
    }

    private static void readComments(MemorySection section, MappingNode mapping) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode keyNode)) {
                continue;
            }
            String key = keyNode.getValue();
            section.setComments(key, lines(keyNode.getBlockComments()));
            List<String> inline = new ArrayList<>(lines(keyNode.getInLineComments()));
            inline.addAll(lines(tuple.getValueNode().getInLineComments()));
            section.setInlineComments(key, inline);
            if (section.get(key, null) instanceof MemorySection child
                    && tuple.getValueNode() instanceof MappingNode childNode) {
                readComments(child, childNode);
            }
        }
    }

    private static MappingNode node(MemorySection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            Node keyNode = representer.represent(key);
            keyNode.setBlockComments(commentLines(section.getComments(key), CommentType.BLOCK));
            Node valueNode = value instanceof MemorySection child ? node(child, representer) : representer.represent(plain(value));
            List<CommentLine> inline = commentLines(section.getInlineComments(key), CommentType.IN_LINE);
            (valueNode instanceof ScalarNode ? valueNode : keyNode).setInLineComments(inline);
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** Serializable objects become maps with an {@code ==} key naming their class. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> out = new LinkedHashMap<>();
            // The class name itself is written here, whereas Bukkit writes the alias registered
            // with ConfigurationSerialization, which can differ from the class name.
            out.put("==", value.getClass().getName());
            serializable.serialize().forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        if (value instanceof Map<?, ?> values) {
            Map<Object, Object> out = new LinkedHashMap<>();
            values.forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        if (value instanceof Collection<?> list) {
            return list.stream().map(YamlConfiguration::plain).collect(java.util.stream.Collectors.toList());
        }
        return value;
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments != null) {
            for (CommentLine line : comments) {
                String text = line.getValue();
                out.add(line.getCommentType() == CommentType.BLANK_LINE ? null
                        : text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return out;
    }

    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                for (String part : line == null ? new String[] {null} : line.split("\n", -1)) {
                    out.add(part == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                            : new CommentLine(null, null, part.isEmpty() ? "" : " " + part, type));
                }
            }
        }
        return out;
    }

    private static String comment(String line) {
        return line == null ? "" : line.isEmpty() ? "#" : "# " + line;
    }

    /** Builds values, turning a map with an {@code ==} key into the object its class deserializes. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
            yamlConstructors.put(Tag.MAP, new ConstructYamlMap() {
                @Override
                public Object construct(Node node) {
                    Object built = super.construct(node);
                    if (built instanceof Map<?, ?> values && values.get("==") instanceof String type) {
                        try {
                            // Only a public static deserialize(Map) on the named class is tried,
                            // whereas Bukkit resolves the value through its registered aliases and
                            // also accepts a static valueOf(Map) or a constructor taking a Map.
                            Class<?> c = Class.forName(type, true, YamlConfiguration.class.getClassLoader());
                            return c.getMethod("deserialize", Map.class).invoke(null, values);
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            throw new YAMLException("Could not deserialize " + type, e);
                        }
                    }
                    return built;
                }
            });
        }

        Object build(Node node) {
            return constructDocument(node);
        }
    }
}
