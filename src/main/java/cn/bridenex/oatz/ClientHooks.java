/*
 * Client-only event handlers that turn local input into server payloads and apply server payloads
 * to the local player. onShieldUseClick keeps the time of the last side-button press to detect
 * double clicks. pollDoubleJump and onJumpKey share the jump-key edge flags, so one press sends at
 * most one double jump. Tracked targets are stored with their earlier glowing state: glowing is
 * forced every tick, an outline colour is set while they render, and the earlier state is restored
 * when tracking ends. Leaving the world clears the tracking map, and when the player is also gone,
 * the movement impulse and flying hook client state too.
 */
package cn.bridenex.oatz;

import cn.bridenex.oatz.movement.MovementImpulseState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "wsee", value = Dist.CLIENT)
public final class ClientHooks {
    /**
     * Half a second, compared against System.nanoTime differences.
     */
    private static final long DOUBLE_CLICK_WINDOW_NANOS = 500_000_000L;

    /**
     * Zero means no pending first click; any other button, or an open screen, resets it.
     */
    private static long lastShieldUseClick;
    /**
     * Jump key state seen last; written by both pollDoubleJump and onJumpKey so a held key fires
     * only on its press edge.
     */
    private static boolean jumpKeyWasDown;
    /**
     * Requires the player to have been airborne on the previous tick too, so the tick the player
     * leaves the ground does not count.
     */
    private static boolean doubleJumpWasOnGround;
    /**
     * Entity id mapped to the glowing flag it had before tracking began; putIfAbsent keeps that
     * first value across repeated glowing packets.
     */
    private static final Map<Integer, Boolean> TRACKING_INDICATORS = new HashMap<>();
    private static final MovementImpulseState MOVEMENT_IMPULSES = new MovementImpulseState();

    private ClientHooks() {
    }

    public static void handleMovementImpulse(MovementImpulsePayload payload) {
        MOVEMENT_IMPULSES.apply(Minecraft.getInstance().player, payload);
    }

    public static void handleFlyingHookPull(FlyingHookPullPayload payload) {
        MOVEMENT_IMPULSES.applyPull(Minecraft.getInstance().player, payload);
    }

    /**
     * If the target is not loaded yet, false is recorded so the tick handler can make it glow once
     * it appears, and ending tracking later restores false.
     */
    public static void handleTrackingTarget(TrackingTargetPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        Entity target = minecraft.level.getEntity(payload.entityId());
        if (payload.glowing()) {
            if (target != null) {
                TRACKING_INDICATORS.putIfAbsent(payload.entityId(), target.hasGlowingTag());
                target.setGlowingTag(true);
            } else {
                TRACKING_INDICATORS.putIfAbsent(payload.entityId(), false);
            }
        } else {
            // The earlier glow flag is restored only if tracking was recorded and the entity is
            // loaded; either way the entry is dropped.
            Boolean previous = TRACKING_INDICATORS.remove(payload.entityId());
            if (target != null && previous != null) {
                target.setGlowingTag(previous);
            }
        }
    }

