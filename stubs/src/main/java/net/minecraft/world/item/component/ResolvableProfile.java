// Stand-in for Minecraft's ResolvableProfile: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class ResolvableProfile {
}
