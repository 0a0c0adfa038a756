/*
 * Implements ItemCombinerMenuAccess on ItemCombinerMenu by returning its shadowed player and
 * result container fields. Subclasses such as the anvil menu inherit these accessors, and
 * AnvilMenuMixin relies on them.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.access.ItemCombinerMenuAccess;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ResultContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ItemCombinerMenu.class)
public abstract class ItemCombinerMenuMixin implements ItemCombinerMenuAccess {
    @Shadow
    protected Player player;

    @Shadow
    protected ResultContainer resultSlots;

    @Override
    public Player wsee$getPlayer() {
        return this.player;
    }

    @Override
    public ResultContainer wsee$getResultSlots() {
        return this.resultSlots;
    }
}
