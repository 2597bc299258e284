/*
 * Tests plan uploads, plan pasting and the clay workshop against a MapLevel, whose blocks map and
 * messages list record the blocks placed and the message keys sent. The upload test feeds
 * PlanService.receive two chunks under one plan id and checks that nothing is placed until the
 * second arrives. The paste test goes through each refusal code that paste returns. The workshop
 * test fills a ClayWorkshopMenu input slot, calls select, and reads the sculpture back from the
 * output slot through StatuaryEntity.
 */
package fr.ixrerix.sanctuary.plans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.MapLevel;
import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Creative plans (chunked upload, paste), the statuary and the clay workshop. */
class PlansTest {
    /**
     * Builds the mod block id from the colour plus "_bricks" and returns that block's default
     * state.
     */
    private static BlockState bricks(String color) {
        return BuiltInRegistries.BLOCK.getValue(SanctuaryMod.id(color + "_bricks")).defaultBlockState();
    }

    /**
     * The player stands at (0, 64, 0), the point the far target at x 500 is measured against.
     */
    private static ServerPlayer creative(MapLevel level) {
        ServerPlayer player = level.player(false);
        player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        player.setPos(0, 64, 0);
        return player;
    }

    @Test
    void uploadedPlanIsPastedOnceAllChunksArrived() {
        MapLevel level = new MapLevel();
        ServerPlayer player = creative(level);
        UUID id = UUID.randomUUID();
        BlockPos origin = new BlockPos(5, 64, 5);
        var first = new BuildPlan.Cell(BlockPos.ZERO, bricks("red"));
        var second = new BuildPlan.Cell(new BlockPos(0, 1, 0), bricks("blue"));
        // After the id and origin come the plan size 1×2×1 (matching the BuildPlan below), the
        // chunk total 2, and this chunk's index 0.
        PlanService.receive(player, new PlanPayload(id, origin, 1, 2, 1, 2, 0, List.of(first)));
        assertTrue(level.blocks.isEmpty());
        PlanService.receive(player, new PlanPayload(id, origin, 1, 2, 1, 2, 1, List.of(second)));
        // Cells are offsets from the origin: ZERO lands on the origin and (0, 1, 0) on the block
        // above it.
        assertEquals(Map.of(origin, bricks("red"), origin.above(), bricks("blue")), level.blocks);
        assertEquals(List.of("sanctuary.plans.result.placed"), level.messages);
        // Pasting the same plan again changes nothing and still succeeds.
        BuildPlan plan = new BuildPlan("Tower", 1, 2, 1, List.of(first, second));
        // The target cells already hold the same states, yet paste returns placed rather than
        // occupied.
        assertEquals("placed", PlanService.paste(player, plan, origin));
    }

    @Test
    void pasteRefusesWithoutCreativeAndOnBadTargets() {
        MapLevel level = new MapLevel();
        ServerPlayer player = creative(level);
        BuildPlan plan = new BuildPlan("One", 1, 1, 1, List.of(new BuildPlan.Cell(BlockPos.ZERO, bricks("red"))));
        // The target lies 500 blocks along x from the player.
        assertEquals("distance", PlanService.paste(player, plan, new BlockPos(500, 64, 0)));
        // Height 400 is above the build limit the bounds check enforces.
        assertEquals("bounds", PlanService.paste(player, plan, new BlockPos(0, 400, 0)));
        level.setBlock(new BlockPos(1, 64, 1), bricks("blue"), 3);
        // The target already holds a blue brick where the plan wants red, so it counts as
        // occupied.
        assertEquals("occupied", PlanService.paste(player, plan, new BlockPos(1, 64, 1)));
        // Blocks without an item (not obtainable in creative) are never pasted.
        BuildPlan head = new BuildPlan("Head", 1, 1, 1, List.of(new BuildPlan.Cell(BlockPos.ZERO, Blocks.PISTON_HEAD.defaultBlockState())));
        // Piston head is a block with no item form.
        assertEquals("restricted_block", PlanService.paste(player, head, new BlockPos(2, 64, 2)));
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        // The same valid plan is refused once the player leaves creative mode.
        assertEquals("creative_only", PlanService.paste(player, plan, new BlockPos(2, 64, 2)));
        // An upload whose chunks disagree is dropped with a failure.
        ServerPlayer other = creative(level);
        UUID id = UUID.randomUUID();
        var cell = new BuildPlan.Cell(BlockPos.ZERO, bricks("red"));
        PlanService.receive(other, new PlanPayload(id, BlockPos.ZERO, 1, 2, 1, 2, 0, List.of(cell)));
        // The second chunk gives a height of 3 where the first gave 2.
        PlanService.receive(other, new PlanPayload(id, BlockPos.ZERO, 1, 3, 1, 2, 1, List.of(cell)));
        assertEquals("sanctuary.plans.result.upload_failed", level.messages.getLast());
        // A width of 300 is refused when the plan is built.
        assertThrows(IllegalArgumentException.class, () -> new BuildPlan("Big", 300, 1, 1, plan.cells()));
    }

