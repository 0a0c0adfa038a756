// Stand-in for Minecraft's ArrowItem: arrows: the ammunition bows and crossbows shoot.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.level.Level;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) {
        super(properties);
    }

    /** The arrow entity this ammunition becomes when shot by the shooter from the weapon (not yet added). */
    public AbstractArrow createArrow(Level level, ItemStack ammo, LivingEntity shooter, ItemStack weapon) {
        ItemStack one = ammo.copyWithCount(1);
        return ammo.is(Items.SPECTRAL_ARROW)
                ? new SpectralArrow(level, shooter, one, weapon)
                : new Arrow(level, shooter, one, weapon);
    }
}
