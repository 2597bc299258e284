// Stand-in for Minecraft's Registries: only what Sanctuary calls.
package net.minecraft.core.registries;

public class Registries {
}
