package fr.ixrerix.sanctuary.cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SelectableSlotContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Blocks worn on the head that keep working as blocks, and the operator editor for worn technical blocks. */
class HeadBlocksTest {
    /** A block with a block entity, as a command block is. */
    static final class CommandLike extends Block implements EntityBlock {
        CommandLike() { super(BlockBehaviour.Properties.of()); }
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new CommandBlockEntity(); }
    }

    /** A block whose block entity is made later, as a worn block without saved data; it moves freely with the head. */
    static class Hollow extends Block implements EntityBlock {
        Hollow() { super(BlockBehaviour.Properties.of()); }
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }
    }

    /** A worn block that notes whether it reads as powered each time its neighbours change, as a note block does. */
    static final class Listening extends Hollow {
        final List<Boolean> seen = new ArrayList<>();
        @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean moved) {
            // Records what the current session reports as powered at the moment of each neighbour
            // change.
            seen.add(HeadBlockService.current().powered());
        }
    }

    private static final BlockItem COMMAND = new BlockItem(new CommandLike(), new Item.Properties());
    private static final BlockItem HOLLOW = new BlockItem(new Hollow(), new Item.Properties());

    /** A north-facing shelf of 2 rows of 3 slots, as a chiseled bookshelf is. */
    static final class Shelf extends Hollow implements SelectableSlotContainer {
        /**
         * The default facing is north, and the shelf hit test depends on it.
         */
        Shelf() { registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)); }
        /**
         * Two rows of three give 6 slots. Each column is 1/3 of a block wide and each row 1/2 of a
         * block high.
         */
        @Override public int getRows() { return 2; }
        @Override public int getColumns() { return 3; }
    }

    /** An empty cauldron and its filled variant, as the game's cauldron and water cauldron are. */
    private static final AbstractCauldronBlock EMPTY = Registry.register(BuiltInRegistries.BLOCK,
            Identifier.fromNamespaceAndPath("headtest", "cauldron"), new AbstractCauldronBlock(BlockBehaviour.Properties.of()));
    /**
     * Both cauldrons are registered under the headtest namespace when the class loads. The other
     * test blocks are not registered.
     */
    private static final AbstractCauldronBlock FILLED = Registry.register(BuiltInRegistries.BLOCK,
            Identifier.fromNamespaceAndPath("headtest", "water_cauldron"), new AbstractCauldronBlock(BlockBehaviour.Properties.of()));

    @Test
    void aWornBlockRunsAsASessionAtTheHeadUntilTakenOff(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        p.setPos(10, 64, 10);
        // Only the HEAD accessory slot starts a head-block session.
        AccessoryAccess.of(p).setItem(AccessoryContainer.HEAD, new ItemStack(HOLLOW));
        HeadBlockService.Session s = HeadBlockService.session(p);
        assertSame(HOLLOW.getBlock(), s.state.getBlock());
        // The block sits above the eye, raised 0.25. For example, an eye at y 64.8 becomes 65.05,
        // which is block y 65.
        assertEquals(BlockPos.containing(p.getEyePosition().add(0, 0.25, 0)), s.pos());
        // scoped makes at() return the session only while the supplier runs.
        assertSame(s, HeadBlockService.scoped(s, () -> HeadBlockService.at(world.overworld, s.pos())));
        assertNull(HeadBlockService.at(world.overworld, s.pos()), "only in scope");
        p.setPos(20, 64, 10);
        // The session moves only on its own tick; without it, pos() keeps the old block.
        s.tick();
        assertEquals(BlockPos.containing(p.getEyePosition().add(0, 0.25, 0)), s.pos(), "the block follows the head");
        AccessoryAccess.of(p).setItem(AccessoryContainer.HEAD, ItemStack.EMPTY);
        // Once the head slot is empty, the session is no longer valid, and session() gives null.
        assertFalse(s.valid(p));
        assertNull(HeadBlockService.session(p));
    }

    @Test
    void plainBlocksAndItemsAreOnlyCosmetic() {
        // A block with a block entity is handled. Stone and a non-block item stay cosmetic only.
        assertTrue(HeadBlockService.handles(new ItemStack(COMMAND)));
        assertFalse(HeadBlockService.handles(new ItemStack(new BlockItem(Blocks.STONE, new Item.Properties()))));
        assertFalse(HeadBlockService.handles(new ItemStack(Items.APPLE)));
    }

    @Test
    void onlyOperatorsOpenTheEditorOfAWornCommandBlock(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player wearer = world.player(ProgressRecord.INITIAL), guest = world.player(ProgressRecord.INITIAL),
                op = world.player(ProgressRecord.INITIAL);
        // The operator gets both the operator flag and creative mode before the editor opens.
        op.operator = true;
        op.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        AccessoryAccess.of(wearer).setItem(AccessoryContainer.HEAD, new ItemStack(COMMAND));
        HeadBlockService.Session s = HeadBlockService.session(wearer);
        // The guest is refused, and no editor packet is sent to it.
        assertFalse(HeadBlockService.use(guest, wearer, false));
        assertNull(guest.last(HeadBlockEditor.Open.class));
        assertTrue(HeadBlockService.use(op, wearer, false));
        assertEquals(s.pos(), op.last(HeadBlockEditor.Open.class).pos());
        // Edits at the leased position run inside the worn block's session; others run as usual.
        HeadBlockService.Session[] seen = new HeadBlockService.Session[2];
        HeadBlockEditor.packet(op, s.pos(), () -> seen[0] = HeadBlockService.current());
        // The guest's edit at the same position still runs, but outside the session.
        HeadBlockEditor.packet(guest, s.pos(), () -> seen[1] = HeadBlockService.current());
        assertSame(s, seen[0]);
        assertNull(seen[1]);
        // Permission is checked again on each packet, so this action never runs.
        op.operator = false;
        seen[0] = null;
        HeadBlockEditor.packet(op, s.pos(), () -> seen[0] = s);
        assertNull(seen[0], "an edit after losing the permission is dropped");
    }

    @Test
    void aPulseIntoAWornBlockRisesThenFalls(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        Listening block = new Listening();
        AccessoryAccess.of(p).setItem(AccessoryContainer.HEAD, new ItemStack(new BlockItem(block, new Item.Properties())));
        HeadBlockService.Session s = HeadBlockService.session(p);
        HeadBlockService.pulse(p);
        // Six session ticks cover the whole pulse here, so both its rise and its fall are seen.
        for (int i = 0; i < 6; i++) s.tick();
        // The block sees the pulse start, then its end: a second pulse then sounds again.
        assertEquals(List.of(true, false), block.seen);
    }

    @Test
    void aClickOnAWornShelfTakesTheSlotUnderTheAim(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player wearer = world.player(ProgressRecord.INITIAL), actor = world.player(ProgressRecord.INITIAL);
        wearer.setPos(0, 64, 0); // head turned south (yaw 0)
        AccessoryAccess.of(wearer).setItem(AccessoryContainer.HEAD, new ItemStack(new BlockItem(new Shelf(), new Item.Properties())));
        HeadBlockService.Session s = HeadBlockService.session(wearer);
        // The actor faces the wearer from the south and aims at the top row, 0.2 to its own right (east).
        actor.setPos(0.2, 64.68, 2.3125);
        // A yaw of 180 turns the actor north, toward the wearer.
        actor.setYRot(180);
        Vec3 hit = HeadBlockHit.create(s, actor, ItemStack.EMPTY, false).getLocation();
        // Top-right slot (2): on a north face, as the game reads it, that column is nearest the block's west side.
        assertEquals(new Vec3(s.pos().getX() + 1 - 2.5 / 3, s.pos().getY() + 0.75, s.pos().getZ()), hit);
    }

    @Test
    void aWornCauldronEmptiedBackKeepsNoTraceOfItsFilling(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        AccessoryAccess.of(p).setItem(AccessoryContainer.HEAD, new ItemStack(new BlockItem(EMPTY, new Item.Properties())));
        HeadBlockService.Session s = HeadBlockService.session(p);
        s.change(FILLED.defaultBlockState()); // filled with a bucket
        // flushItem writes the session's current state back into the worn item.
        s.flushItem();
        assertSame(FILLED, HeadCosmeticData.state(HeadEquipment.get(p)).getBlock());
        s.change(EMPTY.defaultBlockState()); // emptied again
        // Flushing after emptying overwrites the filled state, so only EMPTY is stored.
        s.flushItem();
        assertSame(EMPTY, HeadCosmeticData.state(HeadEquipment.get(p)).getBlock(), "taken off and worn again, it stays empty");
    }
}
