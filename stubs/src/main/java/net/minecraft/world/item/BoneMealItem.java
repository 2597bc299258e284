// Stand-in for Minecraft's BoneMealItem: only what Sanctuary calls.
package net.minecraft.world.item;

public class BoneMealItem extends net.minecraft.world.item.Item {
    /**
     * Always false here; the game grows the crop.
     */
    public static boolean growCrop(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) { return false; }
}
