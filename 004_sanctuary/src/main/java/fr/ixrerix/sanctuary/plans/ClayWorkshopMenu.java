/*
 * Builds the clay workshop menu, where a player turns clay into a statue item shaped like a chosen
 * voxel sculpture. A sculpture arrives in a Select payload and is applied through select(). Clay
 * goes in the single input slot. refresh() combines the selection with that clay and puts the
 * resulting statue item in the result slot. Taking the statue uses up one clay, which triggers
 * another refresh. When the menu is built without a level, selection and refresh do nothing, and
 * the permission checks only ask whether the player is alive.
 */
package fr.ixrerix.sanctuary.plans;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.building.ColoredBricks;

import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ClayWorkshopMenu extends AbstractContainerMenu {
    /** Sculpture selected in the workshop menu, or none. */
    public record Select(int menu, UUID token, VoxelSculpture sculpture) implements CustomPacketPayload {
        /**
         * The encoder writes the menu id, the token and a presence flag. If a sculpture is
         * present, it then writes the model id and name (each capped at 128 characters), the three
         * dimensions as single bytes, the cell count, and each cell as a short key plus an int
         * color. The decoder reads the same fields in the same order, with dimensions read
         * unsigned so they fall in 0..255.
         */
        public static final Type<Select> TYPE = new Type<>(SanctuaryMod.id("clay_model"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Select> CODEC = StreamCodec.of((buffer, packet) -> {
            buffer.writeVarInt(packet.menu); buffer.writeUUID(packet.token);
            buffer.writeBoolean(packet.sculpture != null);
            if (packet.sculpture == null) return;
            VoxelSculpture model = packet.sculpture;
            buffer.writeUtf(model.modelId(), 128); buffer.writeUtf(model.name(), 128);
            buffer.writeByte(model.width()); buffer.writeByte(model.height()); buffer.writeByte(model.depth());
            buffer.writeVarInt(model.cells().size());
            for (VoxelSculpture.Cell cell : model.cells()) { buffer.writeShort(cell.key()); buffer.writeInt(cell.color()); }
        }, buffer -> {
            int menu = buffer.readVarInt(); UUID token = buffer.readUUID();
            if (!buffer.readBoolean()) return new Select(menu, token, null);
            String model = buffer.readUtf(128), name = buffer.readUtf(128);
            int width = buffer.readUnsignedByte(), height = buffer.readUnsignedByte(), depth = buffer.readUnsignedByte();
            int count = buffer.readVarInt();
            // The count is checked before the array is allocated, so a count of 0 or 10,000 fails
            // decoding. A count of 3 gives a packed array of length 6, laid out as key, color,
            // key, color.
            if (count < 1 || count > 4096) throw new IllegalArgumentException("sculpture_limit");
            int[] packed = new int[count * 2];
            for (int index = 0; index < count; index++) { packed[index * 2] = buffer.readUnsignedShort(); packed[index * 2 + 1] = buffer.readInt(); }
            return new Select(menu, token, VoxelSculpture.unpack(model, name, width, height, depth, packed));
        });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Holds the workshop block position and a token, which the codec encodes in that order.
     */
    public record View(BlockPos pos, UUID token) {
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((buffer, view) -> { buffer.writeBlockPos(view.pos); buffer.writeUUID(view.token); },
                buffer -> new View(buffer.readBlockPos(), buffer.readUUID()));
    }

    /**
     * Overriding setChanged routes every change to the clay slot through slotsChanged, so the
     * result is rebuilt whenever the input changes.
     */
    private final SimpleContainer input = new SimpleContainer(1) { @Override public void setChanged() { super.setChanged(); ClayWorkshopMenu.this.slotsChanged(this); } };
    private final SimpleContainer result = new SimpleContainer(1);
    private final Level level; public final View view;
    /**
     * lastClay is the copy of the input taken at the last refresh. broadcastChanges compares
     * against it to catch input changes that did not go through setChanged.
     */
    private VoxelSculpture selected; private ItemStack lastClay = ItemStack.EMPTY;
    /**
     * Starting at -100 ticks means the 4-tick throttle in select never blocks the first selection.
     */
    private long lastSelection = -100L;

    /**
     * Leaves level null. With no level, stillValid only checks that the player is alive, mayCraft
     * returns true once stillValid passes, and refresh and select return early.
     */
    public ClayWorkshopMenu(int id, Inventory inventory, View view) { this(id, inventory, view, null); }

    public ClayWorkshopMenu(int id, Inventory inventory, View view, Level level) {
        super(Statuary.MENU, id); this.view = view; this.level = level;
        // The input slot accepts only items for which clay() is true.
        addSlot(new Slot(input, 0, 222, 92) { @Override public boolean mayPlace(ItemStack item) { return clay(item); } });
        addSlot(new Slot(result, 0, 282, 92) {
            @Override public boolean mayPlace(ItemStack item) { return false; }
            // The statue can be taken only while crafting is permitted, clay is still in the
            // input, and a result exists.
            @Override public boolean mayPickup(Player player) { return mayCraft(player) && clay(input.getItem(0)) && !getItem().isEmpty(); }
            // Taking the statue removes exactly one clay. Calling setChanged then reruns refresh,
            // which rebuilds the result for the remaining clay or empties it.
            @Override public void onTake(Player player, ItemStack stack) { input.removeItem(0, 1); input.setChanged(); super.onTake(player, stack); }
        });
        // The player inventory slots follow the two menu slots, so they are indices 2 to 37.
        // quickMoveStack relies on this layout.
        addStandardInventorySlots(inventory, 138, 142);
    }

    /** Tint for each colored clay, indexed by dye color id. */
    private static final int[] CLAY_COLORS = {
            13026504, 13871757, 13869008, 9547978, 13156248, 10667674, 14337245, 7632509,
            11118764, 11060673, 12489187, 10528700, 10787473, 10531993, 11836057, 4474177 };

    /**
     * Returns true for vanilla clay or for the clay item of any colored brick family.
     */
    public static boolean clay(ItemStack stack) {
        return stack.is(Items.CLAY) || ColoredBricks.families().stream().anyMatch(family -> stack.is(family.clay().asItem()));
    }

    /** Plain clay keeps the model as is; colored clay recolors it with its tint. */
    public static VoxelSculpture material(VoxelSculpture model, ItemStack clay) {
        // Returns null when there is no model or the stack is not clay. refresh turns that null
        // into an empty result.
        if (model == null || !clay(clay)) return null;
        if (clay.is(Items.CLAY)) return model;
        for (ColoredBricks.Family family : ColoredBricks.families())
            if (clay.is(family.clay().asItem()))
                return model.color(0xFF000000 | CLAY_COLORS[family.color().getId()]);
        return null;
    }

    public void select(ServerPlayer player, VoxelSculpture sculpture) {
        // A selection is ignored when there is no level, when the player fails stillValid, or when
        // it comes less than 4 game ticks after the last accepted selection.
        if (level == null || !stillValid(player) || level.getGameTime() - lastSelection < 4L) return;
        // Simulates a main-hand use on the top face of the workshop block. If any listener answers
        // anything other than PASS, the selection is vetoed. stillValid is checked again
        // afterwards because the listeners ran in between.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(view.pos), Direction.UP, view.pos, false);
        if (UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit)
                != InteractionResult.PASS || !stillValid(player)) return;
        // Records the time and the selection, rebuilds the result and pushes the new state to the
        // client.
        lastSelection = level.getGameTime(); selected = sculpture; refresh(); broadcastChanges();
    }

    private void refresh() {
        if (level == null) return;
        VoxelSculpture material = material(selected, input.getItem(0));
        // Stores a copy of the input so that later changes to the live stack show up in the
        // comparison in broadcastChanges.
        lastClay = input.getItem(0).copy();
        result.setItem(0, material == null ? ItemStack.EMPTY : StatuaryEntity.item(material));
    }

    /**
     * Only changes to the input container cause a refresh. Changes to the result container do not.
     */
    @Override public void slotsChanged(Container container) { if (container == input) refresh(); super.slotsChanged(container); }
    @Override public void broadcastChanges() { if (level != null && !ItemStack.matches(lastClay, input.getItem(0))) refresh(); super.broadcastChanges(); }
    /**
     * Without a level, being alive is enough. Otherwise the player must be allowed to use the
     * workshop at view.pos.
     */
    @Override public boolean stillValid(Player player) { return level == null ? player.isAlive() : Statuary.allowed(player, level, view.pos); }

    /**
     * Uses the same simulated block use as select, so a listener that vetoes the use also blocks
     * taking the statue.
     */
    private boolean mayCraft(Player player) {
        if (!stillValid(player)) return false;
        if (level == null) return true;
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(view.pos), Direction.UP, view.pos, false);
        return UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit)
                == InteractionResult.PASS && stillValid(player);
    }

    /**
     * Clicks are dropped once the player may no longer use the workshop.
     */
    @Override public void clicked(int slot, int button, ContainerInput input, Player player) { if (stillValid(player)) super.clicked(slot, button, input, player); }
    /**
     * Double-click gathering never draws from the result slot.
     */
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return slot.container != result && super.canTakeItemForPickAll(stack, slot); }
    /**
     * On close, the server hands the clay back to the player. The result is cleared rather than
     * returned, and the selection is dropped.
     */
    @Override public void removed(Player player) { super.removed(player); if (level != null) clearContainer(player, input); result.clearContent(); selected = null; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returns an empty stack for an out-of-range index, a player who fails stillValid, or a
        // slot that cannot be picked up. Because mayPickup is checked first, shift-clicking the
        // result slot passes the same crafting gate as a normal take.
        if (index < 0 || index >= slots.size() || !stillValid(player)) return ItemStack.EMPTY;
        Slot slot = slots.get(index); if (!slot.mayPickup(player) || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        // Menu slots (index 0 or 1) move into player slots 2 to 37, filling from the end. Player
        // slots move only into the input slot, and only if the stack is clay.
        if (index < 2 ? !moveItemStackTo(stack, 2, 38, true) : (!clay(stack) || !moveItemStackTo(stack, 0, 1, false)))
            return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        // For the result slot, onTake runs with the pre-move copy so that one clay is consumed
        // just as in a normal take.
        if (index == 1) slot.onTake(player, copy); return copy;
    }
}
