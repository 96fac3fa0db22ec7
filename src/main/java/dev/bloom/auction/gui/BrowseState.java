package dev.bloom.auction.gui;

import dev.bloom.auction.market.ListingCache;

/** Per-player browse criteria. */
public final class BrowseState {
    public String category = "all";
    /** {@code null} means no search is active. */
    public String search;
    public ListingCache.Sort sort = ListingCache.Sort.NEWEST;
    /**
     * Zero-based page index. The menus reset it to 0 whenever the criteria change.
     */
    public int page;
}
