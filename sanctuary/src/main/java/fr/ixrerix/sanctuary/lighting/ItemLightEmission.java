/*
 * Gives the light level of an item stack. Block items carrying a block state, and cakes carrying
 * custom data, use the state that HeadCosmeticData.state returns, or 0 if it returns none. Every
 * other item gets a per-item value that is computed once and cached in a concurrent map.
 */
package fr.ixrerix.sanctuary.lighting;

import fr.ixrerix.sanctuary.cosmetics.HeadCosmeticData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/** Light emission of a visible item stack, using the exact source available for that stack. */
public final class ItemLightEmission {
    private static final Map<Item, Integer> DEFAULTS = new ConcurrentHashMap<>();

    private ItemLightEmission() {}

    public static int of(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        if (stack.getItem() instanceof BlockItem
                && (stack.has(DataComponents.BLOCK_STATE)
                || (stack.is(Items.CAKE) && stack.has(DataComponents.CUSTOM_DATA)))) {
            BlockState state = HeadCosmeticData.state(stack);
            return state == null ? 0 : state.getLightEmission();
        }
        // The per-stack cases above skip this cache because their level can differ between stacks
        // of one item.
        return DEFAULTS.computeIfAbsent(stack.getItem(), ItemLightEmission::defaultEmission);
    }

    /**
     * Block items use their block's default state, a few listed items get fixed levels, and any
     * other item gets 0.
     */
    private static int defaultEmission(Item item) {
        if (item instanceof BlockItem block) return block.getBlock().defaultBlockState().getLightEmission();
        if (item == Items.LAVA_BUCKET) return 15;
        if (item == Items.BLAZE_ROD || item == Items.BLAZE_POWDER) return 10;
        if (item == Items.GLOWSTONE_DUST || item == Items.GLOW_BERRIES) return 8;
        if (item == Items.GLOW_INK_SAC || item == Items.GLOW_ITEM_FRAME) return 6;
        return 0;
    }
}
