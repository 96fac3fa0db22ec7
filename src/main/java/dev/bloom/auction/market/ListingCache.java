/*
 * Keeps a memory index of listings by id, each stored with a lowercased search string and a
 * category computed once when it is added. Writers (add, remove, replaceAll, setCategories) are
 * synchronized on the cache, while get, all, query and bySeller read the concurrent map without
 * locking, so a scan may reflect changes made while it runs. setCategories swaps the compiled
 * rules and re-adds every entry so stored categories follow the new rules. query filters by
 * expiry, seller, category and search words, then sorts with the comparator for the chosen Sort.
 */
package dev.bloom.auction.market;

import dev.bloom.auction.config.ConfigTypes;
import dev.bloom.auction.domain.Listing;
import dev.bloom.auction.item.ItemNames;
import dev.bloom.auction.item.ItemPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * In-memory browse index of listings with precomputed search text and category.
 * All queries run against memory.
 */
public final class ListingCache {
    /**
     * Browse orderings; id is a string key for each, and next and previous cycle through them in
     * declaration order, wrapping at both ends.
     */
    public enum Sort {
        NEWEST("newest"), PRICE_LOW("price-low"), PRICE_HIGH("price-high"), ENDING_SOON("ending-soon");

        public final String id;

        Sort(String id) { this.id = id; }

        public Sort next() {
            Sort[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        public Sort previous() {
            Sort[] values = values();
            // Adding length before subtracting keeps the index non-negative: NEWEST (0) gives (0 +
            // 4 - 1) % 4 = 3, which is ENDING_SOON.
            return values[(ordinal() + values.length - 1) % values.length];
        }
    }

    /**
     * search and category are derived from the listing in add and stored, so queries do no
     * per-call text or pattern work.
     */
    private record Entry(Listing listing, String search, String category) {}
    /**
     * matchRest marks a fallback category, taken when no pattern category matches.
     */
    private record CompiledCategory(String id, List<Pattern> patterns, boolean matchRest) {}

    // Concurrent map so reads from other threads do not race mutations.
    private final Map<Long, Entry> entries = new ConcurrentHashMap<>();
    // Volatile so replacements are seen by all threads.
    private volatile List<CompiledCategory> categories = List.of();

    public synchronized void setCategories(List<ConfigTypes.CategoryDef> defs) {
        var compiled = new ArrayList<CompiledCategory>();
        for (var d : defs) {
            // Each configured pattern becomes a Pattern through ItemPolicy.glob; categorize later
            // requires it to match the whole material.
            compiled.add(new CompiledCategory(d.id(),
                    d.patterns().stream().map(ItemPolicy::glob).toList(),
                    d.matchRest()));
        }
        this.categories = List.copyOf(compiled);
        // Re-index existing entries against the new category rules. add() replaces each entry in
        // place, so readers never see the cache emptied.
        all().forEach(this::add);
    }

    public synchronized void replaceAll(List<Listing> listings) {
        // Refilled before the stale entries go, so readers never see the cache emptied.
        listings.forEach(this::add);
        // Duplicate ids in the input keep the last listing, since add puts by id; ids absent from
        // the input are dropped only after all new ones are in.
        entries.keySet().retainAll(Set.copyOf(listings.stream().map(Listing::id).toList()));
    }

    public synchronized void add(Listing l) {
        // A null display name becomes empty so the search text does not contain the word null.
        String name = l.item().name() == null ? "" : l.item().name();
        // Lowercasing with Locale.ROOT keeps matching independent of the default locale.
        String search = (name + " " + ItemNames.humanize(l.item().material()) + " " + l.item().material()
                + " " + l.sellerName()).toLowerCase(Locale.ROOT);
        entries.put(l.id(), new Entry(l, search, categorize(l.item().material())));
    }

    public synchronized void remove(long id) {
        entries.remove(id);
    }

    public Listing get(long id) {
        var entry = entries.get(id);
        return entry == null ? null : entry.listing();
    }

    public int size() { return entries.size(); }

    public List<Listing> all() {
        return entries.values().stream().map(Entry::listing).toList();
    }

    /**
     * Walks categories in configured order: the id "all" is skipped, the first matchRest category
     * is remembered as the fallback, and the first category with a pattern matching the whole
     * material wins. Returns null when nothing matches and there is no fallback.
     */
    String categorize(String material) {
        String rest = null;
        for (var c : categories) {
            if (c.id().equals("all")) continue;
            if (c.matchRest()) { rest = rest == null ? c.id() : rest; continue; }
            for (var p : c.patterns()) if (p.matcher(material).matches()) return c.id();
        }
        return rest;
    }

    /** Active (unexpired) listings matching the filters, optionally excluding one seller's listings. */
    public List<Listing> query(String category, String search, Sort sort, long now, UUID exclude) {
        // A null or blank search yields no words, so every entry passes the text test; otherwise
        // each whitespace-separated word must be a substring of the search text, so "dia sw"
        // matches a listing named "Diamond Sword".
        String[] words = search == null || search.isBlank() ? new String[0]
                : search.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Listing> out = new ArrayList<>();
        for (var entry : entries.values()) {
            Listing l = entry.listing();
            // A listing expiring exactly at now counts as expired.
            if (l.expiresAt() <= now) continue;
            if (exclude != null && exclude.equals(l.sellerId())) continue;
            // A null category or "all" turns the filter off; an entry whose category is null shows
            // up only then.
            if (category != null && !category.equals("all") && !category.equals(entry.category())) continue;
            boolean match = true;
            for (String w : words) {
                if (!entry.search().contains(w)) { match = false; break; }
            }
            if (match) out.add(l);
        }
        out.sort(comparator(sort));
        return out;
    }

    /**
     * Unlike query, keeps expired listings and applies no category or text filter; newest first.
     */
    public List<Listing> bySeller(UUID seller) {
        List<Listing> out = new ArrayList<>();
        for (var entry : entries.values()) {
            if (entry.listing().sellerId().equals(seller)) out.add(entry.listing());
        }
        out.sort(comparator(Sort.NEWEST));
        return out;
    }

    /**
     * Each ordering falls back to listing id so equal keys still sort deterministically; NEWEST
     * reverses both keys, while PRICE_HIGH reverses only price and keeps ids ascending.
     */
    static Comparator<Listing> comparator(Sort sort) {
        return switch (sort) {
            case NEWEST -> Comparator.comparingLong(Listing::createdAt).reversed().thenComparing(Comparator.comparingLong(Listing::id).reversed());
            case PRICE_LOW -> Comparator.comparingLong(Listing::priceMinor).thenComparingLong(Listing::id);
            case PRICE_HIGH -> Comparator.comparingLong(Listing::priceMinor).reversed().thenComparingLong(Listing::id);
            case ENDING_SOON -> Comparator.comparingLong(Listing::expiresAt).thenComparingLong(Listing::id);
        };
    }
}
