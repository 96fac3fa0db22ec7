package org.bukkit.permissions;

/** Stand-in for Bukkit's operator status holder. */
public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
