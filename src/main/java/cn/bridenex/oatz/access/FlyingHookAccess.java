/*
 * Declares getters and setters for a flying hook's phase byte and off-hand flag.
 */
package cn.bridenex.oatz.access;

public interface FlyingHookAccess {
    byte wsee$getPhase();
    void wsee$setPhase(byte phase);
    boolean wsee$isOffhand();
    void wsee$setOffhand(boolean offhand);
}
