// Stand-in for Minecraft's ParticleEngine: makes particles with the registered providers, ticks and records them.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public class ParticleEngine {
    /** A particle the client was asked to make; particle is null when no provider is registered for its type. */
    public record Made(ParticleOptions options, double x, double y, double z, Particle particle) {
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<Made> made = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private ClientLevel level;

    /** Posts RegisterParticleProvidersEvent on the mod bus, as the game does when it starts the particle engine. */
    public void registerProviders(IEventBus modBus) {
        providers.clear();
        modBus.post(new RegisterParticleProvidersEvent(this));
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** Loads the type's sprite list from assets/NAMESPACE/particles/PATH.json and builds its provider with it. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(loadSprites(type)));
    }

    private static SpriteSet loadSprites(ParticleType<?> type) {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        if (id == null) {
            throw new IllegalStateException("Particle type " + type + " is not registered");
        }
        String path = "assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        // The definition is read from the classpath, not through resource packs as in the game.
        try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing particle definition " + path);
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement texture : json.getAsJsonArray("textures")) {
                sprites.add(new TextureAtlasSprite(Identifier.parse(texture.getAsString())));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        if (sprites.isEmpty()) {
            throw new IllegalStateException("No textures in " + path);
        }
        return new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int age, int lifetime) {
                // This is the game's index, except that a lifetime of 0 counts as 1 here.
                return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
            }

            @Override
            public TextureAtlasSprite get(RandomSource random) {
                return sprites.get(random.nextInt(sprites.size()));
            }
        };
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        Particle particle = provider == null || level == null ? null
                : provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed, random);
        if (particle != null) {
            // There is no cap on the count, where the game keeps at most 16384 particles per
            // render type and drops the oldest.
            particles.add(particle);
        }
        made.add(new Made(options, x, y, z, particle));
        return particle;
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
        }
        particles.removeIf(particle -> !particle.isAlive());
    }

    /** The particles made since the last call, in order. */
    public List<Made> drainMade() {
        List<Made> result = List.copyOf(made);
        made.clear();
        return result;
    }
}
