// Stand-in for Minecraft's AtlasIds: only what Sanctuary calls.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
    public static final Identifier MAP_DECORATIONS = Identifier.withDefaultNamespace("map_decorations");
    private AtlasIds() { }
}
