/*
 * Reads an arrow's private base damage through reflection; the field is looked up once at class
 * load, and a failed lookup or read returns 2.0 instead of throwing.
 */
package cn.bridenex.oatz.projectile;

import java.lang.reflect.Field;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

public final class ProjectileRules {
    /**
     * Null when the field could not be found or opened.
     */
    private static final Field ARROW_BASE_DAMAGE_FIELD = ProjectileRules.findArrowBaseDamageField();

    private ProjectileRules() {
    }

    private static Field findArrowBaseDamageField() {
        try {
            final Field field = AbstractArrow.class.getDeclaredField("baseDamage");
            field.setAccessible(true);
            return field;
        } catch (final ReflectiveOperationException exception) {
            return null;
        }
    }

    public static double readArrowBaseDamage(final AbstractArrow arrow) {
        if (ProjectileRules.ARROW_BASE_DAMAGE_FIELD != null) {
            try {
                return ProjectileRules.ARROW_BASE_DAMAGE_FIELD.getDouble(arrow);
            } catch (final IllegalAccessException ignored) {
            }
        }

        return 2.0D;
    }
}
