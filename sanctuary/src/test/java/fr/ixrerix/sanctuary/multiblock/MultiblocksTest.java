/*
 * Drives the wrench tools and the multiblocks they build through the Fabric use and attack
 * callbacks on a MapLevel, reading results from block states, the level's message log and
 * MultiblockData. The golden wrench turns a block, or on a full cube of barrels or furnaces asks
 * for confirmation and assembles on the second use; crouching separates. The Steve wrench selects
 * a property on attack and steps it on use. Crafting tables form a metatable, and nine pistons
 * form a super piston at once. The super piston's extend and retract steps are checked through its
 * moving block entities.
 */
package fr.ixrerix.sanctuary.multiblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.MapLevel;
import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.plans.Statuary;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The golden and Steve wrenches and what they assemble: barrel and furnace machines, the metatable, super pistons. */
class MultiblocksTest {
    /**
     * Every player made here stands at the same spot beside the test blocks, with the tool in the
     * main hand.
     */
    private static ServerPlayer holding(MapLevel level, Item tool) {
        ServerPlayer player = level.player(false);
        player.setPos(1.5, 65, -1.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(tool));
        return player;
    }

    /**
     * Fires the use callback as a click on the top face at the block's centre, the way a right
     * click on it arrives.
     */
    private static InteractionResult use(ServerPlayer player, BlockPos pos) {
        return UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void wrenchesTurnABlockOrStepItsChosenProperty() {
        MapLevel level = new MapLevel();
        BlockPos pos = new BlockPos(1, 64, 0);
        level.setBlock(pos, Statuary.BLOCK.defaultBlockState(), 3);
        ServerPlayer golden = holding(level, Multiblocks.WRENCH);
        // The statuary block's horizontal facing is turned and ends up WEST.
        assertEquals(InteractionResult.SUCCESS, use(golden, pos));
        assertEquals(Direction.WEST, level.getBlockState(pos).getValue(BlockStateProperties.HORIZONTAL_FACING));
        assertEquals("sanctuary.wrench.rotated", level.messages.getLast());
        // A piston facing up looks the same every way round.
        BlockPos piston = new BlockPos(1, 64, -3);
        level.setBlock(piston, Blocks.PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, Direction.UP).setValue(PistonBaseBlock.EXTENDED, false), 3);
        use(golden, piston);
        assertEquals("sanctuary.wrench.not_rotatable", level.messages.getLast());

        ServerPlayer steve = holding(level, Multiblocks.STEVE_WRENCH);
        // Attacking with the Steve wrench selects a property, here facing, and reports it.
        assertEquals(InteractionResult.SUCCESS, AttackBlockCallback.EVENT.invoker().interact(steve, level, InteractionHand.MAIN_HAND, pos, Direction.UP));
        assertTrue(level.messages.getLast().startsWith("sanctuary.wrench.selected [facing"), level.messages::getLast);
        BlockState before = level.getBlockState(pos);
        use(steve, pos);
        // Using it then steps the selected property exactly as GoldenWrench.cycle does for facing.
        assertEquals(GoldenWrench.cycle(before, BlockStateProperties.HORIZONTAL_FACING, false), level.getBlockState(pos));
        // A player who may not build gets nothing done with a wrench.
        steve.getAbilities().mayBuild = false;
        // A player who may not build gets FAIL from the use callback.
        assertEquals(InteractionResult.FAIL, use(steve, pos));
        // Even air, with no properties, gets TEXTURE as its last choice.
        assertEquals(GoldenWrench.TEXTURE, GoldenWrench.properties(Blocks.AIR.defaultBlockState()).getLast());
    }

