// Stand-in for Minecraft's DamageSources: builds damage sources from the level's damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

public class DamageSources {
    private final RegistryAccess registryAccess;

    public DamageSources(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        return registryAccess.lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(key);
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(type(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return new DamageSource(type(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity) {
        return new DamageSource(type(key), directEntity, causingEntity);
    }

    /**
     * Builds a new source on each call, unlike the game's DamageSources, which builds the fall,
     * freeze and on-fire sources once and returns that same object every time.
     */
    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource freeze() {
        return source(DamageTypes.FREEZE);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource mace(Entity attacker) {
        return source(DamageTypes.MACE_SMASH, attacker);
    }

    public DamageSource arrow(AbstractArrow arrow, Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner);
    }

    public DamageSource trident(Entity trident, Entity owner) {
        return source(DamageTypes.TRIDENT, trident, owner);
    }
}
