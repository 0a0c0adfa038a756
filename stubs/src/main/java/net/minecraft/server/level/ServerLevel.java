// Stand-in for Minecraft's ServerLevel: the server's flat level; ticks its entities, spawns block drops, sends particles.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<SentParticles> particles = new ArrayList<>();

    /** A sendParticles call, kept until the launcher takes it. */
    public record SentParticles(ParticleOptions particle, double x, double y, double z, int count,
                                double xDist, double yDist, double zDist, double speed, long gameTime) {
        @Override
        public String toString() {
            return particle.getType() + " x" + count + String.format(" at (%.2f, %.2f, %.2f)", x, y, z);
        }
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public RecipeManager recipeAccess() {
        return RecipeManager.vanilla();
    }

    @Override
    public List<ServerPlayer> players() {
        return new ArrayList<>(players);
    }

    // ---- ticking ----

    /**
     * One game tick: the game time advances, then every entity ticks in the order it joined. A player's tick is
     * preceded by PlayerTickEvent.Pre (NeoForge posts it at the head of Player.tick); EntityTickEvent.Pre comes
     * from the mod's mixins on LivingEntity.tick and Projectile.tick, so the level only posts EntityTickEvent.Post.
     */
    public void tick() {
        gameTime++;
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved() || entity.isPassenger()) {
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

    // ---- players ----

    /** A player joining the level (PlayerList.placeNewPlayer calls this); posts EntityJoinLevelEvent. */
    public void addNewPlayer(ServerPlayer player) {
        if (addEntity(player, false)) {
            players.add(player);
        }
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntity(player);
    }

    @Override
    protected void removeEntity(Entity entity) {
        super.removeEntity(entity);
        if (entity instanceof ServerPlayer player) {
            players.remove(player);
        }
    }

    // ---- blocks ----

    /**
     * A player's mining as ServerPlayerGameMode does it: the block is removed, then Block.playerDestroy drops its
     * loot for the tool. Returns false when there was no block.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, ItemStack tool) {
        BlockState state = getBlockState(pos);
        if (state.isAir() || !removeBlock(pos, false)) {
            return false;
        }
        if (dropBlock) {
            dropResources(state, pos, breaker, tool);
        }
        return true;
    }

    /**
     * Block.dropResources with NeoForge's hook: the loot becomes item entities, BlockDropsEvent lets listeners change
     * them, and unless it is cancelled they join the level.
     */
    @Override
    protected void dropResources(BlockState state, BlockPos pos, Entity breaker, ItemStack tool) {
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : Block.getDrops(state, tool)) {
            drops.add(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
        if (NeoForge.EVENT_BUS.post(new BlockDropsEvent(this, pos, state, drops, breaker, tool)).isCanceled()) {
            return;
        }
        for (ItemEntity drop : drops) {
            if (!drop.getItem().isEmpty()) {
                addFreshEntity(drop);
            }
        }
    }

    // ---- particles ----

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        return sendParticles(type, false, false, x, y, z, count, xDist, yDist, zDist, speed);
    }

    /** Records the particles and sends them to the players within 32 blocks (512 with overrideLimiter); returns how many. */
    public <T extends ParticleOptions> int sendParticles(T type, boolean overrideLimiter, boolean alwaysShow,
                                                         double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        particles.add(new SentParticles(type, x, y, z, count, xDist, yDist, zDist, speed, gameTime));
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(type, overrideLimiter, alwaysShow,
                x, y, z, (float) xDist, (float) yDist, (float) zDist, (float) speed, count);
        int sent = 0;
        Vec3 at = new Vec3(x, y, z);
        for (ServerPlayer player : players) {
            if (player.connection != null && player.blockPosition().closerToCenterThan(at, overrideLimiter ? 512.0 : 32.0)) {
                player.connection.send(packet);
                sent++;
            }
        }
        return sent;
    }

    /** The particles sent since the last call, oldest first; clears the record. */
    public List<SentParticles> takeParticles() {
        List<SentParticles> taken = new ArrayList<>(particles);
        particles.clear();
        return taken;
    }
}
