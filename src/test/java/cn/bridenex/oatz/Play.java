package cn.bridenex.oatz;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.GameConsole;

/** A new world, started the way the launcher starts the mod, driven through the console's typed lines. */
final class Play {
    /**
     * Same "+ #<id> " pattern as the tests use to find a summoned entity.
     */
    private static final Pattern NEW_ENTITY = Pattern.compile("\\+ #(\\d+) ");

    /**
     * Each Play has its own console and fresh world. Level and player are read once at
     * construction.
     */
    final GameConsole console = new GameConsole();
    final ServerLevel level = console.game().level;
    final ServerPlayer player = console.game().player;

    /** Runs each line and returns all that they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(console.run(line)).append('\n');
        }
        return out.toString();
    }

    /** Summons an entity and returns it. */
    LivingEntity summon(String type, double x, double y, double z) {
        String out = run("summon " + type + " " + x + " " + y + " " + z);
        Matcher matcher = NEW_ENTITY.matcher(out);
        // Fails with the console output so the reason is visible.
        if (!matcher.find()) {
            throw new AssertionError("nothing summoned: " + out);
        }
        // Throws ClassCastException if the summoned type is not a LivingEntity.
        return (LivingEntity) entity(Integer.parseInt(matcher.group(1)));
    }

    Entity entity(int id) {
        // Null when no entity has this id in the level.
        return level.getEntity(id);
    }
}
