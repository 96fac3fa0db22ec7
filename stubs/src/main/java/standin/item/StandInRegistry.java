package standin.item;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;

/** Stand-in registry of the server API: keyed objects in a map. */
public final class StandInRegistry<T extends Keyed> implements Registry<T> {
    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

    private StandInRegistry(Stream<T> values) {
        values.forEach(v -> entries.put(v.getKey(), v));
    }

    /** Vanilla sound events, a common subset. */
    public static Registry<Sound> sounds() {
        // Only these 39 keys exist, so get gives null for any other vanilla sound, all of which
        // the server's sound registry holds.
        return new StandInRegistry<>(Stream.of(
                "ui.button.click", "ui.toast.in", "ui.toast.out", "ui.toast.challenge_complete",
                "item.book.page_turn", "item.armor.equip_generic", "item.bundle.insert",
                "block.chest.open", "block.chest.close", "block.ender_chest.open", "block.ender_chest.close",
                "block.barrel.open", "block.barrel.close", "block.shulker_box.open", "block.shulker_box.close",
                "block.amethyst_block.chime", "block.amethyst_block.hit", "block.anvil.use", "block.anvil.land",
                "block.note_block.pling", "block.note_block.bell", "block.note_block.chime", "block.note_block.harp",
                "block.note_block.bass", "block.lever.click", "block.stone_button.click_on", "block.beacon.activate",
                "block.bell.use", "entity.player.levelup", "entity.player.burp", "entity.experience_orb.pickup",
                "entity.item.pickup", "entity.villager.no", "entity.villager.yes", "entity.villager.trade",
                "entity.enderman.teleport", "entity.arrow.hit_player", "entity.firework_rocket.launch",
                "entity.cat.ambient")
                .map(NamespacedKey::minecraft)
                .map(key -> (Sound) () -> key));
    }

    @Override
    public T get(NamespacedKey key) {
        return entries.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return entries.values().iterator();
    }
}
