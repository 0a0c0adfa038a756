/*
 * Drives a Play session through text commands to check tool and fishing-rod enchantments end to
 * end: Refining's smelted drops, Air Force's single catch, and the Flying Hook's flight,
 * anchoring, pull and release. Each check starts a fresh Play and runs commands such as give with
 * enchantment levels, use or tick. It then reads the level's item entities, the player's hook and
 * the rod's damage. Hook phases are read as raw bytes through FlyingHookAccess; the tests expect 1
 * while flying and 3 once anchored and reeling.
 */
package cn.bridenex.oatz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.bridenex.oatz.access.FlyingHookAccess;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ToolJobsTest {
    /**
     * Collects the stack of every ItemEntity in the level; an empty list means nothing was
     * dropped.
     */
    private static List<ItemStack> drops(Play play) {
        return play.level.getAllEntities().stream()
                .filter(entity -> entity instanceof ItemEntity)
                .map(entity -> ((ItemEntity) entity).getItem())
                .toList();
    }

    private static ItemStack breakOre(String tool) {
        Play play = new Play();
        // The ore sits at 0 0 3, and the tool string is the item followed by an optional
        // comma-separated list of namespaced enchantments with levels.
        play.run("setblock 0 0 3 copper_ore", "give " + tool, "break 0 0 3");
        List<ItemStack> drops = drops(play);
        // Exactly one item entity is required, so the ore must drop as a single stack; the list
        // goes into the failure message.
        assertEquals(1, drops.size(), drops.toString());
        return drops.get(0);
    }

    /**
     * Reads the phase byte by casting the hook to FlyingHookAccess, so the hook must implement
     * that interface at runtime or the cast throws ClassCastException.
     */
    private static byte phase(FishingHook hook) {
        return ((FlyingHookAccess) hook).wsee$getPhase();
    }

    @Test
    void refiningDropsTheSmeltedOreWithItsCountButNotWithSilkTouch() {
        ItemStack refined = breakOre("diamond_pickaxe wsee:refining=1");
        assertTrue(refined.is(Items.COPPER_INGOT), refined.toString());
        // The count check shows that Refining keeps the ore's drop count when it turns the drop
        // into ingots.
        assertTrue(refined.getCount() >= 2 && refined.getCount() <= 5, "copper ore's 2-5 raw copper, kept");
        // Silk Touch overrides Refining and a plain pickaxe gives raw copper, so only the Refining
        // enchantment changes the drop.
        assertTrue(breakOre("diamond_pickaxe wsee:refining=1,minecraft:silk_touch=1").is(Items.COPPER_ORE));
        assertTrue(breakOre("diamond_pickaxe").is(Items.RAW_COPPER));
    }

    @Test
    void airForceCatchesOneRegisteredItemOutsideTheExcludedTagsAndNothingWithFlyingHook() {
        Play play = new Play();
        play.run("give fishing_rod wsee:air_force=1", "fish");
        List<ItemStack> drops = drops(play);
        assertEquals(1, drops.size(), drops.toString());
        ItemStack caught = drops.get(0);
        assertEquals(1, caught.getCount());
        assertFalse(caught.is(ItemTags.FISHES), caught.toString());
        // Besides avoiding vanilla fishes, the catch must lie outside each of these four wsee item
        // tags.
        for (String tag : List.of("air_force_fish", "air_force_unobtainable", "air_force_blacklist",
                "air_force_admin_blacklist")) {
            assertFalse(caught.is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("wsee", tag))), tag);
        }
        // A second session casts with both enchantments and expects no item entity at all, so
        // Flying Hook stops Air Force's loot.
        Play flying = new Play();
        flying.run("give fishing_rod wsee:air_force=1,wsee:flying_hook=1", "fish");
        assertTrue(drops(flying).isEmpty(), "no loot with Flying Hook: " + drops(flying));
    }

    @Test
    void flyingHookAnchorsOnAnEntityPullsThePlayerAndASecondUseLetsGoForFiveDurability() {
        Play play = new Play();
        // The zombie stands 8 blocks along z, and 7 ticks after the cast are expected to be enough
        // for the hook to reach it and anchor.
        LivingEntity zombie = play.summon("zombie", 0.5, 0, 8);
        play.run("give fishing_rod wsee:flying_hook=1", "use", "tick 7");
        FishingHook hook = play.player.fishing;
        assertNotNull(hook);
        assertEquals(3, phase(hook), "reeling");
        // Once anchored on the entity, the hook shares the zombie's z to within 1e-6.
        assertEquals(zombie.getZ(), hook.getZ(), 1.0E-6);
        play.run("tick 4");
        // After 4 more ticks, both the server player and the client-side player must be past z 2,
        // so the pull also reaches the client.
        Player client = play.console.game().minecraft.player;
        assertTrue(play.player.getZ() > 2.0, "server player pulled: " + play.player.getZ());
        assertTrue(client.getZ() > 2.0, "client player pulled: " + client.getZ());
        // A second use reels in: the hook is removed, the player's fishing field is cleared and
        // the rod takes 5 damage.
        play.run("use");
        assertNull(play.player.fishing);
        assertTrue(hook.isRemoved());
        assertEquals(5, play.player.getMainHandItem().getDamageValue());
    }

    @Test
    void flyingHookFliesWithoutGravityAndAnchorsOnABlockForTwoDurability() {
        Play play = new Play();
        // Builds a stone wall 3 wide and 4 high at z 10 for the hook to strike.
        for (int x = -1; x <= 1; x++) {
            for (int y = 0; y <= 3; y++) {
                play.run("setblock " + x + " " + y + " 10 stone");
            }
        }
        play.run("give fishing_rod wsee:flying_hook=1", "use");
        FishingHook hook = play.player.fishing;
        double castY = hook.getY();
        play.run("tick 3");
        assertEquals(1, phase(hook), "still flying");
        // For 3 ticks the hook stays within 0.05 of its cast height, which a hook under gravity
        // would not.
        assertEquals(castY, hook.getY(), 0.05, "no fall while flying");
        play.run("tick 8");
        assertEquals(3, phase(hook));
        // By tick 11 the hook is anchored (phase 3) at the wall, near z 10, and the release then
        // costs 2 durability instead of the 5 taken on an entity.
        assertEquals(10.0, hook.getZ(), 0.2);
        play.run("use");
        assertNull(play.player.fishing);
        assertEquals(2, play.player.getMainHandItem().getDamageValue());
    }
}
