// Stand-in for Minecraft's DamageType: a data-driven kind of damage (death message id, scaling, exhaustion).
package net.minecraft.world.damagesource;

/** {@code scaling} is the datapack name: never, when_caused_by_living_non_player or always. */
public record DamageType(String msgId, String scaling, float exhaustion) {
}
