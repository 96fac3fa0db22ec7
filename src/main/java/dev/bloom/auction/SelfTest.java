/*
 * Runs a fixed sequence of diagnostic checks on the live server and reports each one as a pass or
 * a failure. Every check goes through check(), which logs the line, echoes it to a non-console
 * sender, and adds to the shared passed count or the failures list. Most checks run in turn on the
 * calling thread and catch Throwable, so one broken check cannot stop the ones after it. The
 * database check comes last, through the market runner's dbThen. Its callback records that check
 * and then prints the summary, so the summary includes every earlier result.
 */
package dev.bloom.auction;

import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.domain.ItemPayload;
import dev.bloom.auction.economy.EconomyGateway;
import dev.bloom.auction.economy.EconomyResult;
import dev.bloom.auction.gui.Icons;
import dev.bloom.auction.item.DisplayItems;
import dev.bloom.auction.item.ItemCodec;
import dev.bloom.auction.lib.kyori.adventure.text.Component;
import dev.bloom.auction.service.ListingLimits;
import dev.bloom.auction.storage.MarketStore;
import dev.bloom.auction.storage.Migrations;
import dev.bloom.auction.text.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;

/**
 * Runs a set of checks against the running server: sample items through the item codec, display
 * copies, menus, sounds, listing limits, the economy provider and the database.
 *
 * <p>Output goes to the console and, if a player ran it, to them as well. A failing check is
 * reported by name in the final summary.
 */
final class SelfTest {

  private final BloomAuctionPlugin plugin;
  private final Context ctx;
  private final ItemCodec codec;
  private final DisplayItems display;
  private final MarketStore store;
  private final EconomyGateway economy;
  /**
   * Names of failed checks in the order they failed; the summary prints them with List.toString,
   * for example "[menu inventories, sounds]".
   */
  private final List<String> failures = new ArrayList<>();
  /**
   * Neither this counter nor failures is ever reset, so calling run twice on the same instance
   * adds the second run's results to the first.
   */
  private int passed;

  SelfTest(
      BloomAuctionPlugin plugin,
      Context ctx,
      ItemCodec codec,
      DisplayItems display,
      MarketStore store,
      EconomyGateway economy) {
    this.plugin = plugin;
    this.ctx = ctx;
    this.codec = codec;
    this.display = display;
    this.store = store;
    this.economy = economy;
  }

  /**
   * With name "menu inventories", ok true and detail "4 menus created", this builds "[selftest]
   * PASS menu inventories - 4 menus created". A null or empty detail leaves off the " - " part.
   * The console sender is skipped because the logger line already reaches the console.
   */
  private void check(CommandSender sender, String name, boolean ok, String detail) {
    String line = "[selftest] " + (ok ? "PASS " : "FAIL ") + name + (detail == null || detail.isEmpty() ? "" : " - " + detail);
    plugin.getLogger().info(line);
    if (!(sender instanceof ConsoleCommandSender)) {
      ctx.platform.send(sender, Component.text(line));
    }
    if (ok) {
      passed++;
    } else {
      failures.add(name);
    }
  }

  /**
   * Checks run in the order written below. Only the summary waits for the database callback, so
   * its counts cover every earlier check plus the database one.
   */
  void run(CommandSender sender) {
    plugin.getLogger().info("[selftest] Bloom " + plugin.getDescription().getVersion() + " on "
        + Bukkit.getName() + " " + Bukkit.getVersion() + " (Bukkit " + Bukkit.getBukkitVersion() + "), Java "
        + System.getProperty("java.version") + ", platform " + ctx.platform.name() + ", item format "
        + codec.preferredFormat().label());

    for (Map.Entry<String, ItemStack> e : sampleItems().entrySet()) {
      roundTrip(sender, e.getKey(), e.getValue());
    }
    shulkerPreview(sender);
    displayMarker(sender);
    listingTooltip(sender);
    playerHeads(sender);
    safeText(sender);
    menus(sender);
    sounds(sender);
    listingLimits(sender);
    check(sender, "economy provider", economy.isAvailable(), plugin.economyDescription());
    economyRoundTrip(sender);

    // The supplier returns two strings: the store's integrity-check result and the latest
    // migration version. The callback gets either that array or an error. An error fails a single
    // "database" check. Otherwise the check passes only when r[0] equals "ok", ignoring case.
    ctx.market.runner().dbThen(
        null,
        () -> new String[] { store.integrityCheck(), Integer.toString(Migrations.latestVersion()) },
        (r, error) -> {
          if (error != null) {
            check(sender, "database", false, String.valueOf(error));
          } else {
            check(sender, "database integrity", "ok".equalsIgnoreCase(r[0]), "quick_check=" + r[0] + ", schema v" + r[1]);
          }
          String summary = "[selftest] DONE: " + passed + " passed, " + failures.size() + " failed"
              + (failures.isEmpty() ? "" : " " + failures);
          plugin.getLogger().info(summary);
          if (!(sender instanceof ConsoleCommandSender)) {
            ctx.platform.send(sender, Component.text(summary));
          }
        });
  }

