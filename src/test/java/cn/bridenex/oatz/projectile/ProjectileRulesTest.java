/*
 * Checks that ProjectileRules.readArrowBaseDamage returns the base damage set on an Arrow in the
 * booted level, here 5.5, rather than a fallback value.
 */
package cn.bridenex.oatz.projectile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.GameLauncher;

import org.junit.jupiter.api.Test;

class ProjectileRulesTest {
    @Test
    void readsTheBaseDamageTheArrowWasGivenNotTheFallback() {
        Arrow arrow = new Arrow(GameLauncher.boot().level, 0, 1, 0, new ItemStack(Items.ARROW), ItemStack.EMPTY);
        arrow.setBaseDamage(5.5);
        assertEquals(5.5, ProjectileRules.readArrowBaseDamage(arrow), 1.0E-9);
    }
}
