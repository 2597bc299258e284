/*
 * Works out the block state an item stack shows as when worn as a head cosmetic, and decides which
 * stacks and cursor items may interact with it. state() starts from the block item's default
 * state, swaps in a variant block named in custom data, turns a cake into a candle cake when a
 * stored candle is found, applies stored block-state properties, then stands buttons and levers on
 * the floor. The interaction checks and lit() each recompute state() from the stack, so a
 * non-block item gives a null state and they answer false, except where MobHeadActions accepts the
 * stack first.
 */
package fr.ixrerix.sanctuary.cosmetics;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CopperGolemStatueBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class HeadCosmeticData {
    /**
     * Custom-data key on a cake stack that holds the registry id of the candle item placed on it.
     */
    public static final String CANDLE = "sanctuary:head_candle";

    private HeadCosmeticData() {}

    /**
     * Returns null for any item that is not a BlockItem, so every caller here checks for null
     * before using the state.
     */
    public static BlockState state(final ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem item)) return null;
        BlockState state = item.getBlock().defaultBlockState();
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // tryParse yields null for a malformed id, and the state then stays the item's default.
        Identifier id = Identifier.tryParse(data.copyTag().getStringOr("sanctuary:head_block_state", ""));
        Block variant = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
        // A variant is kept only if it belongs to the same item, or if both blocks are cauldrons
        // or both are flower pots. For example, a cauldron item may show another cauldron block,
        // but a cauldron item naming a stone block keeps its default state.
        if (variant != null && (variant.asItem() == item
                || item.getBlock() instanceof AbstractCauldronBlock && variant instanceof AbstractCauldronBlock
                || item.getBlock() instanceof FlowerPotBlock && variant instanceof FlowerPotBlock)) {
            state = variant.defaultBlockState();
        }
        // This runs after the variant step, so it only sees a cake when the final block is still a
        // plain cake.
        if (state.is(Blocks.CAKE)) {
            Item candle = candle(stack);
            if (candle instanceof BlockItem block && block.getBlock() instanceof CandleBlock c) {
                state = CandleCakeBlock.byCandle(c);
            }
        }
        // Stored properties are applied after the variant and candle steps, so they act on the
        // final block. mounted() runs last, so a button or lever ends up on the floor even if the
        // stored properties named another face.
        BlockItemStateProperties props = stack.getOrDefault(
                DataComponents.BLOCK_STATE,
                BlockItemStateProperties.EMPTY
        );
        return mounted(props.apply(state));
    }

    // Buttons and levers are shown standing on the floor.
    public static BlockState mounted(final BlockState state) {
        return state.getBlock() instanceof ButtonBlock || state.getBlock() instanceof LeverBlock
                ? state.setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)
                : state;
    }

    /**
     * Returns Items.AIR instead of null for a non-cake stack, a missing or malformed id, or an
     * item that is not a candle block item. Callers therefore compare the result with Items.AIR.
     */
    public static Item candle(final ItemStack stack) {
        if (!stack.is(Items.CAKE)) return Items.AIR;
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        String name = data.copyTag().getStringOr(CANDLE, "");
        Identifier id = Identifier.tryParse(name);
        Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
        return item instanceof BlockItem block && block.getBlock() instanceof CandleBlock
                ? item
                : Items.AIR;
    }

    /**
     * Safe to call with null and answers false. True for cobweb, any block in the leaves tag, and
     * plain, tinted or stained glass.
     */
    public static boolean wrapsHead(final BlockState state) {
        return state != null && (
                state.is(Blocks.COBWEB)
                        || state.is(BlockTags.LEAVES)
                        || state.is(Blocks.GLASS)
                        || state.is(Blocks.TINTED_GLASS)
                        || state.getBlock() instanceof StainedGlassBlock
        );
    }

    /**
     * MobHeadActions is asked before state() is built, so a stack with no block can still count as
     * interactive.
     */
    public static boolean interactive(final ItemStack stack) {
        if (MobHeadActions.itemInteractive(stack)) return true;
        BlockState state = state(stack);
        return state != null && (HeadBlockService.handles(stack)
                || state.getBlock() instanceof SignBlock
                || state.getBlock() instanceof CandleBlock
                || state.getBlock() instanceof CandleCakeBlock
                || state.is(Blocks.CAKE)
                || state.getBlock() instanceof CopperGolemStatueBlock);
    }

    /**
     * Signs count as interactive but are left out here.
     */
    public static boolean selfInteractive(final ItemStack stack) {
        BlockState state = state(stack);
        return state != null && interactive(stack) && !(state.getBlock() instanceof SignBlock);
    }

    /**
     * A cake accepts only a candle block item on the cursor. A candle or candle cake with an empty
     * cursor needs to be lit or to have a stored candle. With an item on the cursor it needs to be
     * unlit and the item must be flint and steel or a fire charge. A copper golem statue needs an
     * empty cursor.
     */
    public static boolean canInteractWithCursor(final ItemStack stack, final ItemStack cursor) {
        BlockState state = state(stack);
        if (state == null) return false;
        if (HeadBlockService.handles(stack)) return true;
        if (state.is(Blocks.CAKE)) {
            return cursor.getItem() instanceof BlockItem block
                    && block.getBlock() instanceof CandleBlock;
        }
        if (state.getBlock() instanceof CandleBlock || state.getBlock() instanceof CandleCakeBlock) {
            // candle() only finds a stored candle on cake stacks, so this second case applies to
            // candle cakes made from a cake stack.
            if (cursor.isEmpty()) return lit(stack) || candle(stack) != Items.AIR;
            return !lit(stack) && (cursor.is(Items.FLINT_AND_STEEL) || cursor.is(Items.FIRE_CHARGE));
        }
        return state.getBlock() instanceof CopperGolemStatueBlock && cursor.isEmpty();
    }

    /**
     * LIT is read only for candle and candle cake blocks, which both have that property. Other
     * blocks return false before getValue is called.
     */
    public static boolean lit(final ItemStack stack) {
        BlockState state = state(stack);
        return state != null && (state.getBlock() instanceof CandleBlock || state.getBlock() instanceof CandleCakeBlock)
                && state.getValue(CandleBlock.LIT);
    }
}
