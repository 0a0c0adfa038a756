// Stand-in for Minecraft's AbstractArrow: flies with gravity and drag, damages by speed x base damage, sticks in blocks.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    protected int inGroundTime;
    public int shakeTime;
    private int life;
    private boolean critArrow;
    private ItemStack pickupItemStack;
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItemStack, firedFromWeapon);
        setOwner(owner);
    }

    protected abstract ItemStack getDefaultPickupItem();

    @Override
    public void setOwner(Entity owner) {
        super.setOwner(owner);
        if (owner instanceof Player && pickup == Pickup.DISALLOWED) {
            pickup = Pickup.ALLOWED;
        }
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }

    public boolean isCritArrow() {
        return critArrow;
    }

    @Override
    public ItemStack getWeaponItem() {
        return firedFromWeapon;
    }

    public ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    protected ItemStack getPickupItem() {
        return pickupItemStack.copy();
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    protected float getWaterInertia() {
        return 0.6F;
    }

    /** One tick: stuck arrows wait (and despawn after a minute); flying ones test their path, then move, slow and fall. */
    @Override
    public void tick() {
        super.tick();
        if (shakeTime > 0) {
            shakeTime--;
        }
        if (inGround) {
            if (!level().noCollision(getBoundingBox().inflate(0.06))) {
                inGroundTime++;
                if (!level().isClientSide() && ++life >= 1200) {
                    discard();
                }
                return;
            }
            inGround = false;
            life = 0;
        }
        inGroundTime = 0;
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        if (!noPhysics) {
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                hitTargetOrDeflectSelf(hit);
                if (isRemoved() || inGround || !position().equals(from) || !getDeltaMovement().equals(motion)) {
                    return;
                }
            }
        }
        setPos(from.add(motion));
        updateRotation();
        setDeltaMovement(getDeltaMovement().scale(isInWater() ? getWaterInertia() : 0.99F));
        if (!noPhysics) {
            applyGravity();
        }
    }

    /** Damage is the speed times the base damage (rounded up; crits add up to half again), through hurtServer. */
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        double speed = getDeltaMovement().length();
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        double damage = baseDamage;
        if (firedFromWeapon != null && level() instanceof ServerLevel serverLevel) {
            damage = EnchantmentHelper.modifyDamage(serverLevel, firedFromWeapon, target, source, (float) damage);
        }
        int amount = Mth.ceil(Mth.clamp(speed * damage, 0.0, Integer.MAX_VALUE));
        if (critArrow) {
            amount = (int) Math.min((long) random.nextInt(amount / 2 + 2) + amount, Integer.MAX_VALUE);
        }
        // Fire, piercing and knockback are left out here. In Minecraft a burning arrow sets the
        // target alight, and Piercing lets the arrow pass through several targets.
        if (target.hurtOrSimulate(source, amount)) {
            if (target instanceof LivingEntity living) {
                doPostHurtEffects(living);
            }
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            if (!level().isClientSide() && getDeltaMovement().lengthSqr() < 1.0E-7) {
                if (pickup == Pickup.ALLOWED && level() instanceof ServerLevel serverLevel) {
                    spawnAtLocation(serverLevel, getPickupItem());
                }
                discard();
            }
        }
    }

    protected void doPostHurtEffects(LivingEntity target) {
    }

    /** The arrow stops at the hit point, just outside the block, and stays stuck there. */
    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        Vec3 motion = getDeltaMovement();
        Vec3 back = new Vec3(Math.signum(motion.x), Math.signum(motion.y), Math.signum(motion.z)).scale(0.05);
        setPos(hit.getLocation().subtract(back));
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        shakeTime = 7;
        critArrow = false;
    }

    @Override
    public void playerTouch(Player player) {
        if (!level().isClientSide() && (inGround || noPhysics) && shakeTime <= 0 && tryPickup(player)) {
            // The player's take animation and sound do not play here, unlike Minecraft, which
            // calls take before discarding the arrow.
            discard();
        }
    }

    protected boolean tryPickup(Player player) {
        return switch (pickup) {
            case ALLOWED -> player.getInventory().add(getPickupItem());
            case CREATIVE_ONLY -> player.hasInfiniteMaterials();
            default -> false;
        };
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
