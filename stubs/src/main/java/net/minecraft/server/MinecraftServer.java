// Stand-in for Minecraft's MinecraftServer: the integrated server with one flat level, its players and its commands.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public class MinecraftServer implements CommandSource {
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final List<Component> messages = new ArrayList<>();
    private int tickCount;
    private boolean stopped;

    /** Creates the overworld and the player list, then the commands (which posts RegisterCommandsEvent). */
    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** One server tick: every level ticks, then each player's connection sends what changed (as the game's does). */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            if (player.connection != null) {
                player.connection.tick();
            }
        }
    }

    /** Stops the server: the players leave (PlayerLoggedOutEvent each), then ServerStoppedEvent is posted. */
    public void stopServer() {
        if (stopped) {
            return;
        }
        stopped = true;
        playerList.removeAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public boolean isStopped() {
        return stopped;
    }

    /** The console's command source: operator level 4 (owners), no entity, feedback to the server's messages. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        // This stub places the console source at the origin; the game puts it at the overworld
        // spawn.
        return new CommandSourceStack(this, Vec3.ZERO, level, PermissionSet.ALL_PERMISSIONS, "Server", this, null);
    }

    /** The permissions a player's commands run with: its operator level from the player list. */
    public PermissionSet getProfilePermissions(UUID player) {
        return PermissionSet.forLevel(playerList.getOpLevel(player));
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Kept for takeMessages in this stub; the game writes console messages to its log.
        messages.add(message);
    }

    /** The console messages (command feedback) since the last call, oldest first; clears them. */
    public List<Component> takeMessages() {
        List<Component> taken = new ArrayList<>(messages);
        messages.clear();
        return taken;
    }
}
