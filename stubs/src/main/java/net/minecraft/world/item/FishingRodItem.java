// Stand-in for Minecraft's FishingRodItem: a rod that casts a hook and reels it in.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) {
        super(properties);
    }

    /** Casts a hook, or reels the cast one in (the rod wears by what retrieve returns). */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack rod = player.getItemInHand(hand);
        if (player.fishing != null) {
            if (!level.isClientSide()) {
                rod.hurtAndBreak(player.fishing.retrieve(rod), player, hand);
            }
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FISHING_BOBBER_RETRIEVE,
                    SoundSource.NEUTRAL, 1.0F, 0.4F / (player.getRandom().nextFloat() * 0.4F + 0.8F));
        } else if (level instanceof ServerLevel) {
            level.addFreshEntity(new FishingHook(player, level, 0, 0));
        }
        return InteractionResult.SUCCESS;
    }
}
