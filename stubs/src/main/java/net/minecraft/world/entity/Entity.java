// Stand-in for Minecraft's Entity: id, UUID, position, motion with block collisions, flags, data and removal.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentType;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final int FLAG_ONFIRE = 0;
    protected static final int FLAG_SHIFT_KEY_DOWN = 1;
    protected static final int FLAG_SPRINTING = 3;
    protected static final int FLAG_SWIMMING = 4;
    protected static final int FLAG_GLOWING = 6;
    protected static final int FLAG_FALL_FLYING = 7;
    public static final int BASE_TICKS_REQUIRED_TO_FREEZE = 140;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    /**
     * Seeded from the id, so two entities built with the same id roll the same numbers;
     * Minecraft's Entity creates its random source unseeded.
     */
    protected final RandomSource random = RandomSource.create(id * 341873128712L + 132897987541L);
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean noPhysics;
    public boolean syncVelocity;
    public boolean syncPosition;
    public int tickCount;
    public int invulnerableTime;
    public double fallDistance;
    private int remainingFireTicks;
    private int ticksFrozen;
    private boolean wasTouchingWater;
    private boolean inLava;
    private byte sharedFlags;
    private Entity vehicle;
    private RemovalReason removalReason;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private final InterpolationHandler interpolation = new InterpolationHandler();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = makeBoundingBox(Vec3.ZERO);
    }

    // Identity

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setLevelCallback(EntityInLevelCallback levelCallback) {
        this.levelCallback = levelCallback;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    // Position, rotation and motion

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getY(double heightScale) {
        return position.y + getBbHeight() * heightScale;
    }

    /**
     * Eye height here is fixed per type; Minecraft takes it from the entity's current dimensions,
     * so it changes with pose, such as sneaking.
     */
    public float getEyeHeight() {
        return type.eyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()),
                Mth.lerp(partialTick, zo, getZ()));
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox(position));
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPosRaw(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void setOldPosAndRot() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /**
     * The partial tick is ignored here; Minecraft blends the old and current rotation by it.
     */
    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    /** The movement last known for this entity; players override it with their client's reported motion. */
    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    // Bounding box

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected AABB makeBoundingBox(Vec3 pos) {
        double half = type.width() / 2.0;
        return new AABB(pos.x - half, pos.y, pos.z - half, pos.x + half, pos.y + type.height(), pos.z + half);
    }

    public float getBbHeight() {
        return type.height();
    }

    // Ticking and movement

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        tickCount++;
        updateInWaterState();
        // Lava here only sets 15 seconds of fire; Minecraft also deals lava damage while the
        // entity is in it, and skips the fire damage then.
        inLava = level.getFluidState(blockPosition()).is(FluidTags.LAVA);
        if (inLava) {
            igniteForSeconds(15.0F);
        }
        if (remainingFireTicks > 0) {
            if (fireImmune() || wasTouchingWater) {
                clearFire();
            } else {
                if (remainingFireTicks % 20 == 0 && level instanceof ServerLevel serverLevel) {
                    hurtServer(serverLevel, damageSources().onFire(), 1.0F);
                }
                remainingFireTicks--;
            }
        }
        setSharedFlag(FLAG_ONFIRE, remainingFireTicks > 0);
    }

    protected void updateInWaterState() {
        wasTouchingWater = level.getFluidState(blockPosition()).is(FluidTags.WATER)
                || level.getFluidState(BlockPos.containing(getX(), getY() + Math.min(0.4, getBbHeight() / 2.0), getZ()))
                        .is(FluidTags.WATER);
        if (wasTouchingWater) {
            resetFallDistance();
            clearFire();
        }
    }

    /** Moves by the given amount, stopped by the level's block collision boxes; sets the collision flags. */
    public void move(MoverType moverType, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = false;
            verticalCollision = false;
            verticalCollisionBelow = false;
            return;
        }
        AABB box = getBoundingBox();
        List<AABB> obstacles = new ArrayList<>();
        for (VoxelShape shape : level.getBlockCollisions(this, box.expandTowards(movement))) {
            obstacles.addAll(shape.toAabbs());
        }
        // Blocks stop motion here Y first, then X, then Z, and moverType is ignored; Minecraft
        // orders X and Z by their size, steps up low ledges and also collides with the world
        // border and some entities.
        double dy = clip(1, box, obstacles, movement.y);
        box = box.move(0.0, dy, 0.0);
        double dx = clip(0, box, obstacles, movement.x);
        box = box.move(dx, 0.0, 0.0);
        double dz = clip(2, box, obstacles, movement.z);
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        horizontalCollision = dx != movement.x || dz != movement.z;
        verticalCollision = dy != movement.y;
        verticalCollisionBelow = verticalCollision && movement.y < 0.0;
        setOnGround(verticalCollisionBelow);
        checkFallDamage(dy, onGround);
        Vec3 motion = getDeltaMovement();
        if (horizontalCollision) {
            setDeltaMovement(dx != movement.x ? 0.0 : motion.x, motion.y, dz != movement.z ? 0.0 : motion.z);
        }
        if (verticalCollision) {
            setDeltaMovement(getDeltaMovement().x, 0.0, getDeltaMovement().z);
        }
    }

    private static double clip(int axis, AABB box, List<AABB> obstacles, double delta) {
        for (AABB o : obstacles) {
            if (delta == 0.0) {
                return 0.0;
            }
            boolean overlaps = switch (axis) {
                case 0 -> o.maxY > box.minY && o.minY < box.maxY && o.maxZ > box.minZ && o.minZ < box.maxZ;
                case 1 -> o.maxX > box.minX && o.minX < box.maxX && o.maxZ > box.minZ && o.minZ < box.maxZ;
                default -> o.maxX > box.minX && o.minX < box.maxX && o.maxY > box.minY && o.minY < box.maxY;
            };
            if (!overlaps) {
                continue;
            }
            double boxMin = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double boxMax = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            double oMin = axis == 0 ? o.minX : axis == 1 ? o.minY : o.minZ;
            double oMax = axis == 0 ? o.maxX : axis == 1 ? o.maxY : o.maxZ;
            if (delta > 0.0 && oMin >= boxMax - 1.0E-7) {
                delta = Math.min(delta, oMin - boxMax);
            } else if (delta < 0.0 && oMax <= boxMin + 1.0E-7) {
                delta = Math.max(delta, oMax - boxMin);
            }
        }
        return delta;
    }

    protected void checkFallDamage(double y, boolean onGround) {
        if (onGround) {
            if (fallDistance > 0.0) {
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= y;
        }
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return getDefaultGravity();
    }

    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0) {
            setDeltaMovement(getDeltaMovement().add(0.0, -gravity, 0.0));
        }
    }

    // Fluids, fire and freezing

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isInLava() {
        return inLava;
    }

    public boolean fireImmune() {
        return false;
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20.0F));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticksFrozen) {
        this.ticksFrozen = ticksFrozen;
    }

    public int getTicksRequiredToFreeze() {
        return BASE_TICKS_REQUIRED_TO_FREEZE;
    }

    public boolean isFullyFrozen() {
        return ticksFrozen >= getTicksRequiredToFreeze();
    }

    /**
     * Always true here; Minecraft's Entity returns false for types tagged as freeze immune.
     */
    public boolean canFreeze() {
        return true;
    }

    // Shared flags

    protected boolean getSharedFlag(int flag) {
        return (sharedFlags & 1 << flag) != 0;
    }

    protected void setSharedFlag(int flag, boolean value) {
        sharedFlags = (byte) (value ? sharedFlags | 1 << flag : sharedFlags & ~(1 << flag));
    }

    public boolean isShiftKeyDown() {
        return getSharedFlag(FLAG_SHIFT_KEY_DOWN);
    }

    public void setShiftKeyDown(boolean down) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, down);
    }

    public boolean isSprinting() {
        return getSharedFlag(FLAG_SPRINTING);
    }

    public void setSprinting(boolean sprinting) {
        setSharedFlag(FLAG_SPRINTING, sprinting);
    }

    public boolean isSwimming() {
        return getSharedFlag(FLAG_SWIMMING);
    }

    public boolean hasGlowingTag() {
        return getSharedFlag(FLAG_GLOWING);
    }

    public void setGlowingTag(boolean glowing) {
        setSharedFlag(FLAG_GLOWING, glowing);
    }

    public boolean isCurrentlyGlowing() {
        return hasGlowingTag();
    }

    public boolean isFallFlying() {
        return getSharedFlag(FLAG_FALL_FLYING);
    }

    // Relations

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    /**
     * Always false here; Minecraft checks the teams of both entities.
     */
    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public ItemStack getWeaponItem() {
        return null;
    }

    public void playerTouch(Player player) {
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // Spawned at the feet with no pickup delay; Minecraft sets a default pickup delay on the
        // dropped item.
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack.copy());
        level.addFreshEntity(item);
        return item;
    }

    // Damage

    public void setInvulnerableTime(int invulnerableTime) {
        this.invulnerableTime = invulnerableTime;
    }

    /**
     * Only removal protects here; Minecraft also spares invulnerable entities and fire-immune ones
     * from fire damage.
     */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isRemoved();
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean hurt(DamageSource source, float amount) {
        return level instanceof ServerLevel serverLevel && hurtServer(serverLevel, source, amount);
    }

    public boolean hurtOrSimulate(DamageSource source, float amount) {
        return hurt(source, amount);
    }

    // Removal

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            levelCallback.onRemove(reason);
            levelCallback = EntityInLevelCallback.NULL;
        }
    }

    public void onClientRemoval() {
    }

    // Data: NeoForge's persistent data and data attachments

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, ignored -> type.createDefault());
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) {
        return (T) attachments.put(type, value);
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    /**
     * Writes separate X, Y and Z doubles and a string UUID; Minecraft writes a Pos list and an
     * int-array UUID, and also saves motion, rotation and tags.
     */
    public void saveWithoutId(ValueOutput output) {
        output.putDouble("X", getX());
        output.putDouble("Y", getY());
        output.putDouble("Z", getZ());
        output.putDouble("FallDistance", fallDistance);
        output.putInt("Fire", remainingFireTicks);
        output.putInt("TicksFrozen", ticksFrozen);
        output.putString("UUID", uuid.toString());
        if (persistentData != null && !persistentData.isEmpty()) {
            output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
        }
    }

    public void load(ValueInput input) {
        setPos(input.getDoubleOr("X", getX()), input.getDoubleOr("Y", getY()), input.getDoubleOr("Z", getZ()));
        fallDistance = input.getDoubleOr("FallDistance", 0.0);
        remainingFireTicks = input.getIntOr("Fire", 0);
        ticksFrozen = input.getIntOr("TicksFrozen", 0);
        uuid = UUID.fromString(input.getStringOr("UUID", uuid.toString()));
        persistentData = input.read("NeoForgeData", CompoundTag.CODEC).orElse(null);
    }

    @Override
    public String toString() {
        return String.format("%s#%d[%.2f, %.2f, %.2f]", type, id, getX(), getY(), getZ());
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
