// Stand-in for Minecraft's FeatureFlagSet: only what Sanctuary calls.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet ALL = new FeatureFlagSet();
}
