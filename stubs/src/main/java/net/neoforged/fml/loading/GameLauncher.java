// Stand-in for NeoForge's start: loads the mods, posts the registration events, starts the server, level, player and client.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.mixin.MixinAgent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class GameLauncher {
    public final List<ModLoader.LoadedMod> mods;
    public final RegistryDataLoader.Result data;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft minecraft;
    /** What the start did, one line per step, as a server log would have it. */
    public final List<String> log;

    private GameLauncher(List<ModLoader.LoadedMod> mods, RegistryDataLoader.Result data, MinecraftServer server,
                         ServerPlayer player, Minecraft minecraft, List<String> log) {
        this.mods = mods;
        this.data = data;
        this.server = server;
        this.level = server.overworld();
        this.player = player;
        this.minecraft = minecraft;
        this.log = log;
    }

    /** The mods and the client, started once per process (as the game is); each boot opens a new world in it. */
    private record Started(List<ModLoader.LoadedMod> mods, RegistryDataLoader.Result data, Minecraft minecraft,
                           List<String> log) {
    }

    private static Started started;
    private static GameLauncher current;

    /** Starts with the class loader that loaded the host. */
    public static GameLauncher boot() {
        return boot(GameLauncher.class.getClassLoader());
    }

    /**
     * The start, in NeoForge's order: mods found by their neoforge.mods.toml and constructed with a new mod bus,
     * subscribers registered, registry entries added (RegisterEvent), payloads registered
     * (RegisterPayloadHandlersEvent), the client started (RegisterParticleProvidersEvent), the data loaded from the
     * class path as a datapack; then a world: the server started with its flat level and commands
     * (RegisterCommandsEvent), and one operator player joined on the server and the client.
     * <p>
     * The mods are loaded once per process, as the game loads them once (their listeners stay on
     * NeoForge.EVENT_BUS); a later boot stops the world still open (ServerStoppedEvent) and opens a new one, as
     * leaving a single-player world and creating another does.
     */
    public static synchronized GameLauncher boot(ClassLoader loader) {
        if (started == null) {
            started = startGame(loader);
        }
        if (current != null) {
            current.stop();
        }
        List<String> log = new ArrayList<>(started.log());
        Minecraft minecraft = started.minecraft();
        MinecraftServer server = new MinecraftServer(RegistryAccess.builtin());
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(level, "Player");
        player.snapTo(0.5, 0.0, 0.5, 0.0F, 0.0F);
        server.getPlayerList().op(player.getUUID(), PermissionLevel.OWNERS);
        server.getPlayerList().placeNewPlayer(player);
        minecraft.joinServer(player);
        List<String> commands = new ArrayList<>();
        server.getCommands().getDispatcher().getRoot().getChildren().forEach(node -> commands.add("/" + node.getName()));
        log.add("Commands: " + commands);
        log.add("Level " + level.dimension().identifier() + " started; player #" + player.getId() + " "
                + player.getName().getString() + " joined at " + GameConsole.pos(player.position()));
        GameLauncher game = new GameLauncher(started.mods(), started.data(), server, player, minecraft, log);
        int ticks = 0;
        while (ticks < 20 && !(player.onGround() && minecraft.player != null && minecraft.player.onGround())) {
            game.tick();
            ticks++;
        }
        log.add("The player stands on the ground after " + ticks + " ticks (game time " + level.getGameTime() + ")");
        if (!MixinAgent.failures().isEmpty()) {
            log.add("Mixin could not transform: " + MixinAgent.failures());
        }
        current = game;
        return game;
    }

    private static Started startGame(ClassLoader loader) {
        List<String> log = new ArrayList<>();
        List<ModDiscoverer.ModInfo> found = ModDiscoverer.discover(loader);
        if (found.isEmpty()) {
            throw new IllegalStateException("No " + ModDiscoverer.MODS_TOML + " on the class path");
        }
        List<ModLoader.LoadedMod> mods = new ArrayList<>();
        for (ModDiscoverer.ModInfo info : found) {
            ModLoader.LoadedMod mod = ModLoader.load(info, loader);
            mods.add(mod);
            log.add("Loaded mod " + mod.modId() + " (" + info.modClass() + ") from " + info.source()
                    + "; subscribers " + names(mod.subscribers()) + "; " + mod.registryEntries() + " registry entries");
        }
        IEventBus firstBus = mods.get(0).modBus();
        NetworkRegistry.setup(firstBus);
        for (ModLoader.LoadedMod mod : mods.subList(1, mods.size())) {
            mod.modBus().post(new RegisterPayloadHandlersEvent());
        }
        log.add(MixinAgent.configs().isEmpty()
                ? "No mixins applied: start the JVM with -javaagent:<the host's jar> to apply the mods' mixins"
                : "Mixin configs applied by the agent: " + MixinAgent.configs());
        for (ModLoader.LoadedMod mod : mods) {
            log.add("Registered by " + mod.modId() + ": " + registered(mod.modId()));
        }
        List<String> payloads = new ArrayList<>();
        for (NetworkRegistry.Registration<?> registration : NetworkRegistry.registrations()) {
            payloads.add(registration.type().id() + (registration.flow() == PacketFlow.SERVERBOUND ? " to server"
                    : " to client") + " (version " + registration.version() + ")");
        }
        log.add("Payloads: " + payloads);
        Minecraft minecraft = Minecraft.start(firstBus);
        RegistryDataLoader.Result data = RegistryDataLoader.load(loader);
        log.add("Data loaded: " + data.enchantments() + " enchantments, " + data.damageTypes() + " damage types, "
                + data.tags() + " tags");
        for (ModLoader.LoadedMod mod : mods) {
            log.add("Data of " + mod.modId() + ": " + count(BuiltInRegistries.ENCHANTMENT, mod.modId())
                    + " enchantments, " + count(BuiltInRegistries.DAMAGE_TYPE, mod.modId()) + " damage types");
        }
        return new Started(List.copyOf(mods), data, minecraft, List.copyOf(log));
    }

    // The mod's entries in the registries a mod's deferred registers fill, by registry.
    private static String registered(String modId) {
        List<String> parts = new ArrayList<>();
        for (Registry<?> registry : List.of(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK, BuiltInRegistries.MOB_EFFECT,
                BuiltInRegistries.PARTICLE_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB, NeoForgeRegistries.ATTACHMENT_TYPES)) {
            List<String> ids = new ArrayList<>();
            registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).sorted(
                    Comparator.comparing(Identifier::toString)).forEach(id -> ids.add(id.toString()));
            if (!ids.isEmpty()) {
                parts.add(registry.key().identifier().getPath() + " " + ids);
            }
        }
        return parts.isEmpty() ? "nothing" : String.join(", ", parts);
    }

    private static long count(Registry<?> registry, String modId) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count();
    }

    private static String names(List<Class<?>> classes) {
        List<String> names = new ArrayList<>();
        classes.forEach(type -> names.add(type.getSimpleName()));
        return names.toString();
    }

    /** One game tick of single-player: the client's tick and frame, then the integrated server's tick. */
    public void tick() {
        minecraft.runTick();
        server.tickServer();
    }

    /** Stops the server (players leave, ServerStoppedEvent) and disconnects the client; the mods stay loaded. */
    public synchronized void stop() {
        if (!server.isStopped()) {
            server.stopServer();
            if (minecraft.getConnection() != null && minecraft.player != null
                    && minecraft.player.getUUID().equals(player.getUUID())) {
                minecraft.disconnect();
            }
        }
    }
}
