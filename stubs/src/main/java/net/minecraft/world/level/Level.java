// Stand-in for Minecraft's Level: a flat world (ground below y=0, blocks set by the console) holding entities by id and UUID.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final List<PlayedSound> sounds = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();
    private DamageSources damageSources;
    protected long gameTime;

    /** A sound played in the level, kept until the launcher takes it. */
    public record PlayedSound(SoundEvent sound, SoundSource source, double x, double y, double z,
                              float volume, float pitch, long gameTime) {
    }

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess);
        }
        return damageSources;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    // ---- blocks and fluids ----

    public boolean isInsideBuildHeight(int y) {
        return y >= MIN_Y && y <= MAX_Y;
    }

    /** Every chunk of the flat level is loaded. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    /** The flat level's own block where the console set none: stone from the bottom up to y=-1, air above. */
    protected BlockState generatedBlockState(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : generatedBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        BlockState state = getBlockState(pos);
        // Only water and lava blocks give a fluid, and always its default source state; vanilla
        // reads the fluid from the block state, so there waterlogged blocks hold water and flowing
        // water keeps its level.
        Fluid fluid = state.is(Blocks.WATER) ? Fluids.WATER : state.is(Blocks.LAVA) ? Fluids.LAVA : Fluids.EMPTY;
        return fluid.defaultFluidState();
    }

    /** Sets the block; false when outside the build height or unchanged. The flags are accepted as the game's. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Blocks are compared rather than states, so a new state of the same block returns false
        // and is not stored, while vanilla stores any state that differs; the flags are ignored,
        // so no neighbour updates or client updates follow.
        if (!isInsideBuildHeight(pos.getY()) || getBlockState(pos).getBlock() == state.getBlock()) {
            return false;
        }
        BlockPos key = pos.immutable();
        if (generatedBlockState(key).getBlock() == state.getBlock()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always sets air and ignores isMoving; vanilla puts in the block of the position's fluid,
        // so a waterlogged block leaves its water behind.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, 512);
    }

    /** Breaks the block as the game does (drops with no tool when dropBlock); the server level spawns the drops. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            dropResources(state, pos, breaker, net.minecraft.world.item.ItemStack.EMPTY);
        }
        // Sets air whatever fluid was there, leaves recursionLeft unused and gives no break sound
        // or particles; vanilla leaves the fluid's block and fires the block-break level event.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Spawns what the broken block drops; only a server level does (see ServerLevel). */
    protected void dropResources(BlockState state, BlockPos pos, Entity breaker, net.minecraft.world.item.ItemStack tool) {
    }

    /** The collision shapes of the blocks that the box overlaps, moved to their positions. */
    public List<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX - 1.0E-7, box.minY - 1.0E-7, box.minZ - 1.0E-7),
                BlockPos.containing(box.maxX + 1.0E-7, box.maxY + 1.0E-7, box.maxZ + 1.0E-7))) {
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context);
            if (shape.isEmpty()) {
                continue;
            }
            VoxelShape placed = shape.move(pos.getX(), pos.getY(), pos.getZ());
            if (placed.toAabbs().stream().anyMatch(box::intersects)) {
                shapes.add(placed);
            }
        }
        return shapes;
    }

    public boolean noCollision(Entity entity, AABB box) {
        // Only block shapes decide here; vanilla's noCollision also tests entities with hard
        // collision, such as boats, and the world border.
        return getBlockCollisions(entity, box).isEmpty();
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    /** A ray through the blocks from the context's start to its end: the first block or fluid shape it meets. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 missDirection = from.subtract(to);
        BlockHitResult miss = BlockHitResult.miss(to,
                Direction.getApproximateNearest(missDirection.x, missDirection.y, missDirection.z), BlockPos.containing(to));
        if (from.equals(to)) {
            return miss;
        }
        double endX = Mth.lerp(-1.0E-7, to.x, from.x);
        double endY = Mth.lerp(-1.0E-7, to.y, from.y);
        double endZ = Mth.lerp(-1.0E-7, to.z, from.z);
        double startX = Mth.lerp(-1.0E-7, from.x, to.x);
        double startY = Mth.lerp(-1.0E-7, from.y, to.y);
        double startZ = Mth.lerp(-1.0E-7, from.z, to.z);
        int x = Mth.floor(startX);
        int y = Mth.floor(startY);
        int z = Mth.floor(startZ);
        BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z));
        if (hit != null) {
            return hit;
        }
        double dx = endX - startX;
        double dy = endY - startY;
        double dz = endZ - startZ;
        int stepX = Mth.sign(dx);
        int stepY = Mth.sign(dy);
        int stepZ = Mth.sign(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double maxX = deltaX * (stepX > 0 ? 1.0 - Mth.frac(startX) : Mth.frac(startX));
        double maxY = deltaY * (stepY > 0 ? 1.0 - Mth.frac(startY) : Mth.frac(startY));
        double maxZ = deltaZ * (stepZ > 0 ? 1.0 - Mth.frac(startZ) : Mth.frac(startZ));
        while (maxX <= 1.0 || maxY <= 1.0 || maxZ <= 1.0) {
            if (maxX < maxY && maxX < maxZ) {
                x += stepX;
                maxX += deltaX;
            } else if (maxY < maxZ) {
                y += stepY;
                maxY += deltaY;
            } else {
                z += stepZ;
                maxZ += deltaZ;
            }
            hit = clipBlock(context, new BlockPos(x, y, z));
            if (hit != null) {
                return hit;
            }
        }
        return miss;
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        BlockHitResult blockHit = context.getBlockShape(state, this, pos).clip(context.getFrom(), context.getTo(), pos);
        BlockHitResult fluidHit = context.getFluidShape(fluid, this, pos).clip(context.getFrom(), context.getTo(), pos);
        if (blockHit == null) {
            return fluidHit;
        }
        if (fluidHit == null) {
            return blockHit;
        }
        Vec3 from = context.getFrom();
        return blockHit.getLocation().distanceToSqr(from) <= fluidHit.getLocation().distanceToSqr(from) ? blockHit : fluidHit;
    }

    // ---- entities ----

    /** Adds an entity that was just created; posts EntityJoinLevelEvent, whose cancelling keeps it out. */
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) {
            return false;
        }
        if (entity.level() != this) {
            entity.setLevel(this);
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) {
            return false;
        }
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.setLevelCallback(new EntityInLevelCallback() {
            @Override
            public void onMove() {
            }

            @Override
            public void onRemove(Entity.RemovalReason reason) {
                removeEntity(entity);
            }
        });
        return true;
    }

    /** Takes a removed entity out of the level and posts EntityLeaveLevelEvent. */
    protected void removeEntity(Entity entity) {
        if (entitiesByUuid.get(entity.getUUID()) != entity) {
            return;
        }
        entitiesById.remove(entity.getId());
        entitiesByUuid.remove(entity.getUUID());
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** The level's entities in the order they were added (a copy). */
    public List<Entity> getAllEntities() {
        return new ArrayList<>(entitiesById.values());
    }

    public Entity getEntity(int id) {
        return entitiesById.get(id);
    }

    public Entity getEntity(UUID uuid) {
        return entitiesByUuid.get(uuid);
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public Player getPlayerByUUID(UUID uuid) {
        return entitiesByUuid.get(uuid) instanceof Player player ? player : null;
    }

    /** Entities other than except whose bounds intersect the box and that pass the predicate. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> !entity.isSpectator());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> !entity.isSpectator());
    }

    // ---- sounds ----

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source) {
        playSound(except, pos, sound, source, 1.0F, 1.0F);
    }

    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                          float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    /** Records the sound (the stand-in plays nothing); the launcher prints and clears the record. */
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        // The except entity is not recorded; vanilla sends the sound to the nearby players other
        // than that one.
        sounds.add(new PlayedSound(sound, source, x, y, z, volume, pitch, gameTime));
    }

    /** The sounds played since the last call, oldest first; clears the record. */
    public List<PlayedSound> takeSounds() {
        List<PlayedSound> taken = new ArrayList<>(sounds);
        sounds.clear();
        return taken;
    }
}
