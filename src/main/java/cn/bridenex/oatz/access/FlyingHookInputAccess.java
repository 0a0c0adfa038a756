/*
 * Declares one method that an implementer provides to release a flying-hook use.
 */
package cn.bridenex.oatz.access;

public interface FlyingHookInputAccess {
    void wsee$releaseFlyingHookUse();
}
