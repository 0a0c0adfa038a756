// Stand-in for Minecraft's ServerPlayerGameMode: the server side of a player's right click with an item.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** NeoForge's RightClickItem first (cancelling stops the use), then the item's use. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (player.isSpectator() || stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, stack)).isCanceled()) {
            return InteractionResult.PASS;
        }
        InteractionResult result = stack.use(level, player, hand);
        if (player.getItemInHand(hand) == stack && stack.isEmpty()) {
            player.setItemInHand(hand, ItemStack.EMPTY);
        }
        return result;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
