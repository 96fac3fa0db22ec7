package org.bukkit.permissions;

/** Stand-in for Bukkit's effective permission entry. */
public class PermissionAttachmentInfo {
    private final Permissible permissible;
    private final String permission;
    private final PermissionAttachment attachment;
    private final boolean value;

    /**
     * Takes a null permissible or permission without the IllegalArgumentException that Bukkit's
     * constructor throws.
     */
    public PermissionAttachmentInfo(Permissible permissible, String permission,
            PermissionAttachment attachment, boolean value) {
        this.permissible = permissible;
        this.permission = permission;
        this.attachment = attachment;
        this.value = value;
    }

    public Permissible getPermissible() {
        return permissible;
    }

    public String getPermission() {
        return permission;
    }

    public PermissionAttachment getAttachment() {
        return attachment;
    }

    public boolean getValue() {
        return value;
    }
}
