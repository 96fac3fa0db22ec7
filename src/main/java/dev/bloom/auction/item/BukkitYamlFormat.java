package dev.bloom.auction.item;

import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Item format using Bukkit's own YAML serializer, stored as UTF-8 text.
 */
public final class BukkitYamlFormat implements ItemFormat {

    /**
     * Encode and decode share this key, so changing it stops older rows from loading.
     */
    private static final String KEY = "item";

    @Override
    public int id() {
        // This id is stored on every row, so changing it would read existing rows with the wrong
        // format.
        return FORMAT_BUKKIT_YAML;
    }

    @Override
    public String label() {
        return "Bukkit YAML";
    }

    @Override
    public byte[] encode(ItemStack item) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(KEY, item);
        return yaml.saveToString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public ItemStack decode(byte[] data) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(new String(data, StandardCharsets.UTF_8));
        ItemStack item = yaml.getItemStack(KEY);
        // A document without an item under the key is rejected here, so decode never returns null.
        if (item == null) {
            throw new InvalidConfigurationException("no item in the stored data");
        }
        return item;
    }
}
