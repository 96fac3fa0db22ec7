/*
 * Only the display name, lore, enchantments, flags, custom data and the few per-kind fields below
 * are stored, serialized and compared here; the server's item metas keep much more item data than
 * this.
 */
package standin.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;

/**
 * Stand-in item metas of the server API, one class per kind. Each keeps plain fields, and is
 * copied, compared and stored through its serialized map; the name and lore are Adventure
 * components, shown to Spigot callers as legacy section-sign text.
 */
public class StandInMeta implements ItemMeta {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    private static final Pattern DAMAGEABLE = Pattern.compile(
            ".*_(SWORD|SHOVEL|PICKAXE|AXE|HOE|HELMET|CHESTPLATE|LEGGINGS|BOOTS)|BOW|CROSSBOW|TRIDENT|MACE|SHIELD"
                    + "|ELYTRA|FISHING_ROD|SHEARS|FLINT_AND_STEEL|CARROT_ON_A_STICK");

    private Component name;
    private List<Component> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private final StandInDataContainer data = new StandInDataContainer();

    /** A fresh meta of the kind an item of this type carries. */
    public static StandInMeta of(Material type) {
        String n = type.name();
        if (n.endsWith("SHULKER_BOX")) {
            // The server gives a BlockStateMeta to many block items, such as chests and banners,
            // while this stub gives one only to shulker boxes.
            return new Block();
        }
        if (n.endsWith("POTION") || type == Material.TIPPED_ARROW) {
            return new Potion();
        }
        if (type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK) {
            return new Book();
        }
        if (type == Material.PLAYER_HEAD) {
            return new Skull();
        }
        if (type == Material.BUNDLE) {
            return new Bundle();
        }
        // On the server every item meta is Damageable, whatever the material, but here only
        // materials matching the pattern get a Damage meta, so a cast to Damageable fails for
        // potions, books, heads, bundles and most blocks.
        return damageable(type) ? new Damage() : new StandInMeta();
    }

    /** Tools, weapons and armour, which wear out. */
    public static boolean damageable(Material type) {
        return DAMAGEABLE.matcher(type.name()).matches();
    }

    public boolean isEmpty() {
        return serialize().isEmpty();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (name != null) {
            out.put("display-name", JSON.serialize(name));
        }
        if (lore != null) {
            out.put("lore", lore.stream().map(JSON::serialize).toList());
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> levels = new LinkedHashMap<>();
            enchants.forEach((e, level) -> levels.put(e.getKey().toString(), level));
            out.put("enchants", levels);
        }
        if (!flags.isEmpty()) {
            out.put("flags", flags.stream().map(Enum::name).toList());
        }
        if (!data.isEmpty()) {
            out.put("custom-data", data.serialize());
        }
        write(out);
        return out;
    }

