/*
 * Gives access to an extra NBT compound tag carried by the implementing object.
 */
package cn.bridenex.oatz;

import net.minecraft.nbt.CompoundTag;

public interface PersistentDataHolder {
    CompoundTag wsee$getPersistentData();
}
