/*
 * Shows a filtered page of a machine's stock in a chest-style menu. The server builds a View
 * listing which stock slots match the search text and section, and the constructor swaps the first
 * 27 or 54 chest slots for slots bound to those indices. On the client, which has no stock, these
 * slots sit on a placeholder container so the layout matches. A Change payload asks for another
 * page, query or section, which is served by closing and reopening the menu.
 */
package fr.ixrerix.sanctuary.multiblock;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryTransfer;
import fr.ixrerix.sanctuary.mixin.MultiblockFurnaceAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Une page du menu ne montre que les slots du groupe retenus par la recherche et la section. */
public final class MultiblockMenu extends ChestMenu {
    /**
     * heat and progress are the values carried by the two data slots added in the constructor.
     */
    public final View view; public final MultiblockContainer stock; public final BlockPos anchor; public int heat; public int progress;
    public int displaySlots() { return view.furnace ? 27 : 54; }
    /**
     * indices lists the stock slot numbers shown on this page, in display order; decoding reads at
     * most 54 of them and a query of at most 64 characters.
     */
    public record View(boolean furnace, int page, int pages, String query, int section, int[] indices) {
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of(
                (b,v) -> { b.writeBoolean(v.furnace); b.writeVarInt(v.page); b.writeVarInt(v.pages); b.writeUtf(v.query, 64); b.writeVarInt(v.section); b.writeVarIntArray(v.indices); },
                b -> new View(b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readUtf(64), b.readVarInt(), b.readVarIntArray(54)));
    }
    /**
     * A client request for a new page, query or section. localizedItems lists item registry ids
     * that view counts as matching the query, at most 4096 on decode.
     */
    public record Change(int menu, int page, String query, int section, int[] localizedItems) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Change> TYPE = new CustomPacketPayload.Type<>(SanctuaryMod.id("multiblock_view_v1"));
        public Change(int menu, int page, String query, int section) { this(menu, page, query, section, new int[0]); }
        public static final StreamCodec<RegistryFriendlyByteBuf, Change> CODEC = StreamCodec.of(
                (b,p) -> { b.writeVarInt(p.menu); b.writeVarInt(p.page); b.writeUtf(p.query, 64); b.writeVarInt(p.section); b.writeVarIntArray(p.localizedItems()); },
                b -> new Change(b.readVarInt(), b.readVarInt(), b.readUtf(64), b.readVarInt(), b.readVarIntArray(4096)));
        public Type<Change> type() { return TYPE; }
    }

    public MultiblockMenu(int id, Inventory inv, View view) { this(id, inv, view, null, BlockPos.ZERO); }
    public MultiblockMenu(int id, Inventory inv, View view, MultiblockContainer stock, BlockPos anchor) {
        // The chest menu is built over a throwaway 54-slot container, with 3 rows for furnaces and
        // 6 otherwise, and its display slots are then replaced.
        super(Multiblocks.MENU, id, inv, new SimpleContainer(54), view.furnace ? 3 : 6);
        this.view = view;
        this.stock = stock;
        this.anchor = anchor.immutable();
        for (int i = 0; i < displaySlots(); i++) {
            Slot old = slots.get(i);
            // Display slots past the end of indices stay disabled: nothing can be placed in them
            // or taken from them.
            boolean enabled = i < view.indices.length;
            int index = enabled ? view.indices[i] : -1;
            // With stock present, the furnace result section gets a FurnaceResultSlot on that
            // index's furnace cell and local slot. Every other case gets a stock slot whose
            // placement follows the stock's canPlaceItem.
            Slot replacement = enabled && stock != null ? (view.furnace && view.section == 2
                    ? new FurnaceResultSlot(inv.player, stock.cell(index), stock.local(index), old.x, old.y)
                    : new Slot(stock, index, old.x, old.y) { @Override public boolean mayPlace(ItemStack s) { return MultiblockMenu.this.stock.canPlaceItem(getContainerSlot(), s); } }) : new Slot(getContainer(), i, old.x, old.y) { @Override public boolean mayPlace(ItemStack s) { return enabled && (!view.furnace || view.section != 2) && super.mayPlace(s); } @Override public boolean mayPickup(Player p) { return enabled; } };
            // The replacement keeps the old slot's menu index, so click numbers still line up.
            replacement.index = i;
            slots.set(i, replacement);
        }
        // On the client, set writes the received values into heat and progress.
        addDataSlot(new DataSlot(){ public int get(){return heat;} public void set(int n){heat=n;} });
        addDataSlot(new DataSlot(){ public int get(){return progress;} public void set(int n){progress=n;} });
    }
    public static View view(MultiblockContainer stock, int wanted, String query, int section) {
        return view(stock, wanted, query, section, new int[0]);
    }
    public static View view(MultiblockContainer stock, int wanted, String query, int section, int[] localizedItems) {
        HashSet<Integer> translated = new HashSet<>(); for (int id : localizedItems) translated.add(id);
        // Strips the query, cuts it to 64 characters and clamps section to 0..2.
        query = query.strip(); if (query.length() > 64) query = query.substring(0, 64); section = Math.clamp(section, 0, 2);
        String needle = query.toLowerCase(Locale.ROOT); ArrayList<Integer> indices = new ArrayList<>();
        // A furnace machine lists only stock slots whose index modulo 3 equals the section, so
        // with 81 stock slots a section holds 27 and fits one page.
        for (int i = 0; i < stock.getContainerSize(); i++) if (!stock.machine.furnace() || i % 3 == section) {
            ItemStack s = stock.getItem(i);
            // An empty needle keeps every slot, empty ones included. Otherwise a non-empty stack
            // matches by listed item id, by its lowercase display name, or by a registry key
            // containing the needle.
            if (needle.isEmpty() || !s.isEmpty() && (translated.contains(BuiltInRegistries.ITEM.getId(s.getItem())) || s.getHoverName().getString().toLowerCase(Locale.ROOT).contains(needle) || BuiltInRegistries.ITEM.getKey(s.getItem()).toString().contains(needle))) indices.add(i);
        }
        // Pages hold 54 entries and there is always at least one: 0 matches gives 1 page, 55 gives
        // (55 + 53) / 54 = 2, and a requested page 5 is then clamped to 1.
        int pages = Math.max(1, (indices.size() + 53) / 54); int page = Math.clamp(wanted, 0, pages - 1);
        return new View(stock.machine.furnace(), page, pages, query, section, indices.stream().skip(page * 54L).limit(54).mapToInt(Integer::intValue).toArray());
    }
    public void change(ServerPlayer p, int page, String query, int section) { change(p, page, query, section, new int[0]); }
    public void change(ServerPlayer p, int page, String query, int section, int[] localizedItems) {
        // Does nothing when the menu is invalid, when the cursor holds a stack, or on a client
        // menu without stock. The slot layout is fixed at construction, so a new view means
        // reopening through Multiblocks.open.
        if (!stillValid(p) || !getCarried().isEmpty() || stock == null) return;
        p.doCloseContainer(); Multiblocks.open(p, stock.machine, anchor, page, query, section, localizedItems);
    }
    @Override public void broadcastChanges() {
        // Stock indices 0, 3, ..., 78 reach the 27 furnace cells. Heat is summed and capped at
        // Short.MAX_VALUE, and progress is the highest percentage among the cells, so progress 50
        // of total 200 gives 25.
        if (stock != null && stock.machine.furnace() && Multiblocks.ready(stock.level, stock.machine)) {
            int total = 0;
            int max = 0;
            for (int i = 0; i < 81; i += 3) {
                MultiblockFurnaceAccess furnace = (MultiblockFurnaceAccess) stock.cell(i);
                total += furnace.sanctuary$heat();
                max = Math.max(max, furnace.sanctuary$progress() * 100 / Math.max(1, furnace.sanctuary$total()));
            }
            heat = Math.min(Short.MAX_VALUE, total);
            progress = max;
        }
        super.broadcastChanges();
    }
    /**
     * On the server the player must be alive, in the stock's level, within 8 blocks of the
     * anchor's centre (64 squared), and pass both the stock's own check and
     * Multiblocks.accessible. A client menu only checks that the player is alive.
     */
    @Override public boolean stillValid(Player p){ return p.isAlive() && (stock == null || p.level() == stock.level && p.distanceToSqr(Vec3.atCenterOf(anchor)) <= 64 && stock.stillValid(p) && p instanceof ServerPlayer server && Multiblocks.accessible(server, stock.machine)); }
    /**
     * Every click re-checks validity, so a click made after the player has left range is ignored.
     */
    @Override public void clicked(int slot, int button, ContainerInput input, Player p){ if (stillValid(p)) super.clicked(slot, button, input, p); }
    @Override public ItemStack quickMoveStack(Player p, int index){
        if (index < 0 || index >= slots.size() || !stillValid(p) || stock == null) return ItemStack.EMPTY;
        Slot slot = slots.get(index); if (!slot.mayPickup(p)) return ItemStack.EMPTY; ItemStack source = slot.getItem(); if (source.isEmpty()) return ItemStack.EMPTY; ItemStack original = source.copy();
        // From a display slot, items go to the player slots that follow the display slots. From
        // the player inventory, they go to temporary slots covering every stock index of the
        // current section across all pages, each honouring canPlaceItem.
        boolean moved = index < displaySlots() ? SanctuaryInventoryTransfer.move(source, slots.subList(displaySlots(), slots.size()))
                : SanctuaryInventoryTransfer.move(source, java.util.stream.IntStream.range(0, stock.getContainerSize())
                        .filter(i -> !stock.machine.furnace() || i % 3 == view.section)
                        .<Slot>mapToObj(i -> new Slot(stock, i, 0, 0) { @Override public boolean mayPlace(ItemStack s) { return MultiblockMenu.this.stock.canPlaceItem(i, s); } }).toList());
        if (!moved) return ItemStack.EMPTY;
        // Only display slots get onQuickCraft. An emptied source clears its slot, otherwise the
        // slot is marked changed, and onTake runs either way.
        if (index < displaySlots()) slot.onQuickCraft(source, original);
        if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(p, source);
        return original;
    }
}
