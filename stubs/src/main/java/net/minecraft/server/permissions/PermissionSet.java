// Stand-in for Minecraft's PermissionSet: what a command source may do (here, everything up to an operator level).
package net.minecraft.server.permissions;

public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = forLevel(PermissionLevel.ALL);
    PermissionSet ALL_PERMISSIONS = forLevel(PermissionLevel.OWNERS);

    boolean hasPermission(Permission permission);

    PermissionLevel level();

    static PermissionSet forLevel(PermissionLevel level) {
        return new PermissionSet() {
            @Override
            public boolean hasPermission(Permission permission) {
                return level.isEqualOrHigherThan(permission.level());
            }

            @Override
            public PermissionLevel level() {
                return level;
            }

            @Override
            public String toString() {
                return "PermissionSet[" + level + "]";
            }
        };
    }
}
