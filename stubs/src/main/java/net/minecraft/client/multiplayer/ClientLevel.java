// Stand-in for Minecraft's ClientLevel: the client's view of the server's level; it ticks only the client's own player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The integrated server and the client share one process, so the client sees the server level's blocks and
 * entities directly (what the game's chunk and entity packets copy); entities of its own, its LocalPlayer,
 * take the place of the server entity with the same id.
 */
public class ClientLevel extends Level {
    private final Level server;

    public ClientLevel(Level server) {
        super(server.dimension(), server.registryAccess(), true);
        this.server = server;
    }

    public void addLocalPlayer(LocalPlayer player) {
        addEntity(player, false);
    }

    /** The client's tick of its own entities (the player); the others are moved by the server. */
    public void tickEntities() {
        gameTime = server.getGameTime();
        for (Entity entity : super.getAllEntities()) {
            if (entity.isRemoved()) {
                continue;
            }
            entity.setOldPosAndRot();
            if (entity instanceof Player player) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            }
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return server.getFluidState(pos);
    }

    private Entity view(Entity entity) {
        Entity own = entity == null ? null : super.getEntity(entity.getId());
        return own != null ? own : entity;
    }

    @Override
    public Entity getEntity(int id) {
        Entity own = super.getEntity(id);
        return own != null ? own : server.getEntity(id);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Entity own = super.getEntity(uuid);
        return own != null ? own : view(server.getEntity(uuid));
    }

    @Override
    public List<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity entity : server.getAllEntities()) {
            all.add(view(entity));
        }
        for (Entity own : super.getAllEntities()) {
            if (!all.contains(own)) {
                all.add(own);
            }
        }
        return all;
    }

    /** The entities a frame draws: all that the client sees. */
    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    @Override
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public Player getPlayerByUUID(UUID uuid) {
        return getEntity(uuid) instanceof Player player ? player : null;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && (except == null || entity.getId() != except.getId()) && !entity.isRemoved()
                    && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