    /** Reads a serialized map into this fresh meta; keys of other kinds are ignored. */
    public void load(Map<?, ?> map) {
        if (map.get("display-name") instanceof String json) {
            name = JSON.deserialize(json);
        }
        if (map.get("lore") instanceof List<?> lines) {
            lore = lines.stream().map(line -> JSON.deserialize(String.valueOf(line))).toList();
        }
        if (map.get("enchants") instanceof Map<?, ?> levels) {
            levels.forEach((key, level) -> {
                Enchantment e = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(key)));
                if (e != null && level instanceof Number n) {
                    enchants.put(e, n.intValue());
                }
            });
        }
        if (map.get("flags") instanceof List<?> names) {
            names.forEach(f -> flags.add(ItemFlag.valueOf(String.valueOf(f))));
        }
        if (map.get("custom-data") instanceof Map<?, ?> values) {
            data.load(values);
        }
        read(map);
    }

    /** Adds the fields of this kind. */
    protected void write(Map<String, Object> out) {
    }

    /** Reads the fields of this kind. */
    protected void read(Map<?, ?> map) {
    }

    @Override
    public StandInMeta clone() {
        try {
            StandInMeta copy = getClass().getDeclaredConstructor().newInstance();
            copy.load(serialize());
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && serialize().equals(((StandInMeta) o).serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + serialize();
    }

    @Override
    public boolean hasDisplayName() {
        return name != null;
    }

    @Override
    public String getDisplayName() {
        return name == null ? "" : LEGACY.serialize(name);
    }

    @Override
    public void setDisplayName(String text) {
        name = text == null || text.isEmpty() ? null : LEGACY.deserialize(text);
    }

    @Override
    public Component displayName() {
        return name;
    }

    @Override
    public void displayName(Component component) {
        name = component;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore.stream().map(LEGACY::serialize).toList());
    }

    @Override
    public void setLore(List<String> lines) {
        lore = lines == null || lines.isEmpty() ? null
                : lines.stream().map(line -> (Component) LEGACY.deserialize(line)).toList();
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lines) {
        lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines);
    }

    @Override
    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(Arrays.asList(itemFlags));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    private static ItemStack item(Object value) {
        @SuppressWarnings("unchecked")
        ItemStack item = value instanceof ItemStack stack ? stack : ItemStack.deserialize((Map<String, Object>) value);
        return item.clone();
    }

    /** Tools and armour. */
    public static class Damage extends StandInMeta implements Damageable {
        private int damage;

        @Override
        public int getDamage() {
            return damage;
        }

        @Override
        public void setDamage(int value) {
            damage = value;
        }

        @Override
        protected void write(Map<String, Object> out) {
            if (damage > 0) {
                out.put("damage", damage);
            }
        }

        @Override
        protected void read(Map<?, ?> map) {
            damage = map.get("damage") instanceof Number n ? n.intValue() : 0;
        }
    }

    /** Potions, splash and lingering potions, tipped arrows. */
    public static class Potion extends StandInMeta implements PotionMeta {
        /**
         * Only the base type is kept; the server's potion meta also holds custom effects and a
         * colour, which this stub does not store.
         */
        private PotionType base;

        @Override
        public void setBasePotionType(PotionType type) {
            base = type;
        }

        @Override
        public PotionType getBasePotionType() {
            return base;
        }

        @Override
        protected void write(Map<String, Object> out) {
            if (base != null) {
                out.put("potion-type", base.name());
            }
        }

        @Override
        protected void read(Map<?, ?> map) {
            base = map.get("potion-type") instanceof String type ? PotionType.valueOf(type) : null;
        }
    }

    /** Written and writable books. */
    public static class Book extends StandInMeta implements BookMeta {
        /**
         * The server's book meta also keeps a generation, which this stub does not store.
         */
        private String title;
        private String author;
        private final List<String> pages = new ArrayList<>();

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean setTitle(String value) {
            if (value != null && value.length() > 32) {
                return false;
            }
            title = value;
            return true;
        }

        @Override
        public String getAuthor() {
            return author;
        }

        @Override
        public void setAuthor(String value) {
            author = value;
        }

        @Override
        public List<String> getPages() {
            return Collections.unmodifiableList(new ArrayList<>(pages));
        }

        @Override
        public void addPage(String... added) {
            pages.addAll(Arrays.asList(added));
        }

        @Override
        protected void write(Map<String, Object> out) {
            if (title != null) {
                out.put("title", title);
            }
            if (author != null) {
                out.put("author", author);
            }
            if (!pages.isEmpty()) {
                out.put("pages", List.copyOf(pages));
            }
        }

        @Override
        protected void read(Map<?, ?> map) {
            title = map.get("title") instanceof String s ? s : null;
            author = map.get("author") instanceof String s ? s : null;
            if (map.get("pages") instanceof List<?> list) {
                list.forEach(page -> pages.add(String.valueOf(page)));
            }
        }
    }

    /** Player heads. */
    public static class Skull extends StandInMeta implements SkullMeta {
        private PlayerProfile owner;

        @Override
        public PlayerProfile getOwnerProfile() {
            return owner == null ? null : owner.clone();
        }

        @Override
        public void setOwnerProfile(PlayerProfile profile) {
            owner = profile == null ? null : profile.clone();
        }

        @Override
        protected void write(Map<String, Object> out) {
            if (owner != null) {
                Map<String, Object> profile = new LinkedHashMap<>();
                if (owner.getUniqueId() != null) {
                    profile.put("id", owner.getUniqueId().toString());
                }
                if (owner.getName() != null) {
                    profile.put("name", owner.getName());
                }
                if (owner.getTextures().getSkin() != null) {
                    profile.put("skin", owner.getTextures().getSkin().toString());
                }
                out.put("skull-owner", profile);
            }
        }

        @Override
        protected void read(Map<?, ?> map) {
            if (map.get("skull-owner") instanceof Map<?, ?> profile) {
                Object id = profile.get("id");
                Object owned = profile.get("name");
                owner = new StandInProfile(id == null ? null : UUID.fromString(String.valueOf(id)),
                        owned == null ? null : String.valueOf(owned));
                if (profile.get("skin") != null) {
                    try {
                        owner.getTextures().setSkin(java.net.URI.create(String.valueOf(profile.get("skin"))).toURL());
                    } catch (java.net.MalformedURLException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
    }

    /** Bundles. */
    public static class Bundle extends StandInMeta implements BundleMeta {
        private final List<ItemStack> items = new ArrayList<>();

        @Override
        public boolean hasItems() {
            return !items.isEmpty();
        }

        @Override
        public List<ItemStack> getItems() {
            return items.stream().map(ItemStack::clone).toList();
        }

        @Override
        public void setItems(List<ItemStack> stacks) {
            items.clear();
            if (stacks != null) {
                stacks.forEach(this::addItem);
            }
        }

        @Override
        public void addItem(ItemStack item) {
            // The server rejects a null or air item here with an IllegalArgumentException, while
            // this stub accepts air and fails on null only when clone is called on it.
            items.add(item.clone());
        }

        @Override
        protected void write(Map<String, Object> out) {
            if (!items.isEmpty()) {
                out.put("items", List.copyOf(items));
            }
        }

        @Override
        protected void read(Map<?, ?> map) {
            if (map.get("items") instanceof List<?> list) {
                list.forEach(item -> items.add(item(item)));
            }
        }
    }

    /** Shulker boxes: the stored state is a {@link Shulker} with its 27 slots. */
    public static class Block extends StandInMeta implements BlockStateMeta {
        private Shulker state;

        @Override
        public boolean hasBlockState() {
            return state != null;
        }

        @Override
        public BlockState getBlockState() {
            return state == null ? new Shulker() : state.copy();
        }

        @Override
        public void setBlockState(BlockState blockState) {
            if (blockState != null && !(blockState instanceof Shulker)) {
                throw new IllegalArgumentException("Invalid blockState for a shulker box: " + blockState);
            }
            state = blockState == null ? null : ((Shulker) blockState).copy();
        }

        @Override
        protected void write(Map<String, Object> out) {
            if (state != null) {
                Map<Integer, Object> slots = new LinkedHashMap<>();
                ItemStack[] contents = state.inventory.getContents();
                for (int i = 0; i < contents.length; i++) {
                    if (contents[i] != null) {
                        slots.put(i, contents[i]);
                    }
                }
                out.put("contents", slots);
            }
        }

        @Override
        protected void read(Map<?, ?> map) {
            if (map.get("contents") instanceof Map<?, ?> slots) {
                state = new Shulker();
                slots.forEach((slot, item) -> state.inventory.setItem(Integer.parseInt(String.valueOf(slot)), item(item)));
            }
        }
    }

    /** The block state of a shulker box item: a 27-slot inventory it holds. */
    public static final class Shulker implements ShulkerBox {
        private final SimpleInventory inventory = new SimpleInventory(this, 27, null);

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        Shulker copy() {
            Shulker copy = new Shulker();
            ItemStack[] contents = inventory.getContents();
            for (int i = 0; i < contents.length; i++) {
                copy.inventory.setItem(i, contents[i]);
            }
            return copy;
        }
    }
}
