/*
 * Implements EntityGlowAccess on every Entity through a Mixin invoker, so a call to
 * wsee$setSharedFlag goes straight to Entity's own setSharedFlag.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.access.EntityGlowAccess;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Entity.class)
public abstract class EntityGlowMixin implements EntityGlowAccess {
    @Override
    @Invoker("setSharedFlag")
    public abstract void wsee$setSharedFlag(int flag, boolean value);
}
