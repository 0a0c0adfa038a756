/*
 * Gives every Entity an extra compound tag and keeps it across saves under the key WSEEData.
 * Saving writes the tag only when it has entries. Loading replaces the tag with the stored one, or
 * with a new empty tag when the key is absent.
 */
package cn.bridenex.oatz.mixin;

import cn.bridenex.oatz.PersistentDataHolder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityPersistentDataMixin implements PersistentDataHolder {
    @Unique
    private CompoundTag wsee$persistentData = new CompoundTag();

    @Override
    public CompoundTag wsee$getPersistentData() {
        // Returns the live tag rather than a copy of it, so callers edit it in place and their
        // changes are saved with the entity.
        return this.wsee$persistentData;
    }

    @Inject(method = "saveWithoutId", at = @At("TAIL"))
    private void wsee$save(ValueOutput valueOutput, CallbackInfo ci) {
        // An empty tag is skipped, so an entity with no data gets no extra key in its saved form.
        if (!this.wsee$persistentData.isEmpty()) {
            valueOutput.store("WSEEData", CompoundTag.CODEC, this.wsee$persistentData);
        }
    }

    @Inject(method = "load", at = @At("TAIL"))
    private void wsee$load(ValueInput valueInput, CallbackInfo ci) {
        // The tag is replaced rather than merged, so any entries held before the load are dropped.
        this.wsee$persistentData = valueInput.read("WSEEData", CompoundTag.CODEC)
                .orElseGet(CompoundTag::new);
    }
}
