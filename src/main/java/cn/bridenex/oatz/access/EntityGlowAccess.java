/*
 * Lets outside code call an entity's shared-flag setter with a flag index and a value.
 */
package cn.bridenex.oatz.access;

public interface EntityGlowAccess {
    void wsee$setSharedFlag(int flag, boolean value);
}
