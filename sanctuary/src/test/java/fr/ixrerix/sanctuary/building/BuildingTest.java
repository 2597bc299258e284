/*
 * Checks the multi-block building plane, the reach granted by building rank, the placement
 * orientation captured at click time, and the coloured brick families. The plane tests call
 * BuildPlane.positions directly for a floor and a wall, and the gesture tests confirm that a
 * player without the skill gets no plan and no active session. The reach test binds a record with
 * seven building purchases and compares the build range, the pick range and within() before and
 * after. The brick test starts the mod, checks the item registry for each dye colour and reads the
 * order of the coloured blocks creative tab.
 */
package fr.ixrerix.sanctuary.building;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.MapLevel;
import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Multi-block placement (the plane of targets), building reach and placement orientation, coloured bricks. */
class BuildingTest {
    @Test
    void buildingPlanePlacesRingsAroundTheAnchorAndIsRefusedWithoutTheSkill() {
        BlockPos anchor = new BlockPos(10, 64, 10);
        // Radius 1 on an upward face gives area(1) positions in a 3 by 3 square at y 64, with the
        // anchor first and its four Manhattan-distance-1 neighbours next.
        List<BlockPos> floor = BuildPlane.positions(anchor, Direction.UP, Direction.NORTH, 1);
        assertEquals(BuildingLimits.area(1), floor.size());
        assertEquals(anchor, floor.getFirst());
        assertTrue(floor.stream().allMatch(pos -> pos.getY() == 64 && Math.abs(pos.getX() - 10) <= 1 && Math.abs(pos.getZ() - 10) <= 1));
        assertTrue(floor.subList(1, 5).stream().allMatch(pos -> pos.distManhattan(anchor) == 1));
        // On a wall facing north the plane stands upright in x and y.
        List<BlockPos> wall = BuildPlane.positions(anchor, Direction.NORTH, Direction.SOUTH, 2);
        // Radius 2 gives 25 positions, a 5 by 5 square, all at z 10 because the plane is upright.
        assertEquals(25, wall.size());
        assertTrue(wall.stream().allMatch(pos -> pos.getZ() == 10));
        // Radius 8 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> BuildPlane.positions(anchor, Direction.UP, Direction.NORTH, 8));

        MapLevel level = new MapLevel();
        ServerPlayer player = level.player(false);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(BlockPos.ZERO), Direction.UP, BlockPos.ZERO, false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE));
        // With an apple in hand there is nothing to place, so plan returns null.
        assertNull(BuildSelection.plan(player, hit, 1));
        // Without the building skill a gesture starts nothing.
        BuildingManager.handle(player, new BuildingPayload(1, true, BlockPos.ZERO, 3));
        assertFalse(BuildingManager.active(player));
        // Asking for 9 with a limit of 2 gives 2.
        assertEquals(2, BuildingLimits.requested(9, 2));
    }

    @Test
    void buildingRankExtendsReachAndPlacementKeepsThePlannedOrientation(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        // An untrained builder reaches less than the vanilla 4.5 blocks.
        assertEquals(3.0, BuildReach.range(ana));
        // Seven building purchases, with the matching rank fields of the record also set to 7.
        List<ProgressRecord.Purchase> bought = new ArrayList<>();
        for (int i = 0; i < 7; i++) bought.add(new ProgressRecord.Purchase("2026-01-01T00:00:00Z", "building", 1));
        ProgressEffects.bind(ana, new ProgressRecord(9, 0, 7, 0, 0, 0, 0, 7, 0, false, false, false, false, false, false, bought));
        // At rank 7 the build range is 6.0.
        assertEquals(6.0, BuildReach.range(ana));
        // Picking reaches the build range only with a block in either hand; else the vanilla 4.5 (mining rank 0 is shorter).
        assertEquals(4.5, BuildReach.pickRange(ana));
        ana.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(new net.minecraft.world.item.BlockItem(
                net.minecraft.world.level.block.Blocks.STONE, new net.minecraft.world.item.Item.Properties())));
        // A block item in the off hand is enough to lift the pick range from 4.5 to the build
        // range of 6.0.
        assertEquals(6.0, BuildReach.pickRange(ana));
        ana.setPos(0, 64, 0);
        // Standing at the origin with a range of 6, the block at x 5 is within reach and the block
        // at x 8 is not.
        assertTrue(BuildReach.within(ana, new BlockPos(5, 64, 0), 0));
        assertFalse(BuildReach.within(ana, new BlockPos(8, 64, 0), 0));

        BlockHitResult hit = new BlockHitResult(new Vec3(1.5, 65, 0.5), Direction.UP, new BlockPos(1, 64, 0), false);
        // The view is captured at yaw 90 and the yaw is then reset to 0; the captured horizontal
        // direction stays WEST, so placement follows the view from the click and not the player's
        // current facing.
        ana.setYRot(90);
        var view = PlacementOrientation.View.capture(ana);
        ana.setYRot(0);
        var context = new BlockPlaceContext(ana, InteractionHand.MAIN_HAND, ItemStack.EMPTY, hit);
        // Inside with() for the same hit, current(context) returns the captured view; outside it
        // current is null, and for a context aimed at block 3, 64, 0 it is null even inside
        // with().
        assertSame(view, PlacementOrientation.with(ana, hit, view, () -> PlacementOrientation.current(context)));
        assertEquals(Direction.WEST, view.horizontal());
        assertNull(PlacementOrientation.current(context));
        var elsewhere = new BlockPlaceContext(ana, InteractionHand.MAIN_HAND, ItemStack.EMPTY,
                new BlockHitResult(new Vec3(3.5, 65, 0.5), Direction.UP, new BlockPos(3, 64, 0), false));
        assertNull(PlacementOrientation.with(ana, hit, view, () -> PlacementOrientation.current(elsewhere)));
    }

    @Test
    void colouredBricksExistInEveryDyeColourAndAreListedInOrder() {
        Launcher.start();
        // One brick family per dye colour.
        assertEquals(DyeColor.values().length, ColoredBricks.families().size());
        for (DyeColor color : DyeColor.values()) {
            // Each colour needs seven items: bricks, slab, stairs, wall, clay block, clay ball and
            // single brick.
            for (String shape : List.of("_bricks", "_brick_slab", "_brick_stairs", "_brick_wall", "_clay", "_clay_ball", "_brick")) {
                assertTrue(BuiltInRegistries.ITEM.containsKey(SanctuaryMod.id(color.getName() + shape)), color + shape);
            }
        }
        FabricCreativeModeTabOutput tab = new FabricCreativeModeTabOutput();
        // Fires the mod's listener for the coloured blocks tab into a bare output so the entry
        // order can be read.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COLORED_BLOCKS).invoker().modifyOutput(tab);
        var white = ColoredBricks.families().stream().filter(f -> f.color() == DyeColor.WHITE).findFirst().orElseThrow();
        var lightGray = ColoredBricks.families().stream().filter(f -> f.color() == DyeColor.LIGHT_GRAY).findFirst().orElseThrow();
        // The tab starts with white bricks and then light gray bricks; white stairs sit at the
        // index equal to the number of colours, which fits one run of bricks per colour before the
        // stairs begin.
        assertEquals(List.of(white.bricks(), lightGray.bricks()), tab.entries().subList(0, 2));
        assertEquals(white.stairs(), tab.entries().get(DyeColor.values().length));
    }
}