  /** Deposit, withdraw and an overdrawn withdrawal against the test economy provider. */
  private void economyRoundTrip(CommandSender sender) {
    // The check is skipped without calling check(), so it counts neither as a pass nor as a
    // failure.
    if (!economy.isAvailable() || !"BloomTestEconomy".equals(economy.providerName())) {
      plugin.getLogger().info("[selftest] SKIP economy round trip - only runs with the BloomTestEconomy test plugin");
      return;
    }
    // nameUUIDFromBytes always derives the same UUID from the same bytes, so every run uses the
    // same test account.
    UUID account = UUID.nameUUIDFromBytes("bloom-selftest".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    EconomyResult deposit = economy.deposit(account, 125L);
    EconomyResult withdraw = economy.withdraw(account, 125L);
    // The deposit and withdrawal of 125 cancel out, leaving the balance where it started.
    // Withdrawing a billion afterwards must come back REFUSED, not SUCCESS.
    EconomyResult overdraw = economy.withdraw(account, 1_000_000_000L);
    check(sender, "economy round trip",
        deposit.outcome() == EconomyResult.Outcome.SUCCESS
            && withdraw.outcome() == EconomyResult.Outcome.SUCCESS
            && overdraw.outcome() == EconomyResult.Outcome.REFUSED,
        "deposit=" + deposit.outcome() + ", withdraw=" + withdraw.outcome() + ", overdraw=" + overdraw.outcome());
  }

  /**
   * Each call builds new stacks. LinkedHashMap keeps insertion order, so the round-trip lines
   * appear in the order the samples are added here.
   */
  private Map<String, ItemStack> sampleItems() {
    Map<String, ItemStack> items = new LinkedHashMap<>();

    ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
    ItemMeta meta = sword.getItemMeta();
    ctx.platform.displayName(meta, Component.text("Bloom <b>Test</b> Blade"));
    ctx.platform.lore(meta, List.of(Component.text("Line one"), Component.text("Line two")));
    meta.addEnchant(Enchantment.SHARPNESS, 5, true);
    // The damage is set only when the meta is Damageable, so a meta without durability keeps just
    // the name, lore and enchantment.
    if (meta instanceof Damageable d) {
      d.setDamage(17);
    }
    sword.setItemMeta(meta);
    items.put("enchanted named damaged sword", sword);

    ItemStack potion = new ItemStack(Material.SPLASH_POTION);
    PotionMeta pm = (PotionMeta) potion.getItemMeta();
    pm.setBasePotionType(PotionType.SWIFTNESS);
    potion.setItemMeta(pm);
    items.put("splash potion", potion);

    ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
    BookMeta bm = (BookMeta) book.getItemMeta();
    bm.setTitle("Bloom");
    bm.setAuthor("Selftest");
    bm.addPage("Page one", "Page two");
    book.setItemMeta(bm);
    items.put("written book", book);

    items.put("stack of 64 oak logs", new ItemStack(Material.OAK_LOG, 64));
    // The box holds the sword built just above, so a nested named, enchanted and damaged item also
    // goes through the codec.
    items.put("shulker box with contents", shulker(sword));
    return items;
  }

  /**
   * Rebuilds all five samples and keeps only the sword, so each caller gets its own stack that no
   * other check has touched.
   */
  private ItemStack sword() {
    return sampleItems().get("enchanted named damaged sword");
  }

  private static ItemStack shulker(ItemStack inner) {
    ItemStack box = new ItemStack(Material.PINK_SHULKER_BOX);
    BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
    ShulkerBox state = (ShulkerBox) meta.getBlockState();
    // Slot 0 gets a clone, so the caller's item is not placed inside the box. Filling slots 0, 13
    // and 26 gives three of 27 slots, which is what shulkerPreview expects.
    state.getInventory().setItem(0, inner.clone());
    state.getInventory().setItem(13, new ItemStack(Material.DIAMOND, 32));
    state.getInventory().setItem(26, new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 3));
    meta.setBlockState(state);
    box.setItemMeta(meta);
    return box;
  }

