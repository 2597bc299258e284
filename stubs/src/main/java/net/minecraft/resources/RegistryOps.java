// Stand-in for Minecraft's RegistryOps: only what Sanctuary calls.
package net.minecraft.resources;

public class RegistryOps<T> {
}
