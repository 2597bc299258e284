/*
 * A menu that turns a block item into a sculpture item: slot 0 holds the material, slot 1 shows
 * the result, and slots 2 to 10 are the hotbar. The client sends a Select with a sculpture,
 * material and palette. On the server, select checks it, caches the derived look in
 * selectedResult, and refresh rebuilds the result slot whenever the input changes. Taking the
 * result uses up one input item. An instance built with a null level is the client-side copy,
 * which skips the server checks. View holds the workshop position, a token and the allowed statue
 * model ids.
 */
package fr.ixrerix.sanctuary.plans;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ClayWorkshopMenu extends AbstractContainerMenu {
    /**
     * Slot indices for moveItemStackTo, with the end excluded: after the two menu slots, they
     * cover the nine hotbar slots.
     */
    public static final int HOTBAR_START = 2, HOTBAR_END = 11;
    public static final int HOTBAR_X = 75, HOTBAR_Y = 176;
    /**
     * The codec caps the list at 1024 ids of at most 128 characters each.
     */
    public record View(BlockPos pos, UUID token, List<String> statues) {
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((b, p) -> {
            b.writeBlockPos(p.pos); b.writeUUID(p.token); b.writeVarInt(p.statues.size());
            for (String id : p.statues) b.writeUtf(id, 128);
        }, b -> {
            BlockPos pos = b.readBlockPos(); UUID token = b.readUUID(); int n = b.readVarInt();
            if (n < 0 || n > 1024) throw new IllegalArgumentException("statue_discoveries");
            List<String> ids = new ArrayList<>(n); for (int i = 0; i < n; i++) ids.add(b.readUtf(128));
            return new View(pos, token, ids);
        });
        public View { statues = List.copyOf(statues); }
    }
    /**
     * The codec encodes a null palette as an empty color array and decodes an empty array back to
     * null. A flag marks whether a sculpture follows.
     */
    public record Select(
        int menu, UUID token, VoxelSculpture sculpture, Item material, SculpturePalette palette)
        implements CustomPacketPayload {
        public static final Type<Select> TYPE = new Type<>(SanctuaryMod.id("clay_model"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Select> CODEC =
            StreamCodec.of((b, p) -> {
                b.writeVarInt(p.menu); b.writeUUID(p.token);
                // The material goes as a raw registry id, and the reader rejects ids outside the
                // registry's size.
                b.writeVarInt(BuiltInRegistries.ITEM.getId(p.material));
                b.writeVarIntArray(p.palette == null ? new int[0] : p.palette.colors().stream().mapToInt(Integer::intValue).toArray());
                b.writeBoolean(p.sculpture != null);
                if (p.sculpture == null) return;
                VoxelSculpture s = p.sculpture;
                b.writeUtf(s.modelId(), 128); b.writeUtf(s.name(), 128);
                // The dimensions are single bytes, read back unsigned, so each one lies between 0
                // and 255.
                b.writeByte(s.width()); b.writeByte(s.height()); b.writeByte(s.depth());
                b.writeVarInt(s.cells().size());
                for (VoxelSculpture.Cell c : s.cells()) { b.writeShort(c.key()); b.writeInt(c.color()); }
            }, b -> {
                int menu = b.readVarInt(); UUID token = b.readUUID(); int itemId = b.readVarInt();
                if (itemId < 0 || itemId >= BuiltInRegistries.ITEM.size()) throw new IllegalArgumentException("sculpture_material");
                Item material = BuiltInRegistries.ITEM.byId(itemId);
                // At most 256 palette colors are accepted.
                int[] colors = b.readVarIntArray(256);
                SculpturePalette palette = colors.length == 0 ? null :
                    new SculpturePalette(Arrays.stream(colors).boxed().toList());
                if (!b.readBoolean()) return new Select(menu, token, null, material, palette);
                String model = b.readUtf(128), name = b.readUtf(128);
                int w = b.readUnsignedByte(), h = b.readUnsignedByte(), d = b.readUnsignedByte(), n = b.readVarInt();
                // Between 1 and 4096 cells are allowed; each cell is an unsigned short key plus an
                // int color, interleaved into one array for VoxelSculpture.unpack.
                if (n < 1 || n > 4096) throw new IllegalArgumentException("sculpture_limit");
                int[] packed = new int[n * 2];
                for (int i = 0; i < n; i++) { packed[i * 2] = b.readUnsignedShort(); packed[i * 2 + 1] = b.readInt(); }
                return new Select(menu, token, VoxelSculpture.unpack(model, name, w, h, d, packed), material, palette);
            });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public final View view;
    private final Level level;
    /**
     * Forwarding setChanged to slotsChanged makes every input edit rebuild the result slot.
     */
    private final SimpleContainer input = new SimpleContainer(1) {
        @Override public void setChanged() { super.setChanged(); slotsChanged(this); }
    };
    private final SimpleContainer result = new SimpleContainer(1);
    /**
     * selectedResult caches appearance(selected, selectedMaterial, selectedPalette), so it is only
     * recomputed when one of those changes.
     */
    private VoxelSculpture selected, selectedResult;
    /**
     * lastMaterial is a snapshot of the input, used by broadcastChanges to catch edits that bypass
     * setChanged.
     */
    private ItemStack lastMaterial = ItemStack.EMPTY;
    private Item selectedMaterial = Items.AIR;
    private SculpturePalette selectedPalette;
    /**
     * Starting at -100 lets the first selection pass the 4-tick throttle even at game time 0,
     * since 0 - (-100) = 100.
     */
    private long lastSelection = -100L;

    /**
     * This is the client-side constructor, with a null level.
     */
    public ClayWorkshopMenu(int id, Inventory inv, View view) { this(id, inv, view, null); }

    public ClayWorkshopMenu(int id, Inventory inv, View view, Level level) {
        super(Statuary.MENU, id); this.view = view; this.level = level;
        addSlot(new Slot(input, 0, 222, 106) {
            @Override public boolean mayPlace(ItemStack stack) { return material(stack); }
        });
        addSlot(new Slot(result, 0, 282, 106) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            // On the server, the input must still match the selected material, and the use-block
            // veto is checked again on every pickup.
            @Override public boolean mayPickup(Player p) { return mayCraft(p) && material(input.getItem(0))
                && (level == null || input.getItem(0).is(selectedMaterial)) && !getItem().isEmpty(); }
            // Removing one input calls setChanged, which triggers refresh: the result is rebuilt
            // if material remains, or emptied otherwise.
            @Override public void onTake(Player p, ItemStack stack) { input.removeItem(0, 1); input.setChanged(); super.onTake(p, stack); }
        });
        addInventoryHotbarSlots(inv, HOTBAR_X, HOTBAR_Y);
    }

    /**
     * Accepts a non-empty block item whose container component is missing or holds no items, so a
     * filled container item is refused.
     */
    public static boolean material(ItemStack item) {
        if (item.isEmpty() || !(item.getItem() instanceof BlockItem)) return false;
        ItemContainerContents contents = item.get(DataComponents.CONTAINER);
        return contents == null || contents.nonEmptyItems().iterator().hasNext() == false;
    }

    public static VoxelSculpture appearance(VoxelSculpture source, Item material, SculpturePalette palette) {
        // Clay keeps the sculpture's own colors; any other material is recolored, so a non-clay
        // call needs a non-null palette.
        return material == Items.CLAY ? source : palette.apply(source);
    }

    public void select(
        ServerPlayer p, VoxelSculpture sculpture, Item material, SculpturePalette palette) {
        // Requests less than 4 ticks after the last accepted one are dropped.
        if (level == null || !stillValid(p) || level.getGameTime() - lastSelection
            < 4L) return;
        // Other mods may veto the interaction at the workshop position.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(view.pos), Direction.UP, view.pos, false);
        if (UseBlockCallback.EVENT.invoker()
            .interact(p, level, InteractionHand.MAIN_HAND, hit) != InteractionResult.PASS || !stillValid(p)) return;
        // The throttle timestamp is set only after the veto check, so vetoed requests do not start
        // the cooldown.
        lastSelection = level.getGameTime();
        // A non-null sculpture needs an allowed model, an input matching the requested material
        // and a palette; a null sculpture clears the selection.
        if (sculpture != null && (!StatueDiscoveries.allowedModel(sculpture.modelId(), view.statues)
            || !material(input.getItem(0)) || !input.getItem(0).is(material)
            || palette == null)) return;
        if (!Objects.equals(selected, sculpture) || selectedMaterial != material
            || !Objects.equals(selectedPalette, palette))
            selectedResult = sculpture == null || palette == null ? null : appearance(sculpture, material, palette);
        // broadcastChanges pushes the rebuilt result slot to the client right away.
        selected = sculpture; selectedMaterial = material; selectedPalette = palette; refresh(); broadcastChanges();
    }

    private void refresh() {
        if (level == null) return;
        ItemStack item = input.getItem(0);
        // The cached result is only shown while the input is still the selected material.
        VoxelSculpture sculpture = material(item) && item.is(selectedMaterial) ? selectedResult : null;
        lastMaterial = item.copy();
        result.setItem(0, sculpture == null ? ItemStack.EMPTY : StatuaryEntity.item(sculpture));
    }
    @Override public void slotsChanged(Container container) { if (container == input) refresh(); super.slotsChanged(container); }
    @Override public void broadcastChanges() {
        // Catches input changes that did not go through setChanged by comparing with the snapshot.
        if (level != null && !ItemStack.matches(lastMaterial, input.getItem(0))) refresh();
        super.broadcastChanges();
    }
    @Override public boolean stillValid(Player p) {
        // The client copy only checks that the player is alive; the server defers to
        // Statuary.allowed for the workshop position.
        return level == null ? p.isAlive() : Statuary.allowed(p, level, view.pos);
    }
    /**
     * Repeats the same use-block veto as select, so a listener can block each pickup of the
     * result.
     */
    private boolean mayCraft(Player p) {
        if (!stillValid(p)) return false; if (level == null) return true;
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(view.pos), Direction.UP, view.pos, false);
        return UseBlockCallback.EVENT.invoker()
            .interact(p, level, InteractionHand.MAIN_HAND, hit) == InteractionResult.PASS && stillValid(p);
    }
    @Override public void clicked(int slot, int button, ContainerInput input, Player p) {
        // Drops clicks from invalid players, indices past the slot list, and negative indices
        // other than -1 and -999.
        if (!stillValid(p) || slot >= slots.size() || (slot < -1 && slot != -999)) return;
        // For a swap, the button is a hotbar index and must lie between 0 and 8.
        if (input == ContainerInput.SWAP && (button < 0 || button >= 9)) return;
        super.clicked(slot, button, input, p);
    }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Keeps double-click collecting from pulling, and so crafting, from the result slot.
        return slot.container != result && super.canTakeItemForPickAll(stack, slot);
    }
    @Override public void removed(Player p) {
        // On the server, input items go back to the player, while the result is discarded rather
        // than returned.
        super.removed(p); if (level != null) clearContainer(p, input); result.clearContent(); selected = null;
    }
    @Override public ItemStack quickMoveStack(Player p, int index) {
        if (index < 0 || index >= slots.size() || !stillValid(p)) return ItemStack.EMPTY;
        Slot slot = slots.get(index); if (!slot.mayPickup(p) || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(); ItemStack copy = stack.copy();
        // Menu slots move into the hotbar, filling from the end; hotbar stacks only move into the
        // input, and only when they are valid material.
        if (index < 2) { if (!moveItemStackTo(stack, HOTBAR_START, HOTBAR_END, true)) return ItemStack.EMPTY; }
        else {
            if (!material(stack) || !moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        // Shift-clicking the result goes through onTake so that one input item is still used up.
        if (index == 1) slot.onTake(p, copy); return copy;
    }
}