  private void roundTrip(CommandSender sender, String name, ItemStack original) {
    try {
      ItemPayload first = codec.encode(original);
      // The clone is encoded separately, so comparing its hash with the first one shows whether
      // encoding the same item twice gives the same bytes.
      ItemPayload second = codec.encode(original.clone());
      ItemStack decoded = codec.uncached().decode(first);
      // Encoding the decoded item again shows whether the bytes stay stable; it is reported,
      // while the check itself only requires the decoded item to be equal.
      ItemPayload again = codec.encode(decoded);
      // Equality also requires the same amount, so the 64 oak logs must come back as 64.
      boolean equal = decoded.equals(original) && decoded.getAmount() == original.getAmount();
      check(sender, "item round trip: " + name, equal,
          first.data().length + " bytes, decoded equal=" + equal
              + ", same bytes when encoded twice=" + first.hash().equals(second.hash())
              + ", same bytes after decode=" + first.hash().equals(again.hash()));
    } catch (Throwable t) {
      // Any Throwable, including linkage errors from the platform, becomes a failure for this
      // sample, and the remaining samples still run.
      check(sender, "item round trip: " + name, false, t.toString());
    }
  }

  private void shulkerPreview(CommandSender sender) {
    try {
      // Five stone in slot 0 plus the diamonds and apples in slots 13 and 26 should decode to
      // exactly 3 non-empty slots out of 27.
      ItemStack box = shulker(new ItemStack(Material.STONE, 5));
      ItemStack decoded = codec.uncached().decode(codec.encode(box));
      ItemStack[] contents = Icons.shulkerContents(decoded);
      int filled = 0;
      for (ItemStack i : contents) {
        // Null and air slots both count as empty.
        if (i != null && !i.getType().isAir()) {
          filled++;
        }
      }
      check(sender, "shulker preview contents", contents.length == 27 && filled == 3,
          contents.length + " slots, " + filled + " filled");
    } catch (Throwable t) {
      check(sender, "shulker preview contents", false, t.toString());
    }
  }

  private void displayMarker(CommandSender sender) {
    try {
      ItemStack plain = new ItemStack(Material.EMERALD);
      // The mark goes on a clone, so the check can require that the marked copy reports true and
      // the untouched plain stack reports false.
      ItemStack marked = display.mark(plain.clone());
      check(sender, "display copies are marked", display.isMarked(marked) && !display.isMarked(plain), null);
    } catch (Throwable t) {
      check(sender, "display copies are marked", false, t.toString());
    }
  }

