package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's MemorySection: nested sections in memory, each key with its comments. */
public class MemorySection implements ConfigurationSection {
    /** Values in file order; a nested section is a MemorySection. */
    private final Map<String, Object> map = new LinkedHashMap<>();
    /** Block comments above each key: a null line is a blank line. */
    private final Map<String, List<String>> comments = new HashMap<>();
    /** Comments after each key's value on the same line. */
    private final Map<String, List<String>> inlineComments = new HashMap<>();
    /** Values {@link #get(String)} falls back to; only set on a root. */
    protected MemorySection defaults;
    private final MemorySection parent;
    private final String path;

    protected MemorySection() {
        this(null, "");
    }

    protected MemorySection(MemorySection parent, String path) {
        this.parent = parent;
        this.path = path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection owner = owner(path, false);
        Object value = owner == null ? null : owner.map.get(last(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is not rejected here, while Bukkit's set throws IllegalArgumentException
        // for it.
        String key = last(path);
        if (value == null) {
            MemorySection owner = owner(path, false);
            if (owner != null) {
                owner.map.remove(key);
                owner.comments.remove(key);
                owner.inlineComments.remove(key);
            }
            return;
        }
        MemorySection owner = owner(path, true);
        if (value instanceof ConfigurationSection section) {
            value = section.getKeys(false).stream().collect(LinkedHashMap::new,
                    (m, k) -> m.put(k, section.get(k, null)), Map::putAll);
        }
        // Maps and sections are copied key by key into a new child section in this stub, while
        // Bukkit's set stores the given object as it is.
        if (value instanceof Map<?, ?> values) {
            MemorySection child = new MemorySection(owner, owner.childPath(key));
            values.forEach((k, v) -> child.set(String.valueOf(k), v));
            value = child;
        }
        owner.map.put(key, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return (ConfigurationSection) get(path, null);
    }

    @Override
    public String getString(String path) {
        Object def = defaultValue(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        // A section at the path gives the default in this stub, while Bukkit returns the section's
        // toString().
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, defaultValue(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, defaultValue(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // Only this section's own values count in this stub, while Bukkit creates an empty section
        // when only the defaults hold a section at the path.
        return get(path, null) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    @Override
    public List<String> getComments(String path) {
        return comments(path, false);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        comments(path, false, lines);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return comments(path, true);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        comments(path, true, lines);
    }

    private List<String> comments(String path, boolean inline) {
        MemorySection owner = owner(path, false);
        List<String> lines = owner == null ? null : (inline ? owner.inlineComments : owner.comments).get(last(path));
        return java.util.Collections.unmodifiableList(lines == null ? new ArrayList<>() : new ArrayList<>(lines));
    }

    private void comments(String path, boolean inline, List<String> lines) {
        MemorySection owner = owner(path, false);
        if (owner == null || !owner.map.containsKey(last(path))) {
            return;
        }
        Map<String, List<String>> all = inline ? owner.inlineComments : owner.comments;
        if (lines == null || lines.isEmpty()) {
            all.remove(last(path));
        } else {
            all.put(last(path), new ArrayList<>(lines));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }

    private Object defaultValue(String path) {
        MemorySection root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root.defaults == null ? null : root.defaults.get(childPath(path), null);
    }

    private String childPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /** The section holding the last part of {@code path}, made on the way if {@code create}. */
    private MemorySection owner(String path, boolean create) {
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                next = new MemorySection(section, section.childPath(parts[i]));
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        return section;
    }
}
