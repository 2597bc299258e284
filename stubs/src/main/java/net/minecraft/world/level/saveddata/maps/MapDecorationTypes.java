// Stand-in for Minecraft's MapDecorationTypes: only what Sanctuary calls.
package net.minecraft.world.level.saveddata.maps;

public class MapDecorationTypes {
    public static final net.minecraft.core.Holder<MapDecorationType> RED_X = net.minecraft.core.Holder.direct(new MapDecorationType(net.minecraft.resources.Identifier.withDefaultNamespace("red_x"), true));
}
