// Stand-in for Blaze3D's InputConstants: keyboard keys and mouse buttons as GLFW numbers them.
package com.mojang.blaze3d.platform;

import java.util.Objects;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM,
        MOUSE;

        public Key getOrCreate(int value) {
            // Makes a new Key on every call, where the game caches one Key per code; equals and
            // hashCode make copies match.
            return new Key(this, value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
