// Stand-in for Minecraft's WritableRegistry: a registry that accepts new entries.
package net.minecraft.core;

public interface WritableRegistry<T> extends Registry<T> {
}
