// Stand-in for Minecraft's PermissionSet: the permissions a player or command source holds (by operator level).
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet ALL_PERMISSIONS = permission -> true;
    PermissionSet NO_PERMISSIONS = permission -> false;

    boolean hasPermission(Permission permission);

    static PermissionSet ofLevel(int level) {
        return permission -> permission.level() <= level;
    }
}
