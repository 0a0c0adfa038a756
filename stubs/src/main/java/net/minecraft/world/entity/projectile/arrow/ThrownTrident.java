// Stand-in for Minecraft's ThrownTrident: a thrown trident; hits for 8, falls back, and with Loyalty flies home.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownTrident extends AbstractArrow {
    private boolean dealtDamage;
    public int clientSideReturnTridentTickCount;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    public ThrownTrident(Level level, LivingEntity owner, ItemStack pickupItemStack) {
        super(EntityType.TRIDENT, owner, level, pickupItemStack, null);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.TRIDENT);
    }

    @Override
    public ItemStack getWeaponItem() {
        return getPickupItemStackOrigin();
    }

    @Override
    protected float getWaterInertia() {
        return 0.99F;
    }

    private int loyalty() {
        Holder<Enchantment> loyalty = level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(Enchantments.LOYALTY).map(holder -> (Holder<Enchantment>) holder).orElse(null);
        return loyalty == null ? 0 : EnchantmentHelper.getItemEnchantmentLevel(loyalty, getPickupItemStackOrigin());
    }

    /** After a hit (or a while stuck), a Loyalty trident turns without physics and accelerates toward its owner's eyes. */
    @Override
    public void tick() {
        if (inGroundTime > 4) {
            dealtDamage = true;
        }
        Entity owner = getOwner();
        int loyalty = loyalty();
        if (loyalty > 0 && (dealtDamage || noPhysics) && owner != null) {
            if (!owner.isAlive() || owner instanceof Player player && player.isSpectator()) {
                if (!level().isClientSide() && pickup == Pickup.ALLOWED && level() instanceof ServerLevel serverLevel) {
                    spawnAtLocation(serverLevel, getPickupItem());
                }
                discard();
            } else {
                noPhysics = true;
                inGround = false;
                Vec3 toOwner = owner.getEyePosition().subtract(position());
                setPosRaw(getX(), getY() + toOwner.y * 0.015 * loyalty, getZ());
                setDeltaMovement(getDeltaMovement().scale(0.95).add(toOwner.normalize().scale(0.05 * loyalty)));
                clientSideReturnTridentTickCount++;
            }
        }
        super.tick();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        Entity owner = getOwner();
        DamageSource source = damageSources().trident(this, owner == null ? this : owner);
        float damage = 8.0F;
        if (level() instanceof ServerLevel serverLevel) {
            damage = EnchantmentHelper.modifyDamage(serverLevel, getWeaponItem(), target, source, damage);
        }
        // Here dealtDamage only starts the Loyalty return; in Minecraft it also stops the trident
        // from hitting any entity again.
        dealtDamage = true;
        // Post-attack enchantment effects, such as Channeling's lightning, are not applied here,
        // unlike Minecraft.
        target.hurtOrSimulate(source, damage);
        setDeltaMovement(getDeltaMovement().multiply(-0.01, -0.1, -0.01));
    }

    @Override
    protected boolean tryPickup(Player player) {
        return super.tryPickup(player) || noPhysics && ownedBy(player) && player.getInventory().add(getPickupItem());
    }

    @Override
    public void playerTouch(Player player) {
        if (ownedBy(player) || getOwner() == null) {
            super.playerTouch(player);
        }
    }
}
