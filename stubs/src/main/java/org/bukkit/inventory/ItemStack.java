package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import standin.item.StandInMeta;

/**
 * Stand-in for Bukkit's ItemStack: a type, an amount and an item meta kept as a private copy. Its
 * byte form (Paper's serializeAsBytes) is the YAML form as UTF-8.
 */
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private StandInMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of this item's meta, of the kind its type takes; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? StandInMeta.of(type) : meta.clone();
    }

    /** Stores a copy, converted to the kind this item's type takes. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null || type.isAir()) {
            meta = null;
            return true;
        }
        StandInMeta copy = StandInMeta.of(type);
        copy.load(itemMeta.serialize());
        meta = copy.isEmpty() ? null : copy;
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && metaMap().equals(other.metaMap());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaMap());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + metaMap() : "") + "}";
    }

    @Override
    public Map<String, Object> serialize() {
        // This stub writes no "v" data-version entry, unlike Bukkit, which adds one alongside
        // type, amount and meta.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        if (amount != 1) {
            out.put("amount", amount);
        }
        if (hasItemMeta()) {
            out.put("meta", meta.serialize());
        }
        return out;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.getMaterial(String.valueOf(map.get("type")));
        if (type == null) {
            throw new IllegalArgumentException("unknown material " + map.get("type"));
        }
        ItemStack item = new ItemStack(type, map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> values) {
            StandInMeta meta = StandInMeta.of(type);
            meta.load(values);
            item.setItemMeta(meta);
        }
        return item;
    }

    public byte[] serializeAsBytes() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("item", this);
        return yaml.saveToString().getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(new String(bytes, StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException e) {
            throw new IllegalArgumentException("not an item: " + e.getMessage(), e);
        }
        ItemStack item = yaml.getItemStack("item");
        if (item == null) {
            throw new IllegalArgumentException("not an item");
        }
        return item;
    }

    private Map<String, Object> metaMap() {
        return meta == null ? Map.of() : meta.serialize();
    }
}