    @Test
    void clayWorkshopSculptsTheChosenStatueInTheMaterialPlaced() {
        MapLevel level = new MapLevel();
        BlockPos pos = new BlockPos(2, 64, 2);
        // The workshop sits two blocks from where the player is placed next.
        level.setBlock(pos, Statuary.WORKSHOP.defaultBlockState(), 3);
        ServerPlayer player = level.player(false);
        player.setPos(2, 64, 4);
        var menu = new ClayWorkshopMenu(1, player.getInventory(), new ClayWorkshopMenu.View(pos, UUID.randomUUID(), List.of()), level);
        Item redBricks = BuiltInRegistries.ITEM.getValue(SanctuaryMod.id("red_bricks"));
        // Slot 0 is the input: three red bricks, the material being worked.
        menu.getSlot(0).set(new ItemStack(redBricks, 3));
        // The statue has a dark voxel at the bottom and a light one above it.
        VoxelSculpture statue = VoxelSculpture.of("sanctuary:model/test", "Cat",
                Map.of(BlockPos.ZERO, 0xFF202020, new BlockPos(0, 1, 0), 0xFFE0E0E0));
        // Two fully opaque colours: a bright red and a darker red.
        SculpturePalette palette = new SculpturePalette(List.of(0xFFFF0000, 0xFF400000));
        menu.select(player, statue, redBricks, palette);
        VoxelSculpture made = StatuaryEntity.sculpture(menu.getSlot(1).getItem());
        // The dark voxel takes the dark palette colour and the light one the light colour.
        assertEquals(List.of(0xFF400000, 0xFFFF0000), made.cells().stream().map(VoxelSculpture.Cell::color).toList());
        // Encoding then decoding gives back an equal sculpture.
        assertEquals(made, StatuaryEntity.decode(StatuaryEntity.encode(made)));
        // A second choice within four ticks of the first is ignored.
        menu.select(player, statue, redBricks, new SculpturePalette(List.of(0xFF00FF00)));
        assertEquals(made, StatuaryEntity.sculpture(menu.getSlot(1).getItem()));
        // Four quarter turns bring the sculpture back to where it started.
        assertEquals(made.rotate().rotate().rotate().rotate(), made);

        // Selecting a material other than the one placed gives nothing.
        var other = new ClayWorkshopMenu(2, player.getInventory(), new ClayWorkshopMenu.View(pos, UUID.randomUUID(), List.of()), level);
        other.getSlot(0).set(new ItemStack(redBricks, 1));
        // Red bricks are placed but blue bricks are chosen, so the output slot stays empty.
        other.select(player, statue, BuiltInRegistries.ITEM.getValue(SanctuaryMod.id("blue_bricks")), palette);
        assertTrue(other.getSlot(1).getItem().isEmpty());
        // Plain clay keeps the statue's own colours.
        var clay = new ClayWorkshopMenu(3, player.getInventory(), new ClayWorkshopMenu.View(pos, UUID.randomUUID(), List.of()), level);
        clay.getSlot(0).set(new ItemStack(Items.CLAY));
        clay.select(player, statue, Items.CLAY, palette);
        // With clay, the output holds the original statue and its colours.
        assertEquals(statue, StatuaryEntity.sculpture(clay.getSlot(1).getItem()));
        // A plain item with no sculpture attached gives null.
        assertNull(StatuaryEntity.sculpture(new ItemStack(redBricks)));
        // A palette colour whose top (alpha) byte is zero is refused.
        assertThrows(IllegalArgumentException.class, () -> new SculpturePalette(List.of(0x00FF0000)));
        // unpack refuses this four-int array for a 1×1×1 model.
        assertThrows(IllegalArgumentException.class, () -> VoxelSculpture.unpack("m", "n", 1, 1, 1, new int[] {0, 1, 0, 2}));
    }
}
