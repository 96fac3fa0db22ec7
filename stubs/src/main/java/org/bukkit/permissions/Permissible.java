/*
 * Lacks Bukkit's Permission-typed overloads and the addAttachment forms taking a node, value or
 * tick count.
 */
package org.bukkit.permissions;

import java.util.Set;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's permissible. */
public interface Permissible extends ServerOperator {
    boolean isPermissionSet(String name);

    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin);

    void removeAttachment(PermissionAttachment attachment);

    void recalculatePermissions();

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
