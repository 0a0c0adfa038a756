// Stand-in for Minecraft's BuiltInRegistries: the process-wide registries (plus the data-driven ones, as one world has them).
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Item> ITEM = add(Registries.ITEM);
    public static final Registry<Block> BLOCK = add(Registries.BLOCK);
    public static final Registry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB);
    public static final Registry<Attribute> ATTRIBUTE = add(Registries.ATTRIBUTE);
    /** Data-driven in the game (per world); one set for the whole process here. */
    public static final Registry<Enchantment> ENCHANTMENT = add(Registries.ENCHANTMENT);
    public static final Registry<DamageType> DAMAGE_TYPE = add(Registries.DAMAGE_TYPE);

    /** All registries above, as the server's registry access. */
    public static final RegistryAccess ACCESS = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) ALL.get(key));
        }
    };

    static {
        // Declares the vanilla entries the host knows (Items registers its items, and so on). Initialising by
        // name also works when one of these classes is the one whose initialisation brought us here.
        for (Class<?> declarations : new Class<?>[] {Items.class, Blocks.class, MobEffects.class, ParticleTypes.class}) {
            try {
                Class.forName(declarations.getName(), true, declarations.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {
    }

    /** A registry by its key, created empty on first use (used for other owners' registries, e.g. attachment types). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new Registry<>(key));
    }

    private static <T> Registry<T> add(ResourceKey<? extends Registry<T>> key) {
        return registry(key);
    }

    public static Registry<?> byId(Identifier id) {
        return ALL.entrySet().stream().filter(e -> e.getKey().identifier().equals(id))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }
}
