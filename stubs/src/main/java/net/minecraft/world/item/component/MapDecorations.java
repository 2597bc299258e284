// Stand-in for Minecraft's MapDecorations: only what Sanctuary calls.
package net.minecraft.world.item.component;

public record MapDecorations(java.util.Map<String, Entry> decorations) {
    public static final MapDecorations EMPTY = new MapDecorations(java.util.Map.of());

    public record Entry(net.minecraft.core.Holder<net.minecraft.world.level.saveddata.maps.MapDecorationType> type, double x, double z, float rotation) {
    }
}