  /**
   * A listing shows the item plus one extra lore block. That block must appear exactly once on
   * the copy placed in a menu, stay the same on a redraw, and never reach the stored bytes.
   */
  private void listingTooltip(CommandSender sender) {
    try {
      ItemStack original = sword();
      ItemPayload stored = codec.encode(original);
      String hashBefore = stored.hash();
      Text.Vars vars = Text.Vars.of()
          .put("price", "1.2k")
          .put("price_exact", "1,200.00")
          .put("seller", "Selftest")
          .put("amount", 1)
          .put("time", "1h 5m");
      // The "market" entry supplies the listing's extra lore block. A missing entry means an empty
      // block, so the expected line counts below stay valid.
      List<String> body = ctx.config().listingLore().getOrDefault("market", List.of());
      Icons icons = new Icons(ctx);
      // Drawn twice, like a menu re-render: both draws must be identical.
      ItemStack first = icons.listing(stored, body, vars);
      ItemStack second = icons.listing(stored, body, vars);
      List<String> lore = first.getItemMeta().getLore();
      List<String> lore2 = second.getItemMeta().getLore();
      int one = indexContaining(lore, "Line one");
      int two = indexContaining(lore, "Line two");
      // A configured header plus one separator line comes before the item's own lore.
      int headerLines = ctx.config().listingLore().getOrDefault("header", List.of()).size();
      // With two header lines, header is 3: two lines plus a separator. "Line one" must then be at
      // index 3, "Line two" at 4, and the lore must have 3 + 2 + body.size() lines. With no
      // header, both counts start at 0.
      int header = headerLines == 0 ? 0 : headerLines + 1;
      ItemStack again = codec.uncached().decode(stored);
      List<String> wrong = new ArrayList<>();
      if (lore == null || !lore.equals(lore2)) {
        wrong.add("redraw changed lore");
      }
      // A missing line gives -1, which never equals header, so lost item lore fails here.
      if (one != header || two != header + 1) {
        wrong.add("own lore at " + one + "/" + two + ", expected " + header + "/" + (header + 1));
      }
      // The 2 counts the sword's own "Line one" and "Line two".
      if (lore != null && lore.size() != header + 2 + body.size()) {
        wrong.add(lore.size() + " lore lines, expected " + (header + 2 + body.size()));
      }
      if (!first.getItemMeta().hasEnchant(Enchantment.SHARPNESS) || !first.getItemMeta().hasDisplayName()) {
        wrong.add("name or enchantment lost on display copy");
      }
      // The drawn copy must carry the display marker, and an item freshly decoded from the stored
      // payload must not.
      if (!display.isMarked(first) || display.isMarked(again)) {
        wrong.add("display marker on the wrong copy");
      }
      // The stored item counts as changed if the decoded item differs from the original, or the
      // payload's hash changed after drawing. It also counts as changed if re-encoding gives a
      // different hash and codec.matches also rejects it. Unstable bytes alone pass when matches
      // accepts the item.
      if (!again.equals(original) || !hashBefore.equals(stored.hash())
          || (!hashBefore.equals(codec.encode(again).hash()) && !codec.matches(again, stored))) {
        wrong.add("stored item changed");
      }
      check(sender, "listing tooltip only on display copies", wrong.isEmpty(),
          wrong.isEmpty() ? ((lore == null ? 0 : lore.size()) + " lore lines, stable on redraw") : String.join("; ", wrong));
    } catch (Throwable t) {
      check(sender, "listing tooltip only on display copies", false, t.toString());
    }
  }

