// Stand-in for Minecraft's PackResources: only what Sanctuary's hooks name.
package net.minecraft.server.packs;

public interface PackResources {
}
