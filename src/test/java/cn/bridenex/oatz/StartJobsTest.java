/*
 * Checks what start-up puts in place and the game-wide hooks it installs. That covers registry
 * entries, the eight network payloads and their version, the command root, the applied mixins, the
 * creative tab's book list, the permission gate on the cooldown reset command, anvil and
 * enchanting-table filtering, and tooltip row splitting. Registry and audit-trail checks are read
 * from global state after a Play world has started. Enchantment paths are collected from the
 * registry under the wsee namespace and serve both as a count and as the source of the expected
 * book list.
 */
package cn.bridenex.oatz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.mixin.FMLAuditTrail;
import net.neoforged.fml.loading.mixin.MixinAgent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;

class StartJobsTest {
    private static Identifier wsee(String path) {
        return Identifier.fromNamespaceAndPath("wsee", path);
    }

    /**
     * A TreeSet keeps the paths sorted, so comparisons and failure messages are stable.
     */
    private static Set<String> wseeEnchantments() {
        return BuiltInRegistries.ENCHANTMENT.keySet().stream()
                .filter(id -> id.getNamespace().equals("wsee"))
                .map(Identifier::getPath)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void startRegistersEffectsParticleTabAttachmentsPayloadsCommandMixinsAndEnchantments() {
        Play play = new Play();
        assertTrue(BuiltInRegistries.MOB_EFFECT.containsKey(wsee("bleeding")));
        assertTrue(BuiltInRegistries.MOB_EFFECT.containsKey(wsee("battle_momentum")));
        assertTrue(BuiltInRegistries.PARTICLE_TYPE.containsKey(wsee("sword_wave")));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(wsee("oa_enchantments")));
        assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(wsee("flying_hook_phase")));
        assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(wsee("flying_hook_offhand")));
        List<NetworkRegistry.Registration<?>> payloads = NetworkRegistry.registrations().stream()
                .filter(registration -> registration.type().id().getNamespace().equals("wsee")).toList();
        assertEquals(8, payloads.size());
        // All eight payloads must declare version "6".
        assertTrue(payloads.stream().allMatch(registration -> registration.version().equals("6")));
        assertNotNull(play.level.getServer().getCommands().getDispatcher().getRoot().getChild("wsee"));
        // The namespace holds 31 enchantments; the creative tab test builds its expected list from
        // this same set.
        assertEquals(31, wseeEnchantments().size());

        // Referencing these classes makes the JVM load them, so their mixins are applied and show
        // up in the audit trail.
        List.of(AnvilMenu.class, EnchantmentMenu.class, FishingHook.class, AbstractArrow.class).forEach(Class::getName);
        Set<String> applied = new TreeSet<>();
        // The regex cuts each recorded entry down to the first word ending in "Mixin", dropping
        // package names and anything after.
        FMLAuditTrail.applied().values().forEach(mixins ->
                mixins.forEach(name -> applied.add(name.replaceAll(".*?(\\w+Mixin).*", "$1"))));
        // Set equality: exactly these 18 mixins must be applied, with none missing and none extra.
        assertEquals(Set.of("AbstractArrowHooksMixin", "AnvilMenuMixin", "ClimbingMovementMixin",
                "EnchantmentMenuMixin", "EntityGlowMixin", "EntityHooksMixin", "EntityPersistentDataMixin",
                "FishingHookPhysicsMixin", "FishingRodUseMixin", "FlyingHookStateMixin", "ItemCombinerMenuMixin",
                "ItemStackHooksMixin", "LivingEntityHooksMixin", "MaceItemHooksMixin", "ProjectileHooksMixin",
                "ServerPlayerHooksMixin", "FlyingHookInputMixin", "FlyingHookUseKeyMixin"), applied);
        assertTrue(MixinAgent.failures().isEmpty(), MixinAgent.failures().toString());
    }

    @Test
    void creativeTabListsEveryEnchantmentBookUpToItsTabLevel() {
        Play play = new Play();
        // The "tab" line fills the tab's display items before they are read.
        play.run("tab");
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(wsee("oa_enchantments"));
        Map<String, List<Integer>> levels = new TreeMap<>();
        for (ItemStack book : tab.getDisplayItems()) {
            assertTrue(book.is(Items.ENCHANTED_BOOK));
            // Each book's levels are grouped by enchantment path, so the map shows which levels of
            // each enchantment the tab offers.
            EnchantmentHelper.getEnchantmentsForCrafting(book).entrySet().forEach(entry -> levels
                    .computeIfAbsent(entry.getKey().unwrapKey().orElseThrow().identifier().getPath(),
                            path -> new ArrayList<>()).add(entry.getValue()));
        }
        Map<String, List<Integer>> expected = new TreeMap<>();
        for (String path : wseeEnchantments()) {
            // The highest level expected in the tab for each enchantment; any not listed goes up
            // to 3.
            int max = switch (path) {
                case "sword_aura", "shield", "forced_march" -> 5;
                case "armor_piercing" -> 4;
                case "shield_bash", "deflect", "clarity", "refining", "air_force", "flying_hook", "double_jump" -> 1;
                default -> 3;
            };
            expected.put(path, IntStream.rangeClosed(1, max).boxed().toList());
        }
        assertEquals(expected, levels);
        // 3 × 5 + 1 × 4 + 7 × 1 + 20 × 3 = 86 books for the 31 enchantments.
        assertEquals(86, tab.getDisplayItems().size());
    }

    @Test
    void resetCooldownCommandIsForGamemastersAndClearsTheShieldBashCooldown() {
        Play play = new Play();
        LivingEntity zombie = play.summon("zombie", 0.5, 0, 1.8);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        play.run("give shield wsee:shield_bash=1", "click 4", "click 4");
        // One bash takes 1.5% of the zombie's 20 max health: 20 − 0.3 = 19.7.
        assertEquals(19.7f, zombie.getHealth(), 1.0e-4f);

        play.run("tick 20");
        zombie.snapTo(0.5, 0.0, 1.8, 0.0F, 0.0F);
        zombie.setDeltaMovement(Vec3.ZERO);
        // Moderator op level is too low for the reset, so the bash is still cooling down and
        // health stays at 19.7.
        play.console.game().server.getPlayerList().op(play.player.getUUID(), PermissionLevel.MODERATORS);
        play.run("/wsee reset_cooldown shield_bash", "click 4", "click 4");
        assertEquals(19.7f, zombie.getHealth(), 1.0e-4f);

        // At gamemaster level the reset works and the next bash takes another 0.3.
        play.console.game().server.getPlayerList().op(play.player.getUUID(), PermissionLevel.GAMEMASTERS);
        play.run("/wsee reset_cooldown shield_bash", "click 4", "click 4");
        assertEquals(19.4f, zombie.getHealth(), 1.0e-4f);
        // Future times are stored under both cooldown keys so the reset has something to clear; it
        // sets each to 0.
        play.player.getPersistentData().putLong("oatz_shield_next_refresh", 9999L);
        play.player.getPersistentData().putLong("oatz_holy_light_next_trigger", 9999L);
        play.run("/wsee reset_cooldown shield", "/wsee reset_cooldown holy_light");
        assertEquals(0L, play.player.getPersistentData().getLongOr("oatz_shield_next_refresh", -1L));
        assertEquals(0L, play.player.getPersistentData().getLongOr("oatz_holy_light_next_trigger", -1L));

        MinecraftServer server = play.level.getServer();
        server.takeMessages();
        // Run from the server's own command source rather than a player, the reset answers with
        // exactly one player-only message.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "/wsee reset_cooldown holy_light");
        List<Component> messages = server.takeMessages();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getString().contains(
                Component.translatable("commands.wsee.reset_cooldown.player_only").getString()));
    }

    @Test
    void anvilAndEnchantingTableRejectWseeEnchantmentsOnItemsTheyDoNotFit() {
        Play play = new Play();
        // deflect does not fit a sword, so the anvil output is empty; frostbite fits, and two
        // books combine freely.
        assertTrue(play.run("anvil diamond_sword enchanted_book[wsee:deflect=1]").contains("-> empty"));
        assertTrue(play.run("anvil diamond_sword enchanted_book[wsee:frostbite=1]")
                .contains("-> 1 minecraft:diamond_sword [wsee:frostbite=1]"));
        assertTrue(play.run("anvil enchanted_book enchanted_book[wsee:deflect=1]")
                .contains("-> 1 minecraft:enchanted_book [wsee:deflect=1]"));
        // The enchanting table drops deflect and keeps sharpness; the trailing newline checks that
        // the list ends after sharpness.
        assertTrue(play.run("enchant diamond_sword wsee:deflect=1,sharpness=1")
                .contains("enchanting table: 1 minecraft:diamond_sword [minecraft:sharpness=1]\n"));
        assertTrue(play.run("enchant diamond_sword wsee:frostbite=1")
                .contains("enchanting table: 1 minecraft:diamond_sword [wsee:frostbite=1]"));
    }

    @Test
    void tooltipLinesWithSeparatorsBecomeDarkGreyRows() {
        Play play = new Play();
        // The middle line mixes a full-width "；" with an ASCII ";", and both split the line.
        List<Component> lines = new ArrayList<>(List.of(Component.literal("Sword"),
                Component.literal("one；two; three"), Component.literal("plain")));
        List<Component> tooltip = NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(Items.DIAMOND_SWORD),
                play.console.game().minecraft.player, lines)).getToolTip();
        // Pieces are trimmed and replace the original line in place, between the untouched first
        // and last lines.
        assertEquals(List.of("Sword", "one", "two", "three", "plain"),
                tooltip.stream().map(Component::getString).toList());
        for (int row = 1; row <= 3; row++) {
            assertEquals(List.of(ChatFormatting.DARK_GRAY), tooltip.get(row).getStyle());
        }
        // The tooltip command prints the sword aura description as an indented line.
        assertTrue(play.run("tooltip enchanted_book[wsee:sword_aura=1]")
                .contains("\n  the wave is 5 blocks long plus 1 per level and hits up to one target per level"));
    }
}