  /**
   * Returns the first index whose line contains the needle, or -1 for a null list or no match.
   */
  private static int indexContaining(List<String> lines, String needle) {
    if (lines != null) {
      for (int i = 0; i < lines.size(); i++) {
        if (lines.get(i).contains(needle)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * A head with a texture and a plain head must be judged alike: by the configured rule, never by
   * the profile. If heads are prohibited, one inside a shulker box must be refused as well.
   */
  private void playerHeads(CommandSender sender) {
    try {
      ItemStack plain = new ItemStack(Material.PLAYER_HEAD);
      ItemStack textured = new ItemStack(Material.PLAYER_HEAD);
      SkullMeta sm = (SkullMeta) textured.getItemMeta();
      PlayerProfile profile = Bukkit.createPlayerProfile(
          UUID.nameUUIDFromBytes("bloom-head".getBytes(java.nio.charset.StandardCharsets.UTF_8)), "BloomHead");
      profile.getTextures().setSkin(
          java.net.URI.create("http://textures.minecraft.net/texture/2a1f3c6d5e4b9a8c7d6e5f4a3b2c1d0e9f8a7b6c5d4e3f2a1b0c9d8e7f6a5b4c").toURL());
      sm.setOwnerProfile(profile);
      // A name does not make it another material.
      ctx.platform.displayName(sm, Component.text("Totally a diamond"));
      textured.setItemMeta(sm);
      // Whatever the configured rule says about a plain head, the textured one must get the same answer.
      boolean configured = ctx.rules().itemProhibited().test(codec.encode(plain));
      boolean texturedResult = ctx.rules().itemProhibited().test(codec.encode(textured));
      // This uses itemAllowed instead of itemProhibited, so the box must be rejected by the rule
      // that judges whole items, contents included.
      boolean boxed = !ctx.rules().itemAllowed().test(codec.encode(shulker(textured)));
      // The textured head must always get the same verdict as the plain one. The boxed result
      // matters only when heads are prohibited. For example, configured=true, textured=true,
      // boxed=false fails.
      boolean ok = texturedResult == configured && (!configured || boxed);
      check(sender, "player heads judged by material", ok,
          "plain prohibited=" + configured + ", textured+renamed prohibited=" + texturedResult
              + ", inside shulker refused=" + boxed);
    } catch (Throwable t) {
      check(sender, "player heads judged by material", false, t.toString());
    }
  }

  /** Text typed by a player must end up as opaque text, never as a parsed component or tag. */
  private void safeText(CommandSender sender) {
    try {
      // The input mixes markup tags, a click tag that runs a command, a brace placeholder and a
      // legacy section-sign colour code. All of them must survive as literal characters.
      String hostile = "<red><click:run_command:'/op @s'>x</click> {other} §c";
      Component c = ctx.text().render("<text>{v}", Text.Vars.of().put("v", hostile));
      String plain = Text.plain(c);
      // The plain text must match the input character for character, and no component at any depth
      // may carry a click event.
      boolean ok = plain.equals(hostile) && !hasClick(c);
      check(sender, "player text is never parsed", ok, plain);
    } catch (Throwable t) {
      check(sender, "player text is never parsed", false, t.toString());
    }
  }

  /**
   * Searches depth first through children, so a click event nested anywhere in the tree is found.
   */
  private static boolean hasClick(Component c) {
    if (c.clickEvent() != null) {
      return true;
    }
    for (Component child : c.children()) {
      if (hasClick(child)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates one inventory for each configured menu, rendering its title with page 1 of 1. The
   * first size mismatch throws, and that message becomes the failure detail. The count is reported
   * only when every menu succeeds.
   */
  private void menus(CommandSender sender) {
    try {
      int count = 0;
      for (ConfigTypes.MenuSpec spec : ctx.config().menus().values()) {
        Inventory inv = ctx.platform.createInventory(null, spec.size(),
            ctx.text().render(spec.title(), Text.Vars.of().put("page", 1).put("pages", 1)));
        // An unsupported size, such as one that is not a multiple of 9, may make the platform
        // return a different size or throw. Both cases end in a failure here.
        if (inv.getSize() != spec.size()) {
          throw new IllegalStateException(spec.id() + " has size " + inv.getSize());
        }
        count++;
      }
      check(sender, "menu inventories", true, count + " menus created");
    } catch (Throwable t) {
      check(sender, "menu inventories", false, t.toString());
    }
  }

  /**
   * Checks how listing limits are read from permissions, using a plain
   * {@link org.bukkit.permissions.PermissibleBase} with a test-controlled operator flag.
   */
  private void listingLimits(CommandSender sender) {
    String group = "bloomah.selftest.group";
    org.bukkit.plugin.PluginManager pm = Bukkit.getPluginManager();
    // A one-element array lets the anonymous ServerOperator read and change the flag, and lets the
    // OP phase below switch it.
    boolean[] op = {false};
    org.bukkit.permissions.PermissibleBase holder = new org.bukkit.permissions.PermissibleBase(
        new org.bukkit.permissions.ServerOperator() {
          @Override
          public boolean isOp() {
            return op[0];
          }

          @Override
          public void setOp(boolean value) {
            op[0] = value;
          }
        });
    List<String> wrong = new ArrayList<>();
    try {
      // The group node defaults to FALSE and has children sell.5 and sell.10. It is registered
      // with the plugin manager, so granting the group node makes the holder inherit both
      // children.
      pm.addPermission(new org.bukkit.permissions.Permission(group,
          org.bukkit.permissions.PermissionDefault.FALSE,
          Map.of("bloomah.sell.5", true, "bloomah.sell.10", true)));
      // The case "only bloomah.sell.3" expects 3, not the fallback 5, so a granted limit applies
      // even when it is lower than the fallback.
      int fallback = 5;
      expectLimit(wrong, "nothing", holder, fallback, fallback);
      org.bukkit.permissions.PermissionAttachment base = holder.addAttachment(plugin);
      base.setPermission("bloomah.sell.3", true);
      expectLimit(wrong, "only bloomah.sell.3", holder, fallback, 3);
      // Inheritance: the group holds 5 and 10, direct 3; the highest granted wins.
      base.setPermission(group, true);
      expectLimit(wrong, "inherited 5 and 10", holder, fallback, 10);
      org.bukkit.permissions.PermissionAttachment override = holder.addAttachment(plugin);
      override.setPermission("bloomah.sell.10", false);
      // A later attachment that sets sell.10 to false leaves only the inherited sell.5, so the
      // expected limit drops from 10 to 5.
      expectLimit(wrong, "inherited 10 negated", holder, fallback, 5);
      // Malformed numbers must not move the limit.
      base.unsetPermission(group);
      base.unsetPermission("bloomah.sell.3");
      // The nodes are zero, a negative number, a leading zero, a decimal, letters, and
      // 99999999999, which is larger than Integer.MAX_VALUE (2147483647).
      for (String bad : List.of(
          "bloomah.sell.0", "bloomah.sell.-4", "bloomah.sell.07",
          "bloomah.sell.2.5", "bloomah.sell.abc", "bloomah.sell.99999999999")) {
        base.setPermission(bad, true);
      }
      expectLimit(wrong, "malformed numbers", holder, fallback, fallback);
      // Wildcards must be ignored, or anybody holding one would sell without limit.
      for (String wildcard : List.of("*", "bloomah.*", "bloomah.sell.*")) {
        base.setPermission(wildcard, true);
      }
      expectLimit(wrong, "wildcards", holder, fallback, fallback);
      // Both attachments are removed so that the OP cases start from no granted permissions.
      holder.removeAttachment(base);
      holder.removeAttachment(override);
      // OP: an OP without any limit permission keeps the fallback, whatever hasPermission
      // answers for unknown nodes; that answer is only reported.
      op[0] = true;
      // Permissions are recalculated after setting the flag, so defaults that depend on OP are
      // evaluated again.
      holder.recalculatePermissions();
      // Only reported. The expected limit for an OP stays at the fallback whatever this returns.
      boolean opPassesUnknown = holder.hasPermission("bloomah.sell.77");
      expectLimit(wrong, "OP only", holder, fallback, fallback);
      org.bukkit.permissions.PermissionAttachment unlimited = holder.addAttachment(plugin);
      unlimited.setPermission("bloomah.sell.unlimited", true);
      expectLimit(wrong, "bloomah.sell.unlimited", holder, fallback, ListingLimits.UNLIMITED);
      // Setting unlimited to false before granting limit.8 checks that an unlimited grant that has
      // been revoked no longer wins.
      unlimited.setPermission("bloomah.sell.unlimited", false);
      unlimited.setPermission("bloomah.limit.8", true);
      expectLimit(wrong, "bloomah.limit.8 after removing unlimited", holder, fallback, 8);
      holder.removeAttachment(unlimited);

      check(sender, "listing limit permissions", wrong.isEmpty(),
          wrong.isEmpty() ? "inheritance, negation, OP (hasPermission on unknown nodes="
              + opPassesUnknown + "), wildcards, malformed, unlimited" : String.join("; ", wrong));
    } catch (Throwable t) {
      check(sender, "listing limit permissions", false, t.toString());
    } finally {
      // Runs even after a failure, so the holder's attachments are dropped and the test group node
      // is unregistered. Bukkit refuses to add a permission that is already registered, so a later
      // run could not add it otherwise.
      holder.clearPermissions();
      pm.removePermission(group);
    }
  }

  /**
   * Any mismatch is recorded as a message such as "wildcards: expected 5, got 10", and checking
   * goes on instead of stopping at the first one.
   */
  private static void expectLimit(List<String> wrong, String what,
      org.bukkit.permissions.PermissibleBase holder, int fallback, int expected) {
    int actual = ListingLimits.resolve(holder, fallback);
    if (actual != expected) {
      wrong.add(what + ": expected " + expected + ", got " + actual);
    }
  }

  /**
   * Has no try block, so an exception from a sound lookup ends run before the later checks and the
   * summary.
   */
  private void sounds(CommandSender sender) {
    int muted = 0;
    // A sound counts as muted when its spec is null or has no key. The summary's "all 6" matches
    // the six names listed here.
    for (ConfigTypes.SoundSpec s : List.of("click", "page", "open", "success", "purchase", "error")
        .stream().map(ctx.config()::sound).toList()) {
      if (s == null || s.key() == null) {
        muted++;
      }
    }
    check(sender, "configured sounds exist", muted == 0, muted == 0 ? "all 6 found" : muted + " muted or missing");
  }
}
