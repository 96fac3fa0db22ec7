package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Stand-in for Bukkit's permission calculator: op defaults, then attachments in order, with children. */
public class PermissibleBase implements Permissible {
    private final ServerOperator opable;
    private final Permissible parent;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Map<String, PermissionAttachmentInfo> effective = new LinkedHashMap<>();

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
        this.parent = opable instanceof Permissible p ? p : this;
        recalculatePermissions();
    }

    @Override
    public boolean isOp() {
        return opable != null && opable.isOp();
    }

    @Override
    public void setOp(boolean value) {
        // With no operator set this throws NullPointerException, where Bukkit's PermissibleBase
        // throws UnsupportedOperationException.
        opable.setOp(value);
    }

    @Override
    public synchronized boolean isPermissionSet(String name) {
        return effective.containsKey(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        PermissionAttachmentInfo info = effective.get(node);
        if (info != null) {
            return info.getValue();
        }
        PluginManager manager = manager();
        Permission perm = manager == null ? null : manager.getPermission(node);
        return (perm == null ? Permission.DEFAULT_PERMISSION : perm.getDefault()).getValue(isOp());
    }

    @Override
    public synchronized PermissionAttachment addAttachment(Plugin plugin) {
        // Accepts a null or disabled plug-in, which Bukkit rejects with IllegalArgumentException.
        PermissionAttachment attachment = new PermissionAttachment(plugin, parent);
        attachments.add(attachment);
        recalculatePermissions();
        return attachment;
    }

    @Override
    public synchronized void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + parent);
        }
        recalculatePermissions();
    }

    @Override
    public synchronized void recalculatePermissions() {
        // Unlike Bukkit, subscribes to no permission or default-permission broadcasts while
        // rebuilding.
        effective.clear();
        PluginManager manager = manager();
        if (manager != null) {
            for (Permission perm : manager.getDefaultPermissions(isOp())) {
                put(perm.getName(), true, null, new HashSet<>());
            }
        }
        for (PermissionAttachment attachment : attachments) {
            attachment.getPermissions().forEach((name, value) -> put(name, value, attachment, new HashSet<>()));
        }
    }

    private void put(String name, boolean value, PermissionAttachment attachment, Set<String> seen) {
        String node = name.toLowerCase(Locale.ROOT);
        effective.put(node, new PermissionAttachmentInfo(parent, node, attachment, value));
        PluginManager manager = manager();
        Permission perm = manager == null ? null : manager.getPermission(node);
        if (perm != null && seen.add(node)) {
            perm.getChildren().forEach((child, childValue) -> put(child, childValue == value, attachment, seen));
        }
    }

    private static PluginManager manager() {
        return Bukkit.getServer() == null ? null : Bukkit.getPluginManager();
    }

    public synchronized void clearPermissions() {
        // Also drops every attachment, where Bukkit's clearPermissions empties only the computed
        // permissions and their subscriptions.
        attachments.clear();
        effective.clear();
    }

    @Override
    public synchronized Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return new HashSet<>(effective.values());
    }
}
