// Stand-in for Minecraft's AttackRange component: a weapon's reach (survival and creative) for melee hits.
package net.minecraft.world.item.component;

public record AttackRange(float minReach, float maxReach, float minCreativeReach, float maxCreativeReach,
                          float hitboxMargin, float mobFactor) {
    public float effectiveMaxReach(boolean creative) {
        return creative ? maxCreativeReach : maxReach;
    }

    public float effectiveMinReach(boolean creative) {
        return creative ? minCreativeReach : minReach;
    }
}
