// Stand-in for the game's player-sync packets (container content, entity data, attributes, position on teleport): the server player's state for the client.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Carries inventory, held slot, game mode, health, attributes and teleport together as one packet;
 * the game sends these as separate packets.
 */
public class ClientboundPlayerStatePacket implements Packet<ClientGamePacketListener> {
    private record AttributeSnapshot(Holder<Attribute> attribute, double base, List<AttributeModifier> modifiers) {
    }

    private final List<ItemStack> items = new ArrayList<>();
    private final int selected;
    private final GameType gameType;
    private final float health;
    private final InteractionHand usedHand;
    private final int useRemaining;
    private final int fishingHookId;
    private final Vec3 teleport;
    private final Vec3 teleportMotion;
    private final float yRot;
    private final float xRot;
    private final List<AttributeSnapshot> attributes = new ArrayList<>();

    /** The player's state now; teleport is the position the server moved the player to, or null. */
    public ClientboundPlayerStatePacket(ServerPlayer player, Vec3 teleport) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            items.add(inventory.getItem(slot).copy());
        }
        selected = inventory.getSelectedSlot();
        gameType = player.gameMode();
        health = player.getHealth();
        usedHand = player.isUsingItem() ? player.getUsedItemHand() : null;
        useRemaining = player.getUseItemRemainingTicks();
        fishingHookId = player.fishing == null ? -1 : player.fishing.getId();
        this.teleport = teleport;
        this.teleportMotion = player.getDeltaMovement();
        this.yRot = player.getYRot();
        this.xRot = player.getXRot();
        for (AttributeInstance instance : player.getAttributes().getInstances()) {
            attributes.add(new AttributeSnapshot(instance.getAttribute(), instance.getBaseValue(),
                    List.copyOf(instance.getModifiers())));
        }
    }

    public void applyTo(LocalPlayer player, ClientLevel level) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!ItemStack.matches(inventory.getItem(slot), items.get(slot))) {
                inventory.setItem(slot, items.get(slot).copy());
            }
        }
        inventory.setSelectedSlot(selected);
        player.setGameMode(gameType);
        player.setHealth(health);
        for (AttributeSnapshot snapshot : attributes) {
            AttributeInstance instance = player.getAttribute(snapshot.attribute());
            if (instance != null) {
                instance.setBaseValue(snapshot.base());
                instance.removeModifiers();
                snapshot.modifiers().forEach(instance::addTransientModifier);
            }
        }
        player.syncUseItem(usedHand, useRemaining);
        // In the game the client links a hook to its owner when the hook entity itself is added,
        // not through the player's state.
        Entity hook = fishingHookId < 0 ? null : level.getEntity(fishingHookId);
        player.fishing = hook instanceof FishingHook fishingHook ? fishingHook : null;
        if (teleport != null) {
            player.snapTo(teleport.x, teleport.y, teleport.z, yRot, xRot);
            player.setDeltaMovement(teleportMotion);
            player.setOldPosAndRot();
        }
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerState(this);
    }
}
