// Stand-in for Minecraft's Minecraft: the client (player, level, options, gui, particles), ticked and fed input.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public LocalPlayer player;
    public ClientLevel level;
    private ClientPacketListener connection;
    private int rightClickDelay;
    private final Map<Integer, LivingEntityRenderState> lastFrame = new LinkedHashMap<>();

    private Minecraft() {
    }

    /** Starts the one client, as the game's main does, and registers the mods' particle providers on their bus. */
    public static Minecraft start(IEventBus modBus) {
        instance = new Minecraft();
        instance.particleEngine.registerProviders(modBus);
        return instance;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Joins the integrated server as its player: a client level showing the player's level, and a LocalPlayer. */
    public void joinServer(ServerPlayer serverPlayer) {
        connection = new ClientPacketListener(this, serverPlayer.connection);
        level = new ClientLevel(serverPlayer.level());
        player = new LocalPlayer(this, level, serverPlayer.getId(), serverPlayer.getUUID(),
                serverPlayer.getScoreboardName());
        level.addLocalPlayer(player);
        particleEngine.setLevel(level);
        serverPlayer.connection.connect(connection);
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        player = null;
        level = null;
        particleEngine.setLevel(null);
        KeyMapping.releaseAll();
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** One client frame: the tick, then a frame drawn (render events posted for the living entities in view). */
    public void runTick() {
        tick();
        render();
    }

    public void tick() {
        if (rightClickDelay > 0) {
            rightClickDelay--;
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        gui.tick();
        if (player != null && level != null) {
            if (gui.screen() == null && gui.overlay() == null) {
                handleKeybinds();
            }
            level.tickEntities();
            particleEngine.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void handleKeybinds() {
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) {
                connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM));
            }
            while (options.keyAttack.consumeClick()) {
            }
            while (options.keyUse.consumeClick()) {
            }
        } else {
            while (options.keyAttack.consumeClick()) {
                startAttack();
            }
            while (options.keyUse.consumeClick()) {
                startUseItem();
            }
        }
        if (options.keyUse.isDown() && rightClickDelay == 0 && !player.isUsingItem()) {
            startUseItem();
        }
    }

    /** Uses the item of the main hand, then of the off hand, until one use does something. */
    private void startUseItem() {
        rightClickDelay = 4;
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).isEmpty()) {
                continue;
            }
            ServerboundUseItemPacket packet = new ServerboundUseItemPacket(hand);
            connection.send(packet);
            if (packet.result().consumesAction()) {
                return;
            }
        }
    }

    /** Attacks the entity under the crosshair, or tells the game the attack hit nothing. */
    private void startAttack() {
        Entity target = pickEntity();
        if (target != null) {
            connection.send(ServerboundInteractPacket.createAttackPacket(target.getId()));
        } else {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(player));
        }
    }

    /** The nearest entity whose box the player's look ray enters within 3 blocks. */
    private Entity pickEntity() {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(3.0));
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : level.getEntities(player, new AABB(eye, end).inflate(1.0), Entity::isPickable)) {
            Vec3 hit = entity.getBoundingBox().clip(eye, end).orElse(null);
            if (hit != null && eye.distanceToSqr(hit) < bestDistance) {
                best = entity;
                bestDistance = eye.distanceToSqr(hit);
            }
        }
        return best;
    }

    /** Draws a frame: RenderLivingEvent.Pre for each living entity other than the player; records the states drawn. */
    public void render() {
        lastFrame.clear();
        if (level == null) {
            return;
        }
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || entity == player || entity.getId() == player.getId()) {
                continue;
            }
            LivingEntityRenderState state = new LivingEntityRenderState();
            state.entityType = living.getType();
            state.x = living.getX();
            state.y = living.getY();
            state.z = living.getZ();
            state.outlineColor = living.isCurrentlyGlowing() ? 0xFFFFFF : LivingEntityRenderState.NO_OUTLINE;
            if (!NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre(living, state)).isCanceled()) {
                lastFrame.put(living.getId(), state);
            }
        }
    }

    /** The render states of the last frame, by entity id. */
    public Map<Integer, LivingEntityRenderState> lastFrame() {
        return lastFrame;
    }

    /** Keyboard input as GLFW reports it: key mappings see it when no screen is open; then InputEvent.Key is posted. */
    public void keyPress(int key, int action) {
        InputConstants.Key input = InputConstants.Type.KEYSYM.getOrCreate(key);
        if (gui.screen() == null) {
            if (action == GLFW.GLFW_RELEASE) {
                KeyMapping.set(input, false);
            } else {
                KeyMapping.set(input, true);
                KeyMapping.click(input);
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, action));
    }

    /** Mouse button input: InputEvent.MouseButton.Pre (cancellable), then the key mappings. */
    public void mouseButton(int button, int action) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) {
            return;
        }
        InputConstants.Key input = InputConstants.Type.MOUSE.getOrCreate(button);
        if (gui.screen() == null) {
            KeyMapping.set(input, action == GLFW.GLFW_PRESS);
            if (action == GLFW.GLFW_PRESS) {
                KeyMapping.click(input);
            }
        }
    }
}
