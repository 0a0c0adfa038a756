/*
 * Groups a damage event under a holder class whose private constructor keeps it from being built;
 * its Post event records the entity, the damage source and the float health damage, all final, so
 * listeners can read but not change them.
 */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public final class LivingDamageEvent {
    private LivingDamageEvent() {}

    public static final class Post extends Event {
        private final LivingEntity entity;
        private final DamageSource source;
        private final float healthDamage;

        public Post(LivingEntity entity, DamageSource source, float healthDamage) {
            this.entity = entity;
            this.source = source;
            this.healthDamage = healthDamage;
        }

        public LivingEntity getEntity() {
            return entity;
        }

        public DamageSource getSource() {
            return source;
        }

        public float getHealthDamage() {
            return healthDamage;
        }
    }
}
