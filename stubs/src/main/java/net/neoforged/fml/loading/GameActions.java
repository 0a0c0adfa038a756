// Stand-in for the player's hands on the game: the client input and plain host actions the console's verbs use.
package net.neoforged.fml.loading;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerStatePacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.lwjgl.glfw.GLFW;

final class GameActions {
    private GameActions() {
    }

    /** The player attacks the entity, as the client's left click on it does: the attack packet, then the swing. */
    static void attack(GameLauncher game, Entity target) {
        game.minecraft.getConnection().send(ServerboundInteractPacket.createAttackPacket(target.getId()));
    }

    /** Turns the player on both sides (the client sends its rotation with each move). */
    static void turn(GameLauncher game, float yRot, float xRot) {
        game.player.setYRot(yRot);
        game.player.setXRot(xRot);
        if (game.minecraft.player != null) {
            game.minecraft.player.setYRot(yRot);
            game.minecraft.player.setXRot(xRot);
        }
    }

    static void pressUse(GameLauncher game) {
        game.minecraft.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS);
    }

    static void releaseUse(GameLauncher game) {
        game.minecraft.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE);
    }

    /**
     * A key by the name of its key mapping ("jump", "sneak", "sprint", "forward", "attack", "use") or by GLFW's
     * name ("space", "w", "left_shift", ...) or number; mouse-bound mappings go through the mouse.
     */
    static void key(GameLauncher game, String name, boolean down) {
        Minecraft minecraft = game.minecraft;
        InputConstants.Key key = mappingKey(minecraft, name);
        if (key == null) {
            key = InputConstants.Type.KEYSYM.getOrCreate(glfwKey(name));
        }
        int action = down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE;
        if (key.getType() == InputConstants.Type.MOUSE) {
            minecraft.mouseButton(key.getValue(), action);
        } else {
            minecraft.keyPress(key.getValue(), action);
        }
    }

    private static InputConstants.Key mappingKey(Minecraft minecraft, String name) {
        String wanted = name.toLowerCase(Locale.ROOT);
        for (KeyMapping mapping : minecraft.options.keyMappings()) {
            String mappingName = mapping.getName().toLowerCase(Locale.ROOT);
            if (mappingName.equals(wanted) || mappingName.equals("key." + wanted)) {
                return mapping.getKey();
            }
        }
        return null;
    }

    private static int glfwKey(String name) {
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException ignored) {
            // a name
        }
        try {
            Field field = GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(Locale.ROOT));
            return field.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new GameConsole.ConsoleException("unknown key '" + name + "'");
        }
    }

    /** A mouse button: left, right, middle, or its number as GLFW counts from 1 (4 and 5 are the side buttons). */
    static int mouseButton(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "left" -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
            case "right" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            case "middle" -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
            default -> {
                try {
                    int number = Integer.parseInt(name);
                    if (number < 1 || number > 8) {
                        throw new NumberFormatException();
                    }
                    yield number - 1;
                } catch (NumberFormatException e) {
                    throw new GameConsole.ConsoleException("unknown mouse button '" + name
                            + "' (left, right, middle or 1-8)");
                }
            }
        };
    }

    static void click(GameLauncher game, int button, boolean down) {
        game.minecraft.mouseButton(button, down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE);
    }

    /**
     * Lifts the player (on the client, which moves it, and on the server) by the given height with no motion, then
     * ticks while it falls, stopping at the tick before it would land. Returns the ticks fallen.
     */
    static int fall(GameLauncher game, double blocks, IntConsumer ticker) {
        if (blocks <= 0.0) {
            throw new GameConsole.ConsoleException("blocks must be above 0");
        }
        ServerPlayer player = game.player;
        double ground = player.getY();
        player.connection.teleport(player.getX(), ground + blocks, player.getZ(), player.getYRot(), player.getXRot());
        Entity client = game.minecraft.player;
        for (Entity entity : client == null ? List.of((Entity) player) : List.of(player, client)) {
            entity.setDeltaMovement(Vec3.ZERO);
            entity.setOnGround(false);
            entity.resetFallDistance();
        }
        Entity mover = client != null ? client : player;
        int ticks = 0;
        while (ticks < 400) {
            double nextDrop = (mover.getDeltaMovement().y - mover.getGravity()) * 0.98;
            if (mover.onGround() || mover.getY() + nextDrop <= ground) {
                break;
            }
            ticker.accept(1);
            ticks++;
        }
        return ticks;
    }

    /** The player mines the block with its main-hand item: removed, and dropped for that tool (BlockDropsEvent). */
    static boolean breakBlock(GameLauncher game, BlockPos pos) {
        return game.level.destroyBlock(pos, true, game.player, game.player.getMainHandItem());
    }

    /**
     * A fishing trip: a strip of water is dug in front of the player (where there is none yet), the rod is cast
     * (a right click), the game ticks until a fish bites (at most 1200 ticks) or the hook lies still for 20
     * ticks, and the rod is reeled in (a second right click).
     */
    static void fish(GameLauncher game, IntConsumer ticker, List<String> out) {
        ServerPlayer player = game.player;
        if (!player.getMainHandItem().is(Items.FISHING_ROD) && !player.getOffhandItem().is(Items.FISHING_ROD)) {
            throw new GameConsole.ConsoleException("the player holds no fishing rod");
        }
        if (player.fishing == null) {
            Vec3 look = player.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0.0, look.z);
            flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
            // A strip of water 3 wide, from 2 to 14 blocks ahead, one deep in the flat level's ground.
            Vec3 side = new Vec3(-flat.z, 0.0, flat.x);
            Vec3 feet = player.position().add(0.0, -0.5, 0.0);
            int filled = 0;
            for (int ahead = 2; ahead <= 14; ahead++) {
                for (int across = -1; across <= 1; across++) {
                    BlockPos pos = BlockPos.containing(feet.add(flat.scale(ahead)).add(side.scale(across)));
                    if (game.level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3)) {
                        filled++;
                    }
                }
            }
            if (filled > 0) {
                out.add("filled " + filled + " water blocks from 2 to 14 blocks ahead of the player");
            }
            pressUse(game);
            ticker.accept(1);
            releaseUse(game);
        }
        FishingHook hook = player.fishing;
        if (hook == null) {
            out.add("the rod cast no hook");
            return;
        }
        int waited = 0;
        int still = 0;
        while (waited < 1200 && player.fishing == hook && !hook.isRemoved() && !hook.isBiting()
                && still < 20 && hook.getHookedIn() == null) {
            Vec3 was = hook.position();
            ticker.accept(1);
            waited++;
            // A hook that lies still (on land, or anchored) gets no bite.
            still = hook.position().distanceToSqr(was) < 1.0E-6 ? still + 1 : 0;
        }
        out.add("waited " + waited + " ticks: " + (hook.isBiting() ? "a fish bites"
                : hook.getHookedIn() != null ? "hooked " + GameConsole.name(hook.getHookedIn())
                : hook.isRemoved() ? "the hook is gone" : "no bite"));
        if (player.fishing == hook && !hook.isRemoved()) {
            pressUse(game);
            ticker.accept(1);
            releaseUse(game);
        }
    }

    /** An anvil: left and right put in, the result (and its level cost) read back. */
    static ItemStack anvil(GameLauncher game, ItemStack left, ItemStack right, List<String> out) {
        AnvilMenu menu = new AnvilMenu(game.player);
        menu.setInput(0, left);
        menu.setInput(1, right);
        if (!menu.getResult().isEmpty()) {
            out.add("anvil cost: " + menu.getCost() + " levels");
        }
        return menu.getResult();
    }

    /**
     * An enchanting table (15 bookshelves) whose first offer is the given enchantments; the player pays with
     * lapis and levels (given for it) and clicks the offer. Returns the enchanted item.
     */
    static ItemStack enchant(GameLauncher game, ItemStack stack, Map<Holder<Enchantment>, Integer> enchantments,
                             List<String> out) {
        List<EnchantmentInstance> offer = new ArrayList<>();
        enchantments.forEach((enchantment, level) -> offer.add(new EnchantmentInstance(enchantment, level)));
        EnchantmentMenu menu = new EnchantmentMenu(game.player, 15) {
            @Override
            public List<EnchantmentInstance> getEnchantmentList(ItemStack item, int id, int level) {
                return new ArrayList<>(offer);
            }
        };
        menu.setItem(0, stack);
        menu.setItem(1, new ItemStack(Items.LAPIS_LAZULI, 3));
        if (menu.costs[0] <= 0) {
            throw new GameConsole.ConsoleException("the table offers nothing for " + GameConsole.describe(stack));
        }
        ServerPlayer player = game.player;
        if (!player.hasInfiniteMaterials() && player.experienceLevel < menu.costs[0]) {
            player.giveExperienceLevels(menu.costs[0] - player.experienceLevel);
        }
        int cost = menu.costs[0];
        if (!menu.clickMenuButton(player, 0)) {
            out.add("the table did not enchant");
        } else {
            out.add("enchanted with the first offer, for " + cost + " levels and 1 lapis");
        }
        return menu.getItem(0);
    }

    /** The tooltip the client shows: the stack's lines, then ItemTooltipEvent, as NeoForge posts it for them. */
    static List<Component> tooltip(GameLauncher game, ItemStack stack) {
        List<Component> lines = new ArrayList<>(stack.getTooltipLines());
        return NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, game.minecraft.player, lines)).getToolTip();
    }

    /** The loaded mods' creative tabs, each built as the creative inventory builds it, with their items. */
    static void tabs(GameLauncher game, List<String> out) {
        BuiltInRegistries.CREATIVE_MODE_TAB.listElements().forEach(holder -> {
            String namespace = holder.key().identifier().getNamespace();
            if (game.mods.stream().noneMatch(mod -> mod.modId().equals(namespace))) {
                return;
            }
            CreativeModeTab tab = holder.value();
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, RegistryAccess.builtin()));
            List<ItemStack> items = tab.getDisplayItems();
            out.add("tab " + holder.key().identifier() + " \"" + tab.getDisplayName().getString() + "\": "
                    + items.size() + " items");
            for (ItemStack item : items) {
                out.add("  " + GameConsole.describe(item));
            }
        });
    }

    /** Tells the client the player's state now (inventory, hands), as the server's slot updates do. */
    static void syncClient(GameLauncher game) {
        game.player.connection.send(new ClientboundPlayerStatePacket(game.player, null));
    }
}
