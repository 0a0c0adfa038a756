// Stand-in for Minecraft's DamageTypeTags: the vanilla damage type tag keys the host names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

/**
 * Declares eight vanilla damage type tag keys, while the game's DamageTypeTags declares many more.
 */
public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_ARMOR = bind("bypasses_armor");
    public static final TagKey<DamageType> BYPASSES_SHIELD = bind("bypasses_shield");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = bind("bypasses_invulnerability");
    public static final TagKey<DamageType> BYPASSES_EFFECTS = bind("bypasses_effects");
    public static final TagKey<DamageType> IS_PROJECTILE = bind("is_projectile");
    public static final TagKey<DamageType> IS_EXPLOSION = bind("is_explosion");
    public static final TagKey<DamageType> IS_FALL = bind("is_fall");
    public static final TagKey<DamageType> NO_KNOCKBACK = bind("no_knockback");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> bind(String path) {
        return TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(path));
    }
}