    @Test
    void barrelAndFurnaceCubesAreAssembledOnConfirmationAndSeparatedWhileCrouching() {
        MapLevel level = new MapLevel();
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(0, 64, 0), new BlockPos(2, 66, 2))) {
            // Each barrel gets both its block state and a block entity in the map level, as a
            // placed barrel has.
            level.setBlock(pos, Blocks.BARREL.defaultBlockState(), 3);
            level.blockEntities.put(pos.immutable(), new BarrelBlockEntity());
        }
        ServerPlayer player = holding(level, Multiblocks.WRENCH);
        BlockPos corner = new BlockPos(1, 64, 0);
        use(player, corner);
        assertTrue(level.messages.getLast().startsWith("sanctuary.multiblock.confirm"), level.messages::getLast);
        // The first use only asks for confirmation and records nothing.
        assertNull(MultiblockData.get(level).at(corner));
        use(player, corner);
        assertEquals("sanctuary.multiblock.assembled", level.messages.getLast());
        // The machine is stored with its lowest corner as origin and can be found from any member,
        // here the opposite corner.
        assertEquals(new BlockPos(0, 64, 0), MultiblockData.get(level).at(new BlockPos(2, 66, 2)).origin());
        level.sneaking = true;
        use(player, corner);
        assertEquals("sanctuary.multiblock.separated", level.messages.getLast());
        assertNull(MultiblockData.get(level).at(corner));
        // A cube with a missing member is no machine: the wrench falls back to turning the block.
        level.sneaking = false;
        // Removing one corner leaves 26 barrels.
        level.setBlock(new BlockPos(2, 66, 2), Blocks.AIR.defaultBlockState(), 3);
        use(player, corner);
        use(player, corner);
        // Even after two uses, no machine is recorded.
        assertNull(MultiblockData.get(level).at(corner));

        BlockPos furnaces = new BlockPos(0, 64, 10);
        for (BlockPos pos : BlockPos.betweenClosed(furnaces, furnaces.offset(2, 2, 2))) {
            level.setBlock(pos, Blocks.FURNACE.defaultBlockState(), 3);
            level.blockEntities.put(pos.immutable(), new FurnaceBlockEntity());
        }
        // The player is moved beside the furnace cube before the wrench is used on it.
        player.setPos(1.5, 65, 8.5);
        use(player, furnaces);
        use(player, furnaces);
        // The cube's centre member reports the furnace kind.
        assertTrue(MultiblockData.get(level).at(furnaces.offset(1, 1, 1)).furnace());
        // Saved and read back, the machine keeps its id, origin, kind and facing.
        Tag saved = MultiblockData.CODEC.encodeStart(NbtOps.INSTANCE, MultiblockData.get(level)).getOrThrow();
        assertEquals(MultiblockData.get(level).all(), MultiblockData.CODEC.parse(NbtOps.INSTANCE, saved).getOrThrow().all());
    }

    @Test
    void craftingTablesBecomeAMetatableAndPistonsASuperPiston() {
        MapLevel level = new MapLevel();
        // Metatable.members gives the nine grid positions from the corner at (0, 64, 0).
        for (BlockPos pos : Metatable.members(new BlockPos(0, 64, 0))) level.setBlock(pos, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        ServerPlayer player = holding(level, Multiblocks.WRENCH);
        use(player, new BlockPos(1, 64, 1));
        use(player, new BlockPos(1, 64, 1));
        // The far corner (2, 64, 2) of the 3 by 3 grid holds part 8, the last of nine.
        assertEquals(8, level.getBlockState(new BlockPos(2, 64, 2)).getValue(Metatable.PART));
        assertEquals(1, Metatable.state(level, new BlockPos(0, 64, 0), true));
        level.sneaking = true;
        use(player, new BlockPos(2, 64, 0));
        // Crouching with the wrench on a part turns that part back into a plain crafting table.
        assertEquals(Blocks.CRAFTING_TABLE.defaultBlockState(), level.getBlockState(new BlockPos(2, 64, 0)));
        // With a fourth row, two grids hold the middle table: nothing is assembled.
        level.sneaking = false;
        // The row at z 3 lets both the grid from z 0 to 2 and the grid from z 1 to 3 contain the
        // clicked table.
        for (int x = 0; x < 3; x++) level.setBlock(new BlockPos(x, 64, 3), Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        use(player, new BlockPos(1, 64, 1));
        assertEquals("sanctuary.multiblock.ambiguous", level.messages.getLast());
        // A second use does not pick either grid, and the table stays plain.
        use(player, new BlockPos(1, 64, 1));
        assertEquals(Blocks.CRAFTING_TABLE.defaultBlockState(), level.getBlockState(new BlockPos(1, 64, 1)));

        BlockState piston = Blocks.PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, Direction.UP).setValue(PistonBaseBlock.EXTENDED, false);
        BlockPos center = new BlockPos(1, 70, 1);
        // Nine pistons facing up fill the cells around the centre; one use on a corner cell is
        // enough to assemble them.
        for (int part = 0; part < 9; part++) level.setBlock(SuperPistons.cell(center, Direction.UP, part, 0), piston, 3);
        use(player, new BlockPos(0, 70, 0));
        assertNotNull(BuiltInRegistries.BLOCK.getValue(SanctuaryMod.id("super_piston")));
        assertEquals(SuperPistons.SUPER_PISTON, level.getBlockState(center).getBlock());
        // Assembled at once: the player is told so, not asked to confirm as for a previewed cube.
        assertEquals("sanctuary.multiblock.assembled", level.messages.getLast());
        // SuperPistons.center recovers the centre from another corner cell's position and state.
        assertEquals(center, SuperPistons.center(new BlockPos(2, 70, 2), level.getBlockState(new BlockPos(2, 70, 2))));
    }

    @Test
    void superPistonHeadSlidesOutAndBackAsSourceMovingBlocks() {
        // What the collision and pick mixins read: the head extends as a source moving block, and
        // the last retraction turns the base into a retracting source that takes the head in.
        MapLevel level = tickingLevel();
        BlockPos center = new BlockPos(1, 70, 1);
        BlockState base = superPiston(level, center);
        SuperPistonController controller = new SuperPistonController(center, base);
        BlockPos head = center.above();
        level.setBlock(head, Blocks.STONE.defaultBlockState(), 3);
        // step with true extends and returns true.
        assertTrue(SuperPistons.step(level, center, level.getBlockState(center), controller, true));
        // The stone in front is pushed one block on.
        assertTrue(level.getBlockEntity(head.above()) instanceof PistonMovingBlockEntity pushed && !pushed.isSourcePiston()
                && pushed.getMovedState().is(Blocks.STONE));
        // The head position holds the extending source moving block carrying HEAD, and the
        // controller keeps that position in pending.
        assertTrue(level.getBlockEntity(head) instanceof PistonMovingBlockEntity moving && moving.isSourcePiston()
                && moving.isExtending() && moving.getMovedState().getBlock() == SuperPistons.HEAD);
        assertTrue(controller.pending.contains(head));
        // With false it retracts: the base becomes a retracting source whose moved state is the
        // unextended super piston.
        assertTrue(SuperPistons.step(level, center, level.getBlockState(center), controller, false));
        assertTrue(level.getBlockEntity(center) instanceof PistonMovingBlockEntity moving && moving.isSourcePiston()
                && !moving.isExtending() && moving.getMovedState().getBlock() == SuperPistons.SUPER_PISTON
                && !moving.getMovedState().getValue(PistonBaseBlock.EXTENDED));
        // sourceItem for the moving base is a plain piston.
        assertEquals(Items.PISTON, SuperPistonBlocks.sourceItem(level, center, level.getBlockState(center)).getItem());
    }

    /** A level where every position ticks, as a loaded one does. */
    private static MapLevel tickingLevel() {
        // Only shouldTickBlocksAt is overridden, so every other MapLevel behaviour stays as in the
        // other tests.
        return new MapLevel() {
            @Override
            public boolean shouldTickBlocksAt(BlockPos pos) {
                return true;
            }
        };
    }

    /** The nine parts of an assembled super piston facing up around center; its base state. */
    private static BlockState superPiston(MapLevel level, BlockPos center) {
        BlockState base = SuperPistons.SUPER_PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, Direction.UP);
        // Each of the nine cells gets the base state with its own PART index, 0 to 8.
        for (int part = 0; part < 9; part++) level.setBlock(SuperPistons.cell(center, Direction.UP, part, 0), base.setValue(SuperPistonBlocks.PART, part), 3);
        return base;
    }

    @Test
    void superPistonDoesNotExtendIntoAnImmovableBlock() {
        MapLevel level = tickingLevel();
        BlockPos center = new BlockPos(1, 70, 1);
        BlockState base = superPiston(level, center);
        // A metatable block sits where the head would go.
        level.setBlock(center.above(), Metatable.BLOCK.defaultBlockState(), 3);
        // step returns false, and the metatable stays in place, unpushed.
        assertFalse(SuperPistons.step(level, center, level.getBlockState(center), new SuperPistonController(center, base), true));
        assertSame(Metatable.BLOCK, level.getBlockState(center.above()).getBlock());
    }
}
