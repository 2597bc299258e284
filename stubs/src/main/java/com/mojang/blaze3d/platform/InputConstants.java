// Stand-in for Blaze3D's InputConstants: only what Sanctuary calls.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    public enum Type {
        KEYSYM, SCANCODE, MOUSE, KEYBOARD;
        private final java.util.Map<Integer, Key> keys = new java.util.HashMap<>();
        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(name().toLowerCase(java.util.Locale.ROOT) + "." + v, this, v)); }
    }
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;
        Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }
        public String getName() { return name; }
        public Type getType() { return type; }
        public int getValue() { return value; }
        public Component getDisplayName() { return Component.literal(name); }
        @Override public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }
        @Override public int hashCode() { return type.hashCode() * 31 + value; }
        @Override public String toString() { return name; }
    }
    /**
     * Only names ending in a number resolve here, always as KEYBOARD keys, else UNKNOWN; Minecraft
     * also resolves named keys.
     */
    public static Key getKey(String name) { int dot = name.lastIndexOf('.'); try { return Type.KEYBOARD.getOrCreate(Integer.parseInt(name.substring(dot + 1))); } catch (RuntimeException e) { return UNKNOWN; } }
    /**
     * Always false here.
     */
    public static boolean isKeyDown(int key) { return false; }
}
