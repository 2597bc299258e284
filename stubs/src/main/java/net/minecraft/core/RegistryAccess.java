// Stand-in for Minecraft's RegistryAccess: only what Sanctuary calls.
package net.minecraft.core;

public class RegistryAccess {
}
