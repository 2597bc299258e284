// Stand-in for Minecraft's BuiltInRegistries: only what Sanctuary calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
