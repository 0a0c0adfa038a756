// Stand-in for Minecraft's Permissions: the command permissions by operator level.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_MODERATOR = new Permission("commands.moderator", PermissionLevel.MODERATORS);
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands.gamemaster", PermissionLevel.GAMEMASTERS);
    public static final Permission COMMANDS_ADMIN = new Permission("commands.admin", PermissionLevel.ADMINS);
    public static final Permission COMMANDS_OWNER = new Permission("commands.owner", PermissionLevel.OWNERS);

    private Permissions() {
    }
}
