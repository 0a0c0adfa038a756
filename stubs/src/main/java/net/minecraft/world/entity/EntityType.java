// Stand-in for Minecraft's EntityType: the kinds of entity the stand-in has, with their size and factory.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_NAME = new LinkedHashMap<>();

    /**
     * Only these eight types exist in this stub, so byString finds no other name; Minecraft's
     * registry knows every vanilla entity type.
     */
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5F, 1.975F, 1.7775F);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, 0.5F, 0.5F, 0.13F);
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", null, 0.25F, 0.25F, 0.2125F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, 0.2125F);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F, 1.62F);
    public static final EntityType<SpectralArrow> SPECTRAL_ARROW = register("spectral_arrow", SpectralArrow::new, 0.5F, 0.5F, 0.13F);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", ThrownTrident::new, 0.5F, 0.5F, 0.13F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F, 1.74F);

    private final String name;
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;

    private EntityType(String name, BiFunction<EntityType<T>, Level, T> factory, float width, float height, float eyeHeight) {
        this.name = name;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> register(String name, BiFunction<EntityType<T>, Level, T> factory,
                                                            float width, float height, float eyeHeight) {
        EntityType<T> type = new EntityType<>(name, factory, width, height, eyeHeight);
        BY_NAME.put(name, type);
        return type;
    }

    /** The type named {@code name} or {@code minecraft:name}, as /summon takes it. */
    public static Optional<EntityType<?>> byString(String name) {
        // Only the lower-case "minecraft:" prefix is stripped here; Minecraft parses the whole
        // name as a resource location.
        return Optional.ofNullable(BY_NAME.get(name.startsWith("minecraft:") ? name.substring(10) : name));
    }

    /** A new entity of this type in the level (not yet added), or null if this type cannot be summoned. */
    public T create(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float eyeHeight() {
        return eyeHeight;
    }

    public String getDescriptionId() {
        return "entity.minecraft." + name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
