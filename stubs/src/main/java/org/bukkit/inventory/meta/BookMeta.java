package org.bukkit.inventory.meta;

import java.util.List;

/** Stand-in for Bukkit's BookMeta: title, author and pages of a book. */
public interface BookMeta extends ItemMeta {

    String getTitle();

    /** False, leaving the title unchanged, when it is longer than 32 characters. */
    boolean setTitle(String title);

    String getAuthor();

    void setAuthor(String author);

    List<String> getPages();

    void addPage(String... pages);
}
