// Stand-in for Minecraft's FishingHook: the cast bobber; flies, hooks entities, bobs in water until a fish bites.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

public class FishingHook extends Projectile {
    private final int luck;
    private final int lureSpeed;
    private int life;
    private int nibble;
    private int timeUntilLured;
    private int timeUntilHooked;
    private Entity hookedIn;
    private FishHookState currentState = FishHookState.FLYING;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
        this.luck = 0;
        this.lureSpeed = 0;
    }

    /** A hook cast by the player from its eyes in its facing, at about 0.6 blocks per tick. */
    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        super(EntityType.FISHING_BOBBER, level);
        this.luck = Math.max(0, luck);
        this.lureSpeed = Math.max(0, lureSpeed);
        setOwner(player);
        float xRot = player.getXRot();
        float yRot = player.getYRot();
        float cosYaw = Mth.cos(-yRot * Mth.DEG_TO_RAD - Mth.PI);
        float sinYaw = Mth.sin(-yRot * Mth.DEG_TO_RAD - Mth.PI);
        float cosPitch = -Mth.cos(-xRot * Mth.DEG_TO_RAD);
        float sinPitch = Mth.sin(-xRot * Mth.DEG_TO_RAD);
        snapTo(player.getX() - sinYaw * 0.3, player.getEyeY(), player.getZ() - cosYaw * 0.3, yRot, xRot);
        Vec3 direction = new Vec3(-sinYaw, Mth.clamp(-(sinPitch / cosPitch), -5.0F, 5.0F), -cosYaw);
        double length = direction.length();
        setDeltaMovement(direction.scale(0.6 / length + random.triangle(0.5, 0.0103365)));
        updateRotation();
    }

    public Player getPlayerOwner() {
        return getOwner() instanceof Player player ? player : null;
    }

    public Entity getHookedIn() {
        return hookedIn;
    }

    /** Whether a fish is biting now (retrieving then catches it). */
    public boolean isBiting() {
        return nibble > 0;
    }

    @Override
    public void setOwner(Entity owner) {
        super.setOwner(owner);
        updateOwnerInfo(this);
    }

    private void updateOwnerInfo(FishingHook hook) {
        Player player = getPlayerOwner();
        if (player != null) {
            player.fishing = hook;
        }
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        super.tick();
        Player player = getPlayerOwner();
        if (player == null) {
            discard();
            return;
        }
        if (!level().isClientSide() && shouldStopFishing(player)) {
            return;
        }
        if (onGround()) {
            if (++life >= 1200) {
                discard();
                return;
            }
        } else {
            life = 0;
        }
        BlockPos pos = blockPosition();
        FluidState fluid = level().getFluidState(pos);
        float height = fluid.is(FluidTags.WATER) ? fluid.getOwnHeight() : 0.0F;
        boolean inWater = height > 0.0F;
        if (currentState == FishHookState.FLYING) {
            if (hookedIn != null) {
                setDeltaMovement(Vec3.ZERO);
                currentState = FishHookState.HOOKED_IN_ENTITY;
                return;
            }
            if (inWater) {
                setDeltaMovement(getDeltaMovement().multiply(0.3, 0.2, 0.3));
                currentState = FishHookState.BOBBING;
                return;
            }
            checkCollision();
        } else if (currentState == FishHookState.HOOKED_IN_ENTITY) {
            if (hookedIn != null && !hookedIn.isRemoved() && hookedIn.level() == level()) {
                setPos(hookedIn.getX(), hookedIn.getY(0.8), hookedIn.getZ());
            } else {
                hookedIn = null;
                currentState = FishHookState.FLYING;
            }
            return;
        } else {
            Vec3 motion = getDeltaMovement();
            double offset = getY() + motion.y - pos.getY() - height;
            if (Math.abs(offset) < 0.01) {
                offset += Math.signum(offset) * 0.1;
            }
            setDeltaMovement(motion.x * 0.9, motion.y - offset * random.nextFloat() * 0.2, motion.z * 0.9);
            if (!level().isClientSide() && inWater) {
                catchingFish();
            }
        }
        if (!fluid.is(FluidTags.WATER)) {
            applyGravity();
        }
        move(MoverType.SELF, getDeltaMovement());
        updateRotation();
        if (currentState == FishHookState.FLYING && (onGround() || horizontalCollision)) {
            setDeltaMovement(Vec3.ZERO);
        }
        setDeltaMovement(getDeltaMovement().scale(0.92));
    }

    /** The fish: after a wait (shorter with Lure) one comes; it bites for 20 to 39 ticks, then the wait starts again. */
    private void catchingFish() {
        if (nibble > 0) {
            nibble--;
            if (nibble <= 0) {
                timeUntilLured = 0;
                timeUntilHooked = 0;
            }
        } else if (timeUntilHooked > 0) {
            if (--timeUntilHooked <= 0) {
                setDeltaMovement(getDeltaMovement().x, -0.4 * (0.6F + random.nextFloat() * 0.4F), getDeltaMovement().z);
                nibble = random.nextIntBetweenInclusive(20, 39);
            }
        } else if (timeUntilLured > 0) {
            if (--timeUntilLured <= 0) {
                timeUntilHooked = random.nextIntBetweenInclusive(20, 80);
            }
        } else {
            // The wait here depends only on Lure; Minecraft also shortens it in rain and lengthens
            // it when the hook cannot see the sky.
            timeUntilLured = Math.max(1, random.nextIntBetweenInclusive(100, 600) - lureSpeed * 100);
        }
    }

    /** Stops (and removes the hook) when the player no longer holds a rod, is gone, or is over 32 blocks away. */
    private boolean shouldStopFishing(Player player) {
        boolean holdsRod = player.getMainHandItem().is(Items.FISHING_ROD) || player.getOffhandItem().is(Items.FISHING_ROD);
        if (!player.isRemoved() && player.isAlive() && holdsRod && distanceToSqr(player) <= 1024.0) {
            return false;
        }
        discard();
        return true;
    }

    private void checkCollision() {
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        hitTargetOrDeflectSelf(hit);
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target) || target.isAlive() && target instanceof ItemEntity;
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        if (!level().isClientSide()) {
            hookedIn = hit.getEntity();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        setDeltaMovement(getDeltaMovement().normalize().scale(hit.distanceTo(this)));
    }

    /**
     * Reels in: a hooked entity is pulled (5 durability; 3 for an item), a biting fish is caught (1): the catch is
     * posted in ItemFishedEvent and flies to the player as item entities. On the ground it costs 2. The hook goes.
     */
    public int retrieve(ItemStack rod) {
        Player player = getPlayerOwner();
        if (level().isClientSide() || player == null || shouldStopFishing(player)) {
            return 0;
        }
        int damage = 0;
        if (hookedIn != null) {
            pullEntity(hookedIn);
            damage = hookedIn instanceof ItemEntity ? 3 : 5;
        } else if (nibble > 0) {
            List<ItemStack> drops = new ArrayList<>();
            // The catch here is always one cod, and luck is never read. Minecraft rolls the
            // fishing loot table with luck, drops an experience orb and counts the catch in the
            // player's stats.
            drops.add(new ItemStack(Items.COD));
            // The event's outcome is not checked here. In NeoForge a cancelled ItemFishedEvent
            // discards the hook and returns the event's rod damage without dropping the catch.
            NeoForge.EVENT_BUS.post(new ItemFishedEvent(player, drops));
            for (ItemStack stack : drops) {
                ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), stack);
                double dx = player.getX() - getX();
                double dy = player.getY() - getY();
                double dz = player.getZ() - getZ();
                item.setDeltaMovement(dx * 0.1, dy * 0.1 + Math.sqrt(Math.sqrt(dx * dx + dy * dy + dz * dz)) * 0.08, dz * 0.1);
                level().addFreshEntity(item);
            }
            damage = 1;
        }
        if (onGround()) {
            damage = 2;
        }
        discard();
        return damage;
    }

    protected void pullEntity(Entity entity) {
        Entity owner = getOwner();
        if (owner != null) {
            Vec3 pull = new Vec3(owner.getX() - getX(), owner.getY() - getY(), owner.getZ() - getZ()).scale(0.1);
            entity.setDeltaMovement(entity.getDeltaMovement().add(pull));
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        updateOwnerInfo(null);
        super.remove(reason);
    }

    @Override
    public void onClientRemoval() {
        updateOwnerInfo(null);
    }

    private enum FishHookState {
        FLYING,
        HOOKED_IN_ENTITY,
        BOBBING
    }
}
