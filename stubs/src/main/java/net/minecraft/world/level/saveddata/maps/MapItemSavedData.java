// Stand-in for Minecraft's MapItemSavedData: only what Sanctuary calls.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData extends net.minecraft.world.level.saveddata.SavedData {
    public final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
    private final java.util.Map<String, MapBanner> banners = new java.util.LinkedHashMap<>();

    public MapItemSavedData(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        this.dimension = dimension;
    }

    public java.util.Collection<MapBanner> getBanners() {
        return banners.values();
    }

    /**
     * Does nothing here; Minecraft's adds the decoration to the stack's map data.
     */
    public static void addTargetDecoration(net.minecraft.world.item.ItemStack stack, net.minecraft.core.BlockPos pos, String type, net.minecraft.core.Holder<MapDecorationType> decoration) {
    }
}
