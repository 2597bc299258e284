// Stand-in for Minecraft's MapItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class MapItem extends net.minecraft.world.item.Item {

    /**
     * Always null here, whereas the game reads the map id on the stack and returns that map's
     * saved data.
     */
    public static net.minecraft.world.level.saveddata.maps.MapItemSavedData getSavedData(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level) {
        return null;
    }

    public static void applyNewSavedData(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack stack, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
    }
}
