// Stand-in for what a player would see change: the console's before/after record of the level's entities.
package net.neoforged.fml.loading;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class Snapshot {
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private record State(Entity entity, Vec3 position, Vec3 motion, boolean removed, float health, float maxHealth,
                         float absorption, int frozen, Map<String, MobEffectInstance> effects,
                         Map<String, String> modifiers, Map<EquipmentSlot, String> items, boolean glowing) {
    }

    private final Map<Integer, State> states = new LinkedHashMap<>();
    private final Component overlay;

    Snapshot(GameConsole console) {
        GameLauncher game = console.game();
        for (Entity entity : game.level.getAllEntities()) {
            states.put(entity.getId(), state(console, entity));
        }
        overlay = game.minecraft.gui.getOverlayMessage();
    }

    private static State state(GameConsole console, Entity entity) {
        Map<String, MobEffectInstance> effects = new LinkedHashMap<>();
        Map<String, String> modifiers = Map.of();
        Map<EquipmentSlot, String> items = new LinkedHashMap<>();
        float health = 0.0F;
        float maxHealth = 0.0F;
        float absorption = 0.0F;
        if (entity instanceof LivingEntity living) {
            health = living.getHealth();
            maxHealth = living.getMaxHealth();
            absorption = living.getAbsorptionAmount();
            for (MobEffectInstance effect : living.getActiveEffects()) {
                effects.put(effect.getEffect().getRegisteredName(), effect);
            }
            modifiers = console.modModifiers(living);
            for (EquipmentSlot slot : SLOTS) {
                items.put(slot, GameConsole.describe(living.getItemBySlot(slot)));
            }
        }
        return new State(entity, entity.position(), entity.getDeltaMovement(), entity.isRemoved(), health, maxHealth,
                absorption, entity.getTicksFrozen(), effects, modifiers, items, entity.hasGlowingTag());
    }

    /** Appends to out what differs between before and this (taken after), then what the level and client recorded. */
    void describeChanges(Snapshot before, GameConsole console, List<String> out) {
        GameLauncher game = console.game();
        for (State now : states.values()) {
            State was = before.states.get(now.entity.getId());
            if (was == null) {
                out.add("+ " + GameConsole.name(now.entity) + " at " + GameConsole.pos(now.position) + owner(now.entity));
                continue;
            }
            describeEntity(was, now, out);
        }
        for (Entity joined : GameConsole.takeJoined()) {
            if (!before.states.containsKey(joined.getId()) && !states.containsKey(joined.getId())) {
                Entity.RemovalReason reason = joined.getRemovalReason();
                out.add("+ " + GameConsole.name(joined) + owner(joined) + ", gone again at "
                        + GameConsole.pos(joined.position()) + (reason == null ? "" : " (" + reason.name().toLowerCase() + ")"));
            }
        }
        for (State was : before.states.values()) {
            if (!states.containsKey(was.entity.getId()) && !was.removed) {
                Entity.RemovalReason reason = was.entity.getRemovalReason();
                out.add("- " + GameConsole.name(was.entity) + " at " + GameConsole.pos(was.entity.position())
                        + (reason == null ? "" : " (" + reason.name().toLowerCase() + ")"));
            }
        }
        describeParticles(game.level, out);
        describeClientParticles(game.minecraft.particleEngine.drainMade(), out);
        describeSounds(game.level, out);
        out.addAll(console.takePayloads());
        if (overlay != null && overlay != before.overlay) {
            out.add("action bar: " + overlay.getString());
        }
        console.takeFeedback().forEach(message -> out.add("message: " + message));
    }

    private static String owner(Entity entity) {
        if (entity instanceof net.minecraft.world.entity.projectile.Projectile projectile && projectile.getOwner() != null) {
            return " owned by #" + projectile.getOwner().getId();
        }
        return "";
    }

    private static void describeEntity(State was, State now, List<String> out) {
        String name = GameConsole.name(now.entity);
        if (!was.removed && now.removed) {
            Entity.RemovalReason reason = now.entity.getRemovalReason();
            out.add("- " + name + " (" + (reason == null ? "removed" : reason.name().toLowerCase()) + ")");
            return;
        }
        if (was.health != now.health) {
            out.add(name + " health " + GameConsole.fmt(was.health) + " -> " + GameConsole.fmt(now.health)
                    + "/" + GameConsole.fmt(now.maxHealth));
        } else if (was.maxHealth != now.maxHealth) {
            out.add(name + " max health " + GameConsole.fmt(was.maxHealth) + " -> " + GameConsole.fmt(now.maxHealth));
        }
        if (was.absorption != now.absorption) {
            out.add(name + " absorption " + GameConsole.fmt(was.absorption) + " -> " + GameConsole.fmt(now.absorption));
        }
        if (was.frozen != now.frozen) {
            out.add(name + " frozen ticks " + was.frozen + " -> " + now.frozen);
        }
        now.effects.forEach((id, effect) -> {
            MobEffectInstance old = was.effects.get(id);
            if (old == null || old.getAmplifier() != effect.getAmplifier() || effect.getDuration() > old.getDuration()) {
                out.add(name + " effect + " + GameConsole.describe(effect));
            }
        });
        was.effects.forEach((id, effect) -> {
            if (!now.effects.containsKey(id)) {
                out.add(name + " effect - " + id);
            }
        });
        now.modifiers.forEach((key, text) -> {
            if (!text.equals(was.modifiers.get(key))) {
                out.add(name + " modifier + " + text);
            }
        });
        was.modifiers.forEach((key, text) -> {
            if (!now.modifiers.containsKey(key)) {
                out.add(name + " modifier - " + key);
            }
        });
        now.items.forEach((slot, text) -> {
            if (!Objects.equals(text, was.items.get(slot))) {
                out.add(name + " " + slot.getName() + ": " + was.items.get(slot) + " -> " + text);
            }
        });
        if (was.glowing != now.glowing) {
            out.add(name + (now.glowing ? " glowing" : " not glowing"));
        }
        if (now.position.distanceToSqr(was.position) > 1.0E-4) {
            out.add(name + " moved " + GameConsole.pos(was.position) + " -> " + GameConsole.pos(now.position));
        }
        if (now.entity instanceof LivingEntity && now.motion.distanceToSqr(was.motion) > 0.01
                && now.position.distanceToSqr(was.position) <= 1.0E-4) {
            out.add(name + " motion " + GameConsole.pos(was.motion) + " -> " + GameConsole.pos(now.motion));
        }
    }

    private static void describeParticles(ServerLevel level, List<String> out) {
        Map<String, int[]> counts = new LinkedHashMap<>();
        for (ServerLevel.SentParticles sent : level.takeParticles()) {
            int[] count = counts.computeIfAbsent(particleName(sent.particle()), k -> new int[2]);
            count[0]++;
            count[1] += Math.max(1, sent.count());
        }
        counts.forEach((name, count) -> out.add("particles: " + name + " x" + count[1]
                + (count[0] > 1 ? " (" + count[0] + " sends)" : "")));
    }

    private static void describeClientParticles(List<ParticleEngine.Made> made, List<String> out) {
        Map<String, int[]> counts = new LinkedHashMap<>();
        Map<String, String> makers = new LinkedHashMap<>();
        for (ParticleEngine.Made particle : made) {
            String name = particleName(particle.options());
            counts.computeIfAbsent(name, k -> new int[1])[0]++;
            if (particle.particle() != null) {
                makers.putIfAbsent(name, particle.particle().getClass().getName());
            }
        }
        counts.forEach((name, count) -> {
            if (makers.containsKey(name)) {
                out.add("client particles: " + name + " x" + count[0] + " made by " + makers.get(name));
            }
        });
    }

    private static String particleName(ParticleOptions options) {
        Object id = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        return id == null ? String.valueOf(options.getType()) : id.toString();
    }

    private static void describeSounds(Level level, List<String> out) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Level.PlayedSound sound : level.takeSounds()) {
            counts.merge(String.valueOf(sound.sound().location()), 1, Integer::sum);
        }
        counts.forEach((name, count) -> out.add("sound: " + name + (count > 1 ? " x" + count : "")));
    }
}
