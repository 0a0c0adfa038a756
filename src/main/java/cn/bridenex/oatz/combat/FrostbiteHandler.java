/*
 * Applies frostbite to living targets hit with a frostbite-enchanted sword or spear. recordAttack
 * stores the target, game tick and held stack under the attacker's UUID. apply runs on a
 * post-damage event, removes that record and acts only on a same-tick, same-target, same-stack
 * match. A match adds freezing, slowness and snowflake particles, all scaled by enchantment level.
 */
package cn.bridenex.oatz.combat;

import cn.bridenex.oatz.enchantment.EnchantmentUtil;
import cn.bridenex.oatz.registry.ModEnchantments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class FrostbiteHandler {
    /**
     * Keeps at most one record per attacker, so a newer attack replaces the older one.
     */
    private final Map<UUID, PendingFrostbiteAttack> pendingFrostbiteAttacks = new HashMap<>();

    private record PendingFrostbiteAttack(UUID target, long tick, ItemStack weapon) {
    }

    public void recordAttack(Player attacker, LivingEntity target, ItemStack weapon) {
        if (EnchantmentUtil.enchantmentLevel(attacker, weapon, ModEnchantments.FROSTBITE_ID) <= 0
                || (!weapon.is(ItemTags.SWORDS) && !weapon.is(ItemTags.SPEARS))) {
            return;
        }

        pendingFrostbiteAttacks.put(attacker.getUUID(),
                new PendingFrostbiteAttack(target.getUUID(), attacker.level().getGameTime(), weapon));
    }

    public void clearPending(Player attacker) {
        pendingFrostbiteAttacks.remove(attacker.getUUID());
    }

    public void apply(LivingDamageEvent.Post event) {
        // Hits that dealt no health damage, or whose direct source is not a player, return early
        // and leave any pending record in place.
        if (event.getHealthDamage() <= 0.0F
                || !(event.getSource().getDirectEntity() instanceof Player attacker)) {
            return;
        }

        // Only the attack recorded this tick, on this target, with the same held stack counts
        PendingFrostbiteAttack pending = pendingFrostbiteAttacks.remove(attacker.getUUID());
        long now = attacker.level().getGameTime();
        // The record was already removed, so a stale or mismatched one is discarded. The stack
        // check uses reference equality, so swapping to an identical copy still fails.
        if (pending == null
                || pending.tick() != now
                || !pending.target().equals(event.getEntity().getUUID())
                || pending.weapon() != attacker.getMainHandItem()) {
            return;
        }

        ItemStack weapon = attacker.getMainHandItem();
        if (!weapon.is(ItemTags.SWORDS) && !weapon.is(ItemTags.SPEARS)) {
            return;
        }

        int level = EnchantmentUtil.enchantmentLevel(attacker, weapon, ModEnchantments.FROSTBITE_ID);
        if (level <= 0) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (target.canFreeze()) {
            int freezeTicks = switch (level) {
                case 1 -> 30;
                case 2 -> 45;
                default -> 60;
            };
            // Freeze ticks are capped at the freeze threshold: with 100 required and 70 frozen,
            // level 2 gives min(100, 115) = 100.
            target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze(), target.getTicksFrozen() + freezeTicks));
        }

        // Level 1 gives 40 ticks at amplifier 0, level 2 gives 60 ticks at amplifier 0, and level
        // 3 and above give 60 ticks at amplifier 1.
        int duration = level == 1 ? 40 : 60;
        int amplifier = level == 3 ? 1 : 0;
        MobEffectInstance existing = target.getEffect(MobEffects.SLOWNESS);
        // Skipped only when the existing slowness is stronger and lasts at least as long: an
        // amplifier-1 effect with 80 ticks left blocks a level-1 hit.
        if (existing == null || existing.getAmplifier() <= amplifier || existing.getDuration() < duration) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, amplifier, false, true, true));
        }

        if (target.level() instanceof ServerLevel serverLevel) {
            int particles = switch (level) {
                case 1 -> 4;
                case 2 -> 6;
                default -> 9;
            };
            serverLevel.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + target.getBbHeight() * 0.6,
                    target.getZ(), particles, 0.28, 0.45, 0.28, 0.02);
        }
    }
}
