// Stand-in for Minecraft's NBT Tag: a value in a compound tag tree.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