    @SubscribeEvent
    public static void maintainTrackingIndicators(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            TRACKING_INDICATORS.clear();
            return;
        }
        for (Integer entityId : TRACKING_INDICATORS.keySet().toArray(Integer[]::new)) {
            Entity target = minecraft.level.getEntity(entityId);
            if (target != null) {
                target.setGlowingTag(true);
            }
        }
    }

    @SubscribeEvent
    public static void pollDoubleJump(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            WseeMod.clearFlyingHookClientState();
            MOVEMENT_IMPULSES.clear();
            jumpKeyWasDown = false;
            doubleJumpWasOnGround = false;
            return;
        }
        boolean onGround = minecraft.player.onGround();
        // While a screen or overlay is open, the key state is still recorded but nothing is sent,
        // so closing a screen with jump held does not count as a new press.
        if (minecraft.gui.screen() != null || minecraft.gui.overlay() != null) {
            jumpKeyWasDown = minecraft.options.keyJump.isDown();
            doubleJumpWasOnGround = onGround;
            return;
        }
        boolean down = minecraft.options.keyJump.isDown();
        // Fires only on a new press, airborne on this and the previous tick, and with the double
        // jump ability present.
        if (down
                && !jumpKeyWasDown
                && !onGround
                && !doubleJumpWasOnGround
                && WseeMod.hasDoubleJump(minecraft.player)) {
            sendDoubleJumpPayload(minecraft.player);
        }
        jumpKeyWasDown = down;
        doubleJumpWasOnGround = onGround;
    }

    @SubscribeEvent
    public static void renderTrackingIndicator(RenderLivingEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || TRACKING_INDICATORS.isEmpty()) {
            return;
        }
        LivingEntityRenderState renderState = event.getRenderState();
        for (Integer entityId : TRACKING_INDICATORS.keySet()) {
            Entity target = minecraft.level.getEntity(entityId);
            if (target != null
                    && target.getType() == renderState.entityType
                    && target.position()
                    .distanceToSqr(renderState.x, renderState.y, renderState.z) < 4.0) {
                renderState.outlineColor = 0x66CCFF;
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onShieldUseClick(InputEvent.MouseButton.Pre event) {
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() != null || minecraft.gui.overlay() != null) {
            lastShieldUseClick = 0L;
            return;
        }
        LocalPlayer player = minecraft.player;
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_4) {
            lastShieldUseClick = 0L;
            return;
        }
        if (player != null && WseeMod.hasShieldBash(player)) {
            long now = System.nanoTime();
            boolean doubleClick = now - lastShieldUseClick <= DOUBLE_CLICK_WINDOW_NANOS;
            lastShieldUseClick = now;
            if (!doubleClick) {
                return;
            }
            event.setCanceled(true);
            ClientPacketDistributor.sendToServer(new ShieldBashPayload());
            return;
        }
        lastShieldUseClick = 0L;
    }

    @SubscribeEvent
    public static void onAttackClick(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_RIGHT
                || event.getAction() != GLFW.GLFW_PRESS
                || minecraft.gui.screen() != null
                || minecraft.gui.overlay() != null) {
            return;
        }
        LocalPlayer player = minecraft.player;
        if (player != null
                && !player.isUsingItem()
                && WseeMod.hasSwordAura(player)) {
            ClientPacketDistributor.sendToServer(new SwordAuraPayload());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void splitWseeDescription(ItemTooltipEvent event) {
        List<Component> tooltip = event.getToolTip();
        for (int index = 0; index < tooltip.size(); index++) {
            Component component = tooltip.get(index);
            String text = component.getString();
            String[] rows = text.split("；|; ");
            if (rows.length <= 1) {
                continue;
            }
            tooltip.remove(index);
            for (int row = rows.length - 1; row >= 0; row--) {
                tooltip.add(index, Component.literal(rows[row].trim()).withStyle(ChatFormatting.DARK_GRAY));
            }
            index += rows.length - 1;
        }
    }

    @SubscribeEvent
    public static void onJumpKey(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event.getKey() != minecraft.options.keyJump.getKey().getValue()) {
            return;
        }
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            jumpKeyWasDown = false;
            return;
        }
        if (event.getAction() != GLFW.GLFW_PRESS || jumpKeyWasDown) {
            return;
        }
        jumpKeyWasDown = true;
        if (minecraft.gui.screen() != null || minecraft.gui.overlay() != null) {
            return;
        }
        if (minecraft.player != null
                && WseeMod.hasDoubleJump(minecraft.player)) {
            if (!minecraft.player.onGround()) {
                sendDoubleJumpPayload(minecraft.player);
            }
        }
    }

    /**
     * The payload carries no data.
     */
    private static void sendDoubleJumpPayload(LocalPlayer player) {
        ClientPacketDistributor.sendToServer(new DoubleJumpPayload());
    }
}
