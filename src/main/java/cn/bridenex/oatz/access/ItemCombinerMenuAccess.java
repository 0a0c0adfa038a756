/*
 * Exposes the player and the result container of an item-combining menu to code outside that menu.
 */
package cn.bridenex.oatz.access;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;

public interface ItemCombinerMenuAccess {
    Player wsee$getPlayer();

    ResultContainer wsee$getResultSlots();
}
