package dev.bloom.auction.gui;

import dev.bloom.auction.Context;
import dev.bloom.auction.lib.kyori.adventure.text.Component;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base class for every menu:
 * <ul>
 *   <li><b>Refresh in place</b> ({@link #refresh()} / {@link #redraw()}): the
 *       open inventory is re-filled without reopening the window.</li>
 *   <li><b>Full reopen</b> ({@link #show()}): only when the title itself must
 *       change.</li>
 *   <li><b>Bound actions</b>: every clickable slot holds an identity token
 *       captured at draw time. A click resolves it against the slot's
 *       <em>current</em> occupant — a slot refilled after the click was sent
 *       does nothing (no action under a new item).</li>
 * </ul>
 */
public abstract class Menu implements InventoryHolder {
    protected final Context ctx;
    protected final Player player;

    /** Identity token of one clickable slot's content at draw time. */
    public static final class Binding {
        private final java.util.function.Consumer<ClickType> action;

        private Binding(java.util.function.Consumer<ClickType> action) {
            this.action = action;
        }
    }

    /**
     * Maps slot to its binding. Both draw paths clear it, so tokens captured earlier stop
     * matching.
     */
    private final Map<Integer, Binding> actions = new HashMap<>();
    private Inventory inventory;
    private Component currentTitle;
    /** True while draw() fills a window that opens fresh (show(), or the
     *  reopen half of refresh) — read through {@link #drawingNewWindow()}. */
    private boolean drawingNewWindow;

    protected Menu(Context ctx, Player player) {
        this.ctx = ctx;
        this.player = player;
    }

    /** The menu definition from the config. */
    protected abstract dev.bloom.auction.config.ConfigTypes.MenuSpec spec();

    /** Load whatever {@link #draw()} needs. No inventory exists yet. */
    protected void prepare() {}

    /** Fill buttons and set {@link #set} actions. */
    protected abstract void draw();

    protected dev.bloom.auction.text.Text.Vars titleVars() {
        return dev.bloom.auction.text.Text.Vars.of();
    }

    /** The title template this menu is currently showing — compared on refresh. */
    protected String titleTemplate() {
        return spec().title();
    }

    protected int size() {
        return spec().size();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Player viewer() {
        return player;
    }

    // --- Lifecycle ---------------------------------------------------------

    /** First open under this holder. */
    public void open() {
        prepare();
        show();
    }

    /**
     * Build a FRESH inventory (real title) and open it. Content is drawn
     * <em>before</em> the window opens.
     */
    public void show() {
        // The title is rendered after prepare(), since its variables may depend on prepared state
        // such as the page count.
        Component title = ctx.text().render(titleTemplate(), titleVars());
        inventory = ctx.platform.createInventory(this, size(), title);
        currentTitle = title;
        // Cleared, so bindings from the previous window cannot match clicks.
        actions.clear();
        drawingNewWindow = true;
        // finally resets the flag even if draw() throws, so later redraws are not treated as new
        // windows.
        try {
            draw();
        } finally {
            drawingNewWindow = false;
        }
        // Opening after draw() means the window never appears empty.
        player.openInventory(inventory);
    }

    /** True only inside the {@code draw()} call of a window {@link #show}
     * is creating, as opposed to a redraw of an open window. */
    protected boolean drawingNewWindow() {
        return drawingNewWindow;
    }

    /** Re-fill the current screen if it is still open; reopen if the title changed. */
    public void refresh() {
        if (!isViewing()) {
            return;
        }
        // prepare() must run before the title is rendered so the title variables reflect the new
        // data.
        prepare();
        Component title = ctx.text().render(titleTemplate(), titleVars());
        if (!title.equals(currentTitle)) {
            show();
        } else {
            redraw();
        }
    }

    /** Clear and draw in place, without reopening the window. */
    public void redraw() {
        // Before the first show() there is nothing to draw into.
        if (inventory == null) {
            return;
        }
        inventory.clear();
        actions.clear();
        draw();
    }

    public boolean isViewing() {
        return player.isOnline()
                && inventory != null
                && ctx.platform.holder(player.getOpenInventory().getTopInventory()) == this;
    }

    // --- Bound clicks -------------------------------------------------------

    /** The token currently bound to {@code slot}, captured before a click. */
    public final Binding binding(int slot) {
        return actions.get(slot);
    }

    /**
     * Run {@code expected} only if it is still the slot's content: the click
     * carries the captured token, so content refilled after the click was
     * sent has no action under it.
     */
    public final void click(int slot, Binding expected, ClickType type) {
        Binding current = actions.get(slot);
        // This compares by identity, so a token from before the last clear() never runs.
        if (current != null && current == expected) {
            current.action.accept(type);
        }
    }

    /**
     * Bind {@code action} (or nothing, for decoration) to {@code slot}. Used
     * directly by screens whose click behavior is too dynamic for config-bound
     * {@link #button}s.
     */
    protected void set(int slot, ItemStack item, java.util.function.Consumer<ClickType> action) {
        // Requires an inventory, so it is only valid during or after show(). An out-of-range slot
        // is skipped.
        if (slot < 0 || slot >= inventory.getSize()) {
            return; // a config typo costs an item, never a crash
        }
        inventory.setItem(slot, item);
        if (action != null) {
            actions.put(slot, new Binding(action));
        } else {
            // Decorations remove any earlier binding so a previously clickable slot becomes inert.
            actions.remove(slot);
        }
    }

    protected void button(String key, dev.bloom.auction.text.Text.Vars vars,
                          java.util.function.Consumer<ClickType> action) {
        var spec = spec().button(key);
        set(spec.slot(), icons().button(spec, vars), action);
    }

    protected Icons icons() {
        return new Icons(ctx);
    }

    /** Hook for when the screen closes; does nothing by default. */
    public void closed() {}

    // --- Small helpers shared by menus --------------------------------------

    protected static int pages(int total, int perPage) {
        // Ceiling division with a minimum of 1. For example, 0 items gives 1 page, and 29 items at
        // 28 per page gives 2. perPage must be positive.
        return Math.max(1, (total + perPage - 1) / perPage);
    }

    protected static int clampPage(int page, int pages) {
        // This gives 0..pages-1 when pages ≥ 1. For example, -1 becomes 0.
        return Math.max(0, Math.min(page, pages - 1));
    }

    protected static boolean isRight(ClickType type) {
        // Shift-right counts as a right-click here.
        return type == ClickType.RIGHT || type == ClickType.SHIFT_RIGHT;
    }

    protected void playClick() {
        ctx.text().play(player, "click");
    }

    protected void playPage() {
        ctx.text().play(player, "page");
    }
}
