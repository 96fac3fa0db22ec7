package standin.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Stand-in persistent data container of the server API: primitive values by key, stored as
 * "type:value" text so that their type survives YAML.
 */
final class StandInDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The value is cast to the primitive type rather than passed through toPrimitive as Bukkit
        // does, so any type whose primitive and complex classes differ fails here with a
        // ClassCastException.
        values.put(key, type.getPrimitiveType().cast(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        // The stored value is cast to the complex type rather than passed through fromPrimitive,
        // unlike Bukkit.
        return has(key, type) ? type.getComplexType().cast(values.get(key)) : null;
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value == null ? defaultValue : value;
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.toString(), value.getClass().getSimpleName() + ":" + value));
        return out;
    }

    void load(Map<?, ?> map) {
        map.forEach((key, text) -> {
            String[] parts = String.valueOf(text).split(":", 2);
            Object value = switch (parts[0]) {
                case "Byte" -> Byte.valueOf(parts[1]);
                case "Short" -> Short.valueOf(parts[1]);
                case "Integer" -> Integer.valueOf(parts[1]);
                case "Long" -> Long.valueOf(parts[1]);
                case "Double" -> Double.valueOf(parts[1]);
                case "String" -> parts[1];
                default -> throw new IllegalArgumentException("unknown data type " + parts[0]);
            };
            values.put(NamespacedKey.fromString(String.valueOf(key)), value);
        });
    }
}
