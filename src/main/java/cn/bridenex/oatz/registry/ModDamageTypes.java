/*
 * Defines resource keys for three custom damage types in the "wsee" namespace, so other code can
 * look up the matching DamageType entries in the damage-type registry. Creating a key only names
 * an entry and registers nothing.
 */
package cn.bridenex.oatz.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class ModDamageTypes {
    private static final String MOD_ID = "wsee";

    public static final ResourceKey<DamageType> BLEEDING_DAMAGE_TYPE = ResourceKey.create(
        Registries.DAMAGE_TYPE,
        Identifier.fromNamespaceAndPath(MOD_ID, "bleeding")
    );

    public static final ResourceKey<DamageType> EXPLOSIVE_ARROW_DAMAGE_TYPE = ResourceKey.create(
        Registries.DAMAGE_TYPE,
        Identifier.fromNamespaceAndPath(MOD_ID, "explosive_arrow")
    );

    public static final ResourceKey<DamageType> SHOCK_RING_DAMAGE_TYPE = ResourceKey.create(
        Registries.DAMAGE_TYPE,
        Identifier.fromNamespaceAndPath(MOD_ID, "shock_ring")
    );

    /**
     * Private so this holder of constants cannot be instantiated.
     */
    private ModDamageTypes() {
    }
}
