// Stand-in for the game's console: typed player actions and commands run on the started game; prints what changed.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class GameConsole {
    // Entities that joined a server level (and were not kept out) since the last action; one listener per process.
    private static final List<Entity> JOINED = new ArrayList<>();
    private static boolean listening;

    private final GameLauncher game;
    private final List<String> payloads = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();

    /** Starts the game (see GameLauncher.boot) and the console on it. */
    public GameConsole() {
        this(GameLauncher.boot());
    }

    public GameConsole(GameLauncher game) {
        this.game = game;
        NetworkRegistry.setListener((flow, payload) -> payloads.add(describePayload(flow, payload)));
        synchronized (JOINED) {
            if (!listening) {
                listening = true;
                NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, EntityJoinLevelEvent.class, event -> {
                    if (!event.getLevel().isClientSide()) {
                        synchronized (JOINED) {
                            JOINED.add(event.getEntity());
                        }
                    }
                });
            }
            JOINED.clear();
        }
        // What the start itself sent and made is part of the start, not of the first action.
        game.level.takeParticles();
        game.level.takeSounds();
        game.minecraft.particleEngine.drainMade();
        payloads.clear();
    }

    public GameLauncher game() {
        return game;
    }

    /** The start's log lines and a hint, as printed before the first prompt. */
    public String startText() {
        StringBuilder out = new StringBuilder();
        game.log.forEach(line -> out.append(line).append('\n'));
        out.append("Verbs: give, summon, attack, use, release, jump, key, click, fall, break, setblock, effect, fish, "
                + "anvil, enchant, tooltip, tab, tick, status, /command");
        return out.toString();
    }

    /** Reads lines from standard input until it ends (or "stop"), printing what each changed. */
    public static void main(String[] args) throws IOException {
        GameConsole console = new GameConsole();
        System.out.println(console.startText());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.strip();
            if (trimmed.equals("stop") || trimmed.equals("/stop")) {
                break;
            }
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            System.out.println("> " + trimmed);
            String out = console.run(trimmed);
            if (!out.isEmpty()) {
                System.out.println(out);
            }
        }
        console.game.stop();
        System.out.println("Server stopped");
    }

    /**
     * Runs one typed line (a player action, or a /command) and returns what changed, one fact a line. A line that
     * cannot be read gives a one-line error; the game goes on.
     */
    public String run(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) {
            return "";
        }
        takeJoined();
        Snapshot before = new Snapshot(this);
        List<String> out = new ArrayList<>();
        try {
            if (trimmed.startsWith("/")) {
                command(trimmed, out);
            } else {
                String[] words = trimmed.split("\\s+");
                dispatch(words[0].toLowerCase(Locale.ROOT), words, out);
            }
        } catch (ConsoleException e) {
            // Lines are read before they act: nothing to print but the error (the records are cleared).
            new Snapshot(this).describeChanges(before, this, new ArrayList<>());
            return "error: " + e.getMessage();
        } catch (RuntimeException e) {
            out.add("error: " + e);
        }
        new Snapshot(this).describeChanges(before, this, out);
        return String.join("\n", out);
    }

    private void dispatch(String verb, String[] words, List<String> out) {
        switch (verb) {
            case "give" -> give(words, out);
            case "summon" -> summon(words, out);
            case "attack" -> attack(words, out);
            case "use" -> use(words, out);
            case "release" -> release(words, out);
            case "jump" -> jump(words, out);
            case "key" -> key(words, out);
            case "click" -> click(words, out);
            case "fall" -> fall(words, out);
            case "break" -> breakBlock(words, out);
            case "setblock" -> setBlock(words, out);
            case "effect" -> effect(words, out);
            case "fish" -> fish(words, out);
            case "anvil" -> anvil(words, out);
            case "enchant" -> enchant(words, out);
            case "tooltip" -> tooltip(words, out);
            case "tab" -> tab(words, out);
            case "tick" -> tick(words, out);
            case "status" -> status(words, out);
            default -> throw new ConsoleException("unknown verb '" + verb + "'");
        }
    }

    // ---- verbs ----

    // give <item> [<enchantment>=<level> ...] [<slot>]
    private void give(String[] words, List<String> out) {
        need(words, 2, "give <item> [<enchantment>=<level> ...] [<slot>]");
        EquipmentSlot slot = EquipmentSlot.MAINHAND;
        List<String> enchantments = new ArrayList<>();
        for (int i = 2; i < words.length; i++) {
            if (words[i].contains("=")) {
                enchantments.addAll(List.of(words[i].split(",")));
            } else if (i == words.length - 1) {
                slot = slot(words[i]);
            } else {
                throw new ConsoleException("expected <enchantment>=<level>, got '" + words[i] + "'");
            }
        }
        ItemStack stack = itemStack(words[1], enchantments);
        player().setItemSlot(slot, stack);
        GameActions.syncClient(game);
        out.add("gave " + describe(stack) + " to " + slot.getName());
    }

    // summon <entity> <x> <y> <z>
    private void summon(String[] words, List<String> out) {
        need(words, 5, "summon <entity> <x> <y> <z>");
        EntityType<?> type = EntityType.byString(words[1])
                .orElseThrow(() -> new ConsoleException("unknown entity '" + words[1] + "'"));
        Entity entity = type.create(level());
        if (entity == null) {
            throw new ConsoleException("cannot summon " + type);
        }
        Vec3 at = position(words, 2);
        entity.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        if (!level().addFreshEntity(entity)) {
            out.add("summon of " + type + " was cancelled");
        }
    }

    // attack <id>: the player turns to the target and attacks it, as a left click on it does
    private void attack(String[] words, List<String> out) {
        need(words, 2, "attack <id>");
        Entity target = entity(words[1]);
        faceTowards(target.getBoundingBox().getCenter());
        if (!player().isWithinAttackRange(target)) {
            out.add(name(target) + " is out of the player's reach");
        }
        GameActions.attack(game, target);
    }

    // use [<ticks>]: right mouse button pressed; held for <ticks> ticks and then released when given
    private void use(String[] words, List<String> out) {
        int ticks = words.length > 1 ? integer(words[1], "ticks") : 0;
        GameActions.pressUse(game);
        tickGame(1);
        if (ticks > 0) {
            tickGame(Math.max(0, ticks - 1));
            GameActions.releaseUse(game);
            tickGame(1);
        } else if (!player().isUsingItem()) {
            GameActions.releaseUse(game);
        }
    }

    // release: the right mouse button let go; the item in use is released on the next tick
    private void release(String[] words, List<String> out) {
        GameActions.releaseUse(game);
        tickGame(1);
    }

    // jump: the jump key pressed for one tick, then let go
    private void jump(String[] words, List<String> out) {
        GameActions.key(game, "jump", true);
        tickGame(1);
        GameActions.key(game, "jump", false);
    }

    // key <name> press|release
    private void key(String[] words, List<String> out) {
        need(words, 3, "key <name> press|release");
        GameActions.key(game, words[1], action(words[2]));
    }

    // click <button> [press|release]: without an action, a press and a release
    private void click(String[] words, List<String> out) {
        need(words, 2, "click <button> [press|release]");
        int button = GameActions.mouseButton(words[1]);
        if (words.length > 2) {
            GameActions.click(game, button, action(words[2]));
        } else {
            GameActions.click(game, button, true);
            GameActions.click(game, button, false);
        }
    }

    // fall <blocks>: the player is lifted <blocks> above where it stands and falls until the tick before it lands
    private void fall(String[] words, List<String> out) {
        need(words, 2, "fall <blocks>");
        double blocks = number(words[1], "blocks");
        int ticks = GameActions.fall(game, blocks, this::tickGame);
        out.add("fell for " + ticks + " ticks; fall distance " + fmt(player().fallDistance) + ", "
                + (player().onGround() ? "on the ground" : "still in the air (the next tick lands)"));
    }

    // break <x> <y> <z>: the player mines the block with the item in its main hand
    private void breakBlock(String[] words, List<String> out) {
        need(words, 4, "break <x> <y> <z>");
        Vec3 at = position(words, 1);
        BlockPos pos = BlockPos.containing(at);
        BlockState state = level().getBlockState(pos);
        if (state.isAir()) {
            throw new ConsoleException("no block at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        }
        boolean broken = GameActions.breakBlock(game, pos);
        out.add((broken ? "broke " : "could not break ") + BuiltInRegistries.BLOCK.getKey(state.getBlock())
                + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    // setblock <x> <y> <z> <block>: the block there is replaced, as the game's /setblock does
    private void setBlock(String[] words, List<String> out) {
        need(words, 5, "setblock <x> <y> <z> <block>");
        BlockPos pos = BlockPos.containing(position(words, 1));
        Identifier id = id(words[4]);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new ConsoleException("unknown block '" + words[4] + "'");
        }
        Block was = level().getBlockState(pos).getBlock();
        level().setBlock(pos, BuiltInRegistries.BLOCK.getValue(id).defaultBlockState(), 3);
        out.add("block at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": "
                + BuiltInRegistries.BLOCK.getKey(was) + " -> " + id);
    }

    // effect <id> <effect> <ticks> [<amplifier>]: the effect is given to the entity, as the game's /effect give does
    private void effect(String[] words, List<String> out) {
        need(words, 4, "effect <id> <effect> <ticks> [<amplifier>]");
        if (!(entity(words[1]) instanceof LivingEntity living)) {
            throw new ConsoleException("#" + words[1] + " cannot have effects");
        }
        Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.get(id(words[2]))
                .orElseThrow(() -> new ConsoleException("unknown effect '" + words[2] + "'"));
        int amplifier = words.length > 4 ? integer(words[4], "amplifier") : 0;
        if (!living.addEffect(new MobEffectInstance(effect, integer(words[3], "ticks"), amplifier))) {
            out.add(name(living) + " did not take " + effect.getRegisteredName());
        }
    }

    private void fish(String[] words, List<String> out) {
        GameActions.fish(game, this::tickGame, out);
    }

    // anvil <left> <right>: items as <item>[<enchantment>=<level>,...]
    private void anvil(String[] words, List<String> out) {
        need(words, 3, "anvil <left> <right>");
        ItemStack left = itemSpec(words[1]);
        ItemStack right = itemSpec(words[2]);
        ItemStack result = GameActions.anvil(game, left, right, out);
        out.add("anvil: " + describe(left) + " + " + describe(right) + " -> " + describe(result));
    }

    // enchant <item> <enchantments>: the enchanting table applies <enchantment>=<level>,... to the item
    private void enchant(String[] words, List<String> out) {
        need(words, 3, "enchant <item> <enchantment>=<level>[,...]");
        ItemStack stack = itemSpec(words[1]);
        List<String> specs = List.of(words[2].split(","));
        ItemStack result = GameActions.enchant(game, stack, parseEnchantments(specs), out);
        out.add("enchanting table: " + describe(result));
    }

    // tooltip <item>: the tooltip lines the client shows for the item
    private void tooltip(String[] words, List<String> out) {
        need(words, 2, "tooltip <item>");
        ItemStack stack = itemSpec(words[1]);
        for (Component line : GameActions.tooltip(game, stack)) {
            out.add("  " + line.getString());
        }
    }

    // tab: the mod's creative tabs with their items
    private void tab(String[] words, List<String> out) {
        GameActions.tabs(game, out);
    }

    // tick <n>
    private void tick(String[] words, List<String> out) {
        int ticks = words.length > 1 ? integer(words[1], "n") : 1;
        long from = level().getGameTime();
        tickGame(ticks);
        out.add("time " + from + " -> " + level().getGameTime());
    }

    // status [<id>]
    private void status(String[] words, List<String> out) {
        Entity entity = words.length > 1 ? entity(words[1]) : player();
        out.add(name(entity) + " at " + pos(entity.position())
                + (entity.isRemoved() ? " (removed)" : "") + (entity.onGround() ? " on ground" : " in the air"));
        if (entity instanceof LivingEntity living) {
            out.add("  health " + fmt(living.getHealth()) + "/" + fmt(living.getMaxHealth())
                    + ", absorption " + fmt(living.getAbsorptionAmount())
                    + ", frozen ticks " + living.getTicksFrozen());
            List<String> effects = new ArrayList<>();
            for (MobEffectInstance effect : living.getActiveEffects()) {
                effects.add(describe(effect));
            }
            out.add("  effects: " + (effects.isEmpty() ? "none" : String.join(", ", effects)));
            List<String> modifiers = new ArrayList<>(modModifiers(living).values());
            out.add("  modifiers: " + (modifiers.isEmpty() ? "none" : String.join(", ", modifiers)));
            if (entity == player()) {
                out.add("  main hand: " + describe(living.getMainHandItem()));
                out.add("  off hand: " + describe(living.getOffhandItem()));
                for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                        EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                    if (!living.getItemBySlot(slot).isEmpty()) {
                        out.add("  " + slot.getName() + ": " + describe(living.getItemBySlot(slot)));
                    }
                }
                if (living.isUsingItem()) {
                    out.add("  using " + describe(living.getUseItem()) + " for " + living.getTicksUsingItem() + " ticks");
                }
            }
        }
    }

    // /<command>: run by the player through the server's command dispatcher
    private void command(String line, List<String> out) {
        ServerPlayer player = player();
        CommandSourceStack source = new CommandSourceStack(message -> feedback.add(message.getString()),
                player.position(), level(), game.server.getProfilePermissions(player.getUUID()),
                "Player", game.server, player);
        game.server.getCommands().performPrefixedCommand(source, line);
    }

    // ---- the game ----

    ServerPlayer player() {
        return game.player;
    }

    ServerLevel level() {
        return game.level;
    }

    void tickGame(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.tick();
        }
    }

    private void faceTowards(Vec3 point) {
        Vec3 eye = player().getEyePosition();
        double dx = point.x - eye.x;
        double dy = point.y - eye.y;
        double dz = point.z - eye.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float xRot = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        GameActions.turn(game, yRot, xRot);
    }

    // ---- reading ----

    private static void need(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new ConsoleException("usage: " + usage);
        }
    }

    private static int integer(String word, String what) {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new ConsoleException(what + " must be a whole number, got '" + word + "'");
        }
    }

    private static double number(String word, String what) {
        try {
            return Double.parseDouble(word);
        } catch (NumberFormatException e) {
            throw new ConsoleException(what + " must be a number, got '" + word + "'");
        }
    }

    private static boolean action(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "press", "down" -> true;
            case "release", "up" -> false;
            default -> throw new ConsoleException("expected press or release, got '" + word + "'");
        };
    }

    // x y z, each a number or ~ / ~n relative to the player
    private Vec3 position(String[] words, int from) {
        double[] base = {player().getX(), player().getY(), player().getZ()};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            String word = words[from + i];
            if (word.startsWith("~")) {
                xyz[i] = base[i] + (word.length() > 1 ? number(word.substring(1), "coordinate") : 0.0);
            } else {
                xyz[i] = number(word, "coordinate");
            }
        }
        return new Vec3(xyz[0], xyz[1], xyz[2]);
    }

    private Entity entity(String word) {
        int id = integer(word.startsWith("#") ? word.substring(1) : word, "id");
        Entity entity = level().getEntity(id);
        if (entity == null) {
            throw new ConsoleException("no entity #" + id);
        }
        return entity;
    }

    private static EquipmentSlot slot(String word) {
        String name = word.toLowerCase(Locale.ROOT).replace("_", "");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getName().replace("_", "").equals(name) || slot.name().toLowerCase(Locale.ROOT).equals(name)) {
                return slot;
            }
        }
        throw new ConsoleException("unknown slot '" + word + "' (mainhand, offhand, head, chest, legs, feet)");
    }

    private static Identifier id(String word) {
        try {
            return word.contains(":") ? Identifier.parse(word) : Identifier.withDefaultNamespace(word);
        } catch (RuntimeException e) {
            throw new ConsoleException("bad id '" + word + "'");
        }
    }

    private static Item item(String word) {
        Identifier id = id(word);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new ConsoleException("unknown item '" + word + "'");
        }
        return BuiltInRegistries.ITEM.getValue(id);
    }

    // An enchantment by id; without a namespace, minecraft's first, then each loaded mod's.
    private Holder<Enchantment> enchantment(String word) {
        List<Identifier> candidates = new ArrayList<>();
        if (word.contains(":")) {
            candidates.add(id(word));
        } else {
            candidates.add(Identifier.withDefaultNamespace(word));
            game.mods.forEach(mod -> candidates.add(Identifier.fromNamespaceAndPath(mod.modId(), word)));
        }
        for (Identifier id : candidates) {
            Optional<Holder.Reference<Enchantment>> holder = BuiltInRegistries.ENCHANTMENT.get(id);
            if (holder.isPresent()) {
                return holder.get();
            }
        }
        throw new ConsoleException("unknown enchantment '" + word + "'");
    }

    private Map<Holder<Enchantment>, Integer> parseEnchantments(List<String> specs) {
        Map<Holder<Enchantment>, Integer> result = new LinkedHashMap<>();
        for (String spec : specs) {
            if (spec.isEmpty()) {
                continue;
            }
            int eq = spec.indexOf('=');
            if (eq < 0) {
                result.put(enchantment(spec), 1);
            } else {
                result.put(enchantment(spec.substring(0, eq)), integer(spec.substring(eq + 1), "level"));
            }
        }
        return result;
    }

    private ItemStack itemStack(String itemWord, List<String> enchantments) {
        ItemStack stack = new ItemStack(item(itemWord));
        Map<Holder<Enchantment>, Integer> parsed = parseEnchantments(enchantments);
        if (!parsed.isEmpty()) {
            EnchantmentHelper.updateEnchantments(stack, mutable -> parsed.forEach(mutable::set));
        }
        return stack;
    }

    // <item> or <item>[<enchantment>=<level>,...]
    private ItemStack itemSpec(String word) {
        int open = word.indexOf('[');
        if (open < 0) {
            return itemStack(word, List.of());
        }
        if (!word.endsWith("]")) {
            throw new ConsoleException("expected <item>[<enchantment>=<level>,...], got '" + word + "'");
        }
        return itemStack(word.substring(0, open), List.of(word.substring(open + 1, word.length() - 1).split(",")));
    }

    // ---- printing ----

    static String fmt(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1.0E9) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "");
    }

    static String pos(Vec3 at) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", at.x, at.y, at.z);
    }

    static String name(Entity entity) {
        return "#" + entity.getId() + " " + entity.getType()
                + (entity instanceof ItemEntity item ? " (" + describe(item.getItem()) + ")" : "");
    }

    static String describe(MobEffectInstance effect) {
        return effect.getEffect().getRegisteredName() + " (amplifier " + effect.getAmplifier() + ", "
                + (effect.isInfiniteDuration() ? "infinite" : effect.getDuration() + " ticks") + ")";
    }

    static String describe(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "empty";
        }
        StringBuilder text = new StringBuilder(stack.toString());
        ItemEnchantments enchantments = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        if (!enchantments.isEmpty()) {
            List<String> parts = new ArrayList<>();
            enchantments.entrySet().forEach(e -> parts.add(e.getKey().getRegisteredName() + "=" + e.getValue()));
            text.append(" [").append(String.join(",", parts)).append("]");
        }
        if (stack.isDamageableItem() && stack.getDamageValue() > 0) {
            text.append(" (damage ").append(stack.getDamageValue()).append('/').append(stack.getMaxDamage()).append(')');
        }
        return text.toString();
    }

    private static String describePayload(PacketFlow flow, CustomPacketPayload payload) {
        return "payload " + (flow == PacketFlow.SERVERBOUND ? "client -> server" : "server -> client") + ": "
                + payload.type().id() + " " + payload;
    }

    // The attribute modifiers whose ids belong to a loaded mod, by attribute and id.
    Map<String, String> modModifiers(LivingEntity living) {
        Map<String, String> modifiers = new LinkedHashMap<>();
        for (AttributeInstance instance : living.getAttributes().getInstances()) {
            for (AttributeModifier modifier : instance.getModifiers()) {
                if (game.mods.stream().anyMatch(mod -> mod.modId().equals(modifier.id().getNamespace()))) {
                    String attribute = String.valueOf(instance.getAttribute().value());
                    modifiers.put(attribute + " " + modifier.id(), attribute + " " + modifier.id() + " "
                            + fmt(modifier.amount()) + " " + modifier.operation());
                }
            }
        }
        return modifiers;
    }

    static List<Entity> takeJoined() {
        synchronized (JOINED) {
            List<Entity> taken = new ArrayList<>(JOINED);
            JOINED.clear();
            return taken;
        }
    }

    List<String> takePayloads() {
        List<String> taken = new ArrayList<>(payloads);
        payloads.clear();
        return taken;
    }

    List<String> takeFeedback() {
        List<String> taken = new ArrayList<>(feedback);
        feedback.clear();
        game.server.takeMessages().forEach(message -> taken.add(message.getString()));
        return taken;
    }

    /** A line the console cannot read. */
    static final class ConsoleException extends RuntimeException {
        ConsoleException(String message) {
            super(message);
        }
    }
}
