/*
 * Tests the melee, shield and spear enchantments against zombies made by target(), which have no
 * armour, so hits land unreduced and the expected health is attack damage times the enchantment's
 * factor. A listener registered once in the static block records the source of each entity's most
 * recent LivingDamageEvent.Post into a shared WeakHashMap, and tests use it to check damage types.
 * Attacks go through attack(), which waits first so every swing starts fully charged. Knockback
 * resistance of 1 and large max health keep a struck zombie in place and alive where a test needs
 * to hit it again or measure something else.
 */
package cn.bridenex.oatz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.bridenex.oatz.registry.ModDamageTypes;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.Test;

class MeleeJobsTest {
    /**
     * Matches the "+ #id " line the console prints for a new entity; group 1 is the entity id.
     */
    private static final Pattern NEW_ENTITY = Pattern.compile("\\+ #(\\d+) ");
    /**
     * Weak keys let entities from finished worlds be collected. put overwrites, so only the latest
     * source per entity is kept.
     */
    private static final Map<Entity, DamageSource> LAST_DAMAGE = new WeakHashMap<>();

    static {
        // Registered when the class loads and never removed, so it records damage for every test
        // in this class.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post event) ->
                LAST_DAMAGE.put(event.getEntity(), event.getSource()));
    }

    /** A zombie without armour (damage arrives unreduced) with the given max health, at full health. */
    private static LivingEntity target(Play play, double x, double z, double maxHealth) {
        LivingEntity zombie = play.summon("zombie", x, 0, z);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
        // Raising max health does not refill current health, so health is set explicitly to start
        // full.
        zombie.setHealth((float) maxHealth);
        return zombie;
    }

    private static void attack(Play play, LivingEntity target) {
        // The 25-tick wait before each swing lets the attack recharge, so damage is the full
        // attribute value times the enchantment factor.
        play.run("tick 25", "attack " + target.getId());
    }

    private static Entity arrow(Play play, double z, double speed) {
        // The summoned arrow's id is parsed from the console output. It is then given a fixed
        // velocity along z and flown for 6 ticks, long enough to reach the player before being
        // returned.
        Matcher matcher = NEW_ENTITY.matcher(play.run("summon arrow 0.5 1.3 " + z));
        assertTrue(matcher.find());
        Entity arrow = play.entity(Integer.parseInt(matcher.group(1)));
        arrow.setDeltaMovement(0.0, 0.0, speed);
        play.run("tick 6");
        return arrow;
    }

    @Test
    void swordAuraWaveHitsUpToLevelTargetsForItsShareOfAttackDamage() {
        Play play = new Play();
        // "behind" stands 1.5 blocks past "near" on the same line, so a wave that could reach it
        // but is capped at one target leaves it alone.
        LivingEntity near = target(play, 0.5, 3, 20);
        LivingEntity behind = target(play, 0.5, 4.5, 20);
        play.run("give diamond_sword wsee:sword_aura=1", "tick 20");
        double attackDamage = play.player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // "use" makes the client send the sword_aura payload and spawn sword_wave particles
        // through the wide wave particle class.
        String out = play.run("use", "tick 8");
        assertTrue(out.contains("payload client -> server: wsee:sword_aura"));
        assertTrue(out.contains("client particles: wsee:sword_wave")
                && out.contains("made by cn.bridenex.oatz.ClientParticleHooks$WideSwordWaveParticle"));
        // At level 1 only the first target is hit, for 40% of the attack damage; the one behind
        // keeps all 20 health.
        assertEquals(20.0 - attackDamage * 0.4, near.getHealth(), 1.0e-4);
        assertEquals(20.0f, behind.getHealth());

        Play second = new Play();
        // At level 2 a normal melee hit on "struck", which has 100 health to survive it, launches
        // the wave.
        LivingEntity struck = target(second, 0.5, 2, 100);
        LivingEntity distant = target(second, 0.5, 8.2, 20);
        LivingEntity beyond = target(second, 0.5, 9.5, 20);
        second.run("give diamond_sword wsee:sword_aura=2");
        attack(second, struck);
        second.run("tick 10");
        // The level 2 wave deals 55% and reaches 8.2 blocks along the line but not 9.5.
        assertEquals(20.0 - attackDamage * 0.55, distant.getHealth(), 1.0e-4);
        assertEquals(20.0f, beyond.getHealth());
    }

    @Test
    void shieldBashHurtsSlowsAndPushesTheConeThenCoolsDown() {
        Play play = new Play();
        // "aside" stands 3 blocks off to the side, outside the frontal cone.
        LivingEntity zombie = target(play, 0.5, 1.8, 40);
        LivingEntity aside = target(play, 3.5, 0.5, 40);
        // The two "click 4" lines are what make the client send the shield_bash payload, as the
        // output check confirms.
        String out = play.run("give shield wsee:shield_bash=1 offhand", "click 4", "click 4");
        assertTrue(out.contains("payload client -> server: wsee:shield_bash"));
        // The bash takes 1.5% of 40 max health, 0.6, leaving 39.4.
        assertEquals(40.0f * 0.985f, zombie.getHealth(), 1.0e-4f);
        assertEquals(40.0f, aside.getHealth());
        AttributeInstance speed = zombie.getAttribute(Attributes.MOVEMENT_SPEED);
        // The bash applies a -0.25 movement-speed modifier and sets velocity to 1.0 forward and
        // 0.2 up.
        assertEquals(-0.25, speed.getModifier(Identifier.fromNamespaceAndPath("wsee", "shield_bash_slow")).amount());
        assertEquals(1.0, zombie.getDeltaMovement().z, 1.0e-6);
        assertEquals(0.2, zombie.getDeltaMovement().y, 1.0e-6);

        // The slow is gone after 20 ticks.
        play.run("tick 20");
        assertTrue(speed.getModifiers().isEmpty());
        // Moving the zombie back and zeroing its motion puts it in the cone again for the next
        // bash.
        zombie.snapTo(0.5, 0.0, 1.8, 0.0F, 0.0F);
        zombie.setDeltaMovement(Vec3.ZERO);
        // An immediate second bash deals nothing because of the cooldown. After 35 more ticks it
        // lands again, for a total of 1.2, leaving 38.8 = 40 × 0.97.
        play.run("click 4", "click 4");
        assertEquals(40.0f * 0.985f, zombie.getHealth(), 1.0e-4f);
        play.run("tick 35", "click 4", "click 4");
        assertEquals(40.0f * 0.97f, zombie.getHealth(), 1.0e-4f);
    }

    @Test
    void deflectSendsAFrontalArrowBackOwnedByThePlayer() {
        Play play = new Play();
        // Five ticks after "use" the shield is raised, which the isBlocking check confirms.
        play.run("give shield wsee:deflect=1", "use", "tick 5");
        assertTrue(play.player.isBlocking());
        // An arrow from 4 blocks ahead flying back at the player is turned around, with the player
        // as owner, the deflected flag set and +z motion.
        Entity front = arrow(play, 4.0, -1.5);
        assertSame(play.player, ((AbstractArrow) front).getOwner());
        assertTrue(front.getPersistentData().getBooleanOr("wsee_deflected", false));
        assertTrue(front.getDeltaMovement().z > 0.0);
        // The zombie is placed 3 blocks further along the returned arrow's path.
        LivingEntity zombie = target(play, 0.5, front.getZ() + 3.0, 20);
        double speed = front.getDeltaMovement().length();
        // The speed read on the last tick before the arrow is removed is its speed at impact; the
        // loop gives up after 40 ticks.
        for (int tick = 0; tick < 40 && !front.isRemoved(); tick++) {
            speed = front.getDeltaMovement().length();
            play.run("tick 1");
        }
        // An arrow's hit is ceil(speed × base damage 2); the deflected arrow deals 80% of that.
        assertEquals(20.0f - 0.80f * (float) Math.ceil(speed * 2.0), zombie.getHealth(), 1.0e-4f);

        // An arrow from behind is not deflected and still wounds the player.
        Entity back = arrow(play, -3.0, 1.5);
        assertFalse(back.getPersistentData().getBooleanOr("wsee_deflected", false));
        assertTrue(play.player.getHealth() < 20.0f);
    }

    @Test
    void frostbiteFreezesAndSlowsTheTarget() {
        Play play = new Play();
        LivingEntity zombie = target(play, 0.5, 2, 20);
        play.run("give diamond_sword wsee:frostbite=1");
        attack(play, zombie);
        // One hit sets 30 frozen ticks plus Slowness I (amplifier 0) for 40 ticks.
        assertEquals(30, zombie.getTicksFrozen());
        MobEffectInstance slowness = zombie.getEffect(MobEffects.SLOWNESS);
        assertEquals(40, slowness.getDuration());
        assertEquals(0, slowness.getAmplifier());
    }

    @Test
    void bleedingDealsHalfAPercentOfMaxHealthEveryTwentyTicks() {
        Play play = new Play();
        LivingEntity zombie = target(play, 0.5, 3.5, 40);
        // Full knockback resistance keeps the zombie within spear reach at 3.5 blocks.
        zombie.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        play.run("give iron_spear wsee:bleeding=1");
        attack(play, zombie);
        MobEffectInstance bleeding = zombie.getEffect(WseeMod.BLEEDING_EFFECT);
        assertEquals(80, bleeding.getDuration());
        assertEquals(0, bleeding.getAmplifier());
        float afterHit = zombie.getHealth();
        play.run("tick 20");
        // Each bleeding tick takes 0.5% of 40 max health, 0.2, and is dealt with the bleeding
        // damage type.
        assertEquals(afterHit - 0.2f, zombie.getHealth(), 1.0e-4f);
        assertTrue(LAST_DAMAGE.get(zombie).is(ModDamageTypes.BLEEDING_DAMAGE_TYPE));
    }

    @Test
    void longEdgeLengthensSpearReachWhileEnchanted() {
        Play play = new Play();
        // At 5.55 blocks the zombie is reached only with long edge: the enchanted attack hurts it
        // and the unenchanted one misses.
        LivingEntity zombie = target(play, 0.5, 5.55, 100);
        zombie.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        play.run("give iron_spear wsee:long_edge=1", "tick 1");
        ItemStack spear = play.player.getMainHandItem();
        AttackRange range = spear.get(DataComponents.ATTACK_RANGE);
        // Level 1 adds 0.25 to both reaches: 4.5 becomes 4.75 and 6.5 becomes 6.75.
        assertEquals(4.75f, range.maxReach());
        assertEquals(6.75f, range.maxCreativeReach());
        attack(play, zombie);
        float afterHit = zombie.getHealth();
        assertTrue(afterHit < 100.0f);

        // Setting the level to 0 removes the enchantment; one tick later the range component shows
        // the base reach again.
        EnchantmentHelper.updateEnchantments(spear, enchantments -> enchantments.set(BuiltInRegistries.ENCHANTMENT
                .get(Identifier.fromNamespaceAndPath("wsee", "long_edge")).orElseThrow(), 0));
        play.run("tick 1");
        assertEquals(4.5f, spear.get(DataComponents.ATTACK_RANGE).maxReach());
        assertEquals(6.5f, spear.get(DataComponents.ATTACK_RANGE).maxCreativeReach());
        attack(play, zombie);
        assertEquals(afterHit, zombie.getHealth());
    }

    @Test
    void comboStrikeRampsDamageAndTheThirdHitKnocksBackHarderAndResets() {
        Play play = new Play();
        LivingEntity zombie = target(play, 0.5, 2, 200);
        play.run("give diamond_sword wsee:combo_strike=1");
        double attackDamage = play.player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Per-hit damage factors: the third hit is the strongest, and the fourth resets the chain
        // to 1.0.
        double[] multipliers = {1.0, 1.05, 1.12, 1.0};
        double[] knockback = new double[4];
        for (int hit = 0; hit < 4; hit++) {
            // Each hit starts from the same spot at rest, so the knockback velocities can be
            // compared directly.
            zombie.snapTo(0.5, 0.0, 2.0, 0.0F, 0.0F);
            zombie.setDeltaMovement(Vec3.ZERO);
            float before = zombie.getHealth();
            attack(play, zombie);
            assertEquals(attackDamage * multipliers[hit], before - zombie.getHealth(), 1.0e-4);
            knockback[hit] = zombie.getDeltaMovement().z;
            if (hit < 2) {
                // The action bar shows one ■ per combo step; it is checked after the first two
                // hits only.
                String bar = play.console.game().minecraft.gui.getOverlayMessage().getString();
                assertEquals(hit + 1, bar.chars().filter(c -> c == '■').count(), bar);
            }
        }
        // The third hit knocks back 1.1 times as far as the first, and the fourth matches the
        // first.
        assertEquals(knockback[0] * 1.1, knockback[2], 1.0e-6);
        assertEquals(knockback[0], knockback[3], 1.0e-6);
    }

    @Test
    void battleMomentumStacksAttackSpeedUpToThreeAndExpires() {
        Play play = new Play();
        LivingEntity zombie = target(play, 0.5, 2, 500);
        zombie.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        play.run("give iron_axe wsee:battle_momentum=1");
        Identifier modifier = Identifier.fromNamespaceAndPath("wsee", "battle_momentum_attack_speed");
        AttributeInstance attackSpeed = play.player.getAttribute(Attributes.ATTACK_SPEED);
        for (int hit = 1; hit <= 4; hit++) {
            attack(play, zombie);
            // Stacks cap at three: hits 1–4 give 1, 2, 3, 3 stacks, so +0.04 to +0.12 attack speed
            // and an effect amplifier of stacks − 1.
            int stacks = Math.min(3, hit);
            assertEquals(0.04 * stacks, attackSpeed.getModifier(modifier).amount(), 1.0e-9);
            assertEquals(stacks - 1, play.player.getEffect(WseeMod.BATTLE_MOMENTUM_EFFECT).getAmplifier());
        }
        // Counted from the last hit, the bonus is still present at 78 ticks and gone, effect
        // included, by 81.
        play.run("tick 78");
        assertTrue(attackSpeed.hasModifier(modifier));
        play.run("tick 3");
        assertFalse(attackSpeed.hasModifier(modifier));
        assertNull(play.player.getEffect(WseeMod.BATTLE_MOMENTUM_EFFECT));
    }

    @Test
    void executionRaisesAxeDamageOnTargetsAtOrBelowThirtyPercent() {
        Play play = new Play();
        LivingEntity low = target(play, 0.5, 2, 100);
        LivingEntity healthy = target(play, 1.5, 2, 100);
        // 30 of 100 is exactly 30% and gets ×1.15; 31 is just above the threshold and takes plain
        // attack damage, so the boundary is inclusive.
        low.setHealth(30.0f);
        healthy.setHealth(31.0f);
        play.run("give iron_axe wsee:execution=1");
        double attackDamage = play.player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        attack(play, low);
        attack(play, healthy);
        assertEquals(30.0 - attackDamage * 1.15, low.getHealth(), 1.0e-4);
        assertEquals(31.0 - attackDamage, healthy.getHealth(), 1.0e-4);
    }

    @Test
    void fallingStarSlowsNeighboursOnlyAfterAFallOfFourBlocks() {
        Play play = new Play();
        LivingEntity struck = target(play, 0.5, 2, 1000);
        struck.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        LivingEntity near = target(play, 2.5, 2, 20);
        LivingEntity far = target(play, 0.5, 6, 20);
        // A 3-block fall followed by a hit hurts "struck" but does not slow the neighbour 2 blocks
        // away.
        play.run("give mace wsee:falling_star=1", "tick 20", "fall 3", "attack " + struck.getId());
        assertTrue(struck.getHealth() < 1000.0f);
        assertNull(near.getEffect(MobEffects.SLOWNESS));

        play.run("tick 20", "fall 5", "attack " + struck.getId());
        MobEffectInstance slowness = near.getEffect(MobEffects.SLOWNESS);
        assertEquals(40, slowness.getDuration());
        assertEquals(0, slowness.getAmplifier());
        assertNull(far.getEffect(MobEffects.SLOWNESS));
    }

    @Test
    void shockRingHitsOthersOnceForTwelvePercentOfTheSmashAndPushesThemOut() {
        Play play = new Play();
        LivingEntity struck = target(play, 0.5, 2, 1000);
        LivingEntity near = target(play, 2.5, 2, 20);
        LivingEntity far = target(play, 0.5, 7, 20);
        play.run("give mace wsee:shock_ring=1", "tick 20", "fall 5", "attack " + struck.getId());
        // "smash" is the damage the struck zombie took, so the ring's share can be derived from
        // it.
        float smash = 1000.0f - struck.getHealth();
        play.run("tick 10");
        // Ten ticks later the neighbour has lost 12% of the smash with the shock ring damage type
        // and has been pushed past x 2.6.
        assertEquals(20.0f - smash * 0.12f, near.getHealth(), 1.0e-3f);
        assertTrue(LAST_DAMAGE.get(near).is(ModDamageTypes.SHOCK_RING_DAMAGE_TYPE));
        assertTrue(near.getX() > 2.6);
        assertEquals(20.0f, far.getHealth());
        // Ten more ticks bring no second hit, so each neighbour is hit once.
        play.run("tick 10");
        assertEquals(20.0f - smash * 0.12f, near.getHealth(), 1.0e-3f);
    }

    @Test
    void aCancelledIncomingDamageEventLeavesMobsAndPlayersUnhurt() {
        Play play = new Play();
        LivingEntity zombie = target(play, 0.5, 2, 20);
        // Cancels only for this zombie and this player, so events for other entities pass through.
        Consumer<LivingIncomingDamageEvent> cancel = event -> {
            if (event.getEntity() == zombie || event.getEntity() == play.player) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(cancel);
        // The finally block unregisters the listener even when an assertion fails, so it cannot
        // cancel damage in later tests.
        try {
            play.run("give diamond_sword");
            attack(play, zombie);
            // hurtServer returns false when the incoming event is cancelled.
            assertFalse(play.player.hurtServer(play.level, play.level.damageSources().fall(), 4.0F));
        } finally {
            NeoForge.EVENT_BUS.unregister(cancel);
        }
        assertEquals(20.0f, zombie.getHealth());
        assertEquals(20.0f, play.player.getHealth());
        // A cancelled hit never reaches the Post event, so neither entity has an entry in the map.
        assertFalse(LAST_DAMAGE.containsKey(zombie) || LAST_DAMAGE.containsKey(play.player));
    }
}
