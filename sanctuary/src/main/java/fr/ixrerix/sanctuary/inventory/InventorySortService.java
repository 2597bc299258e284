/*
 * Handles a client request to sort either the hotbar or the storage rows of a player's Sanctuary
 * inventory on the server. register declares the three payload types and a receiver that runs sort
 * on the server thread, resends menu contents and answers with an Ack. sort drops stale or
 * replayed requests using per-player sequence numbers and checks that the request still matches
 * the player's progression revision and the open menu. Only then does it rewrite any slots. Stacks
 * are merged by item and components, ordered by registry id and laid back out as full stacks.
 */
package fr.ixrerix.sanctuary.inventory;

import com.google.common.collect.MapMaker;

import fr.ixrerix.sanctuary.building.BuildingManager;
import fr.ixrerix.sanctuary.mining.MiningManager;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class InventorySortService {
    /**
     * Last accepted sequence number per player. Weak keys let an entry go with its player object,
     * and disconnect removes it explicitly. A missing entry counts as 0, so the first request must
     * carry a sequence above 0.
     */
    private static final Map<ServerPlayer,Integer> SEQUENCES =
        new MapMaker().weakKeys().makeMap();
    private InventorySortService() {}

    public static void register() {
        PayloadTypeRegistry.clientboundConfiguration().register(
            InventorySortPayloads.Capability.TYPE,
            InventorySortPayloads.Capability.CODEC
        );
        PayloadTypeRegistry.serverboundPlay().register(
            InventorySortPayloads.Sort.TYPE, InventorySortPayloads.Sort.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
            InventorySortPayloads.Ack.TYPE, InventorySortPayloads.Ack.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            InventorySortPayloads.Sort.TYPE, (request, context) -> {
                // The receiver callback hands the work to the server thread with execute, so
                // inventory and menu access happen there.
                context.server().execute(() -> {
                    ServerPlayer player = context.player();
                    boolean accepted = sort(player, request);
                    // Full state is sent for both accepted and rejected requests, so the client
                    // view is resynchronized either way.
                    player.containerMenu.broadcastFullState();
                    // When another menu is open, the inventory menu is resent too, because sort
                    // writes the player's inventory directly.
                    if (player.containerMenu != player.inventoryMenu)
                        player.inventoryMenu.broadcastFullState();
                    // The Ack echoes the request's sequence together with the outcome.
                    ServerPlayNetworking.send(player,
                        new InventorySortPayloads.Ack(
                            request.sequence(), accepted));
                });
            });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            SEQUENCES.remove(handler.player));
    }

    public static boolean sort(
        ServerPlayer player, InventorySortPayloads.Sort request
    ) {
        // Sequences must strictly increase: after 5 is recorded, another 5 or a 3 is refused. The
        // new value is stored before the other checks, so a request refused below still uses up
        // its sequence.
        if (request.sequence() <= SEQUENCES.getOrDefault(player, 0))
            return false;
        SEQUENCES.put(player, request.sequence());
        ProgressionService.Session session =
            ProgressionService.session(player.level().getServer());
        ProgressRecord progress = ProgressEffects.get(player);
        AbstractContainerMenu menu = player.containerMenu;
        // The request's revision, menu id and state id must all equal the server's current values,
        // and the cursor must be empty. The cast requires the open menu to implement
        // SanctuaryExtendedInventoryMenu. Only the STORAGE and HOTBAR zones are accepted.
        if (session == null || !session.healthy || progress == null
            || !progress.sorting() || !player.isAlive()
            || player.isSpectator()
            || request.revision() != progress.revision()
            || request.menu() != menu.containerId
            || request.state() != menu.getStateId()
            || !menu.stillValid(player) || !menu.getCarried().isEmpty()
            || !((SanctuaryExtendedInventoryMenu) menu)
                .sanctuary$hasExtendedInventory()
            || !SanctuaryOverflowAccess.of(player).readable()
            || request.zone() != InventorySortPayloads.STORAGE
            && request.zone() != InventorySortPayloads.HOTBAR)
            return false;

        boolean hotbar = request.zone() == InventorySortPayloads.HOTBAR;
        ArrayList<Integer> slots = new ArrayList<>();
        // The hotbar zone takes raw slots 0 to 8. Storage rows instead map each logical index row
        // * 9 + col through HotbarRows.physicalAddress.
        if (hotbar) for (int col = 0; col < 9; col++) slots.add(col);
        else for (int index = 1; index <= progress.inventoryRows(); index++) {
            // Rows are visited cyclically starting at row 1, so row 0 comes
            // last; the selected hotbar row is skipped.
            int row = index % progress.inventoryRows();
            if (row == HotbarRows.selected(player)) continue;
            for (int col = 0; col < 9; col++)
                slots.add(HotbarRows.physicalAddress(player, row * 9 + col));
        }
        // No slots are left when, for example, one row is unlocked and it is the selected hotbar
        // row.
        if (slots.isEmpty()) return false;
        Inventory inventory = player.getInventory();

        /* Read every stack before replacing any slot. Stacks whose current
         * count exceeds the stricter stack limit abort the sort. Equality
         * uses both item and data components. */
        ArrayList<Group> groups = new ArrayList<>();
        for (int slot : slots) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            // The limit is the smaller of the item's own maximum and the inventory's cap. Refusing
            // here leaves everything untouched, since no slot has been written yet.
            int limit = Math.min(stack.getMaxStackSize(),
                inventory.getMaxStackSize(stack));
            if (limit <= 0 || stack.getCount() > limit) return false;
            Group group = null;
            for (Group existing : groups)
                if (ItemStack.isSameItemSameComponents(existing.sample, stack)) {
                    group = existing;
                    break;
                }
            // The sample is a copy, so replacing slots later cannot change it. The group keeps the
            // limit of the first stack seen.
            if (group == null) groups.add(group = new Group(stack.copy(), limit));
            // addExact throws ArithmeticException instead of wrapping if a total overflows.
            group.count = Math.addExact(group.count, stack.getCount());
        }
        // Ordering uses the registry id string, so "minecraft:apple" comes before
        // "minecraft:stone". Groups of the same item with different components keep their
        // first-seen order, because List.sort is stable.
        groups.sort(Comparator.comparing(group ->
            BuiltInRegistries.ITEM.getKey(group.sample.getItem()).toString()));
        ArrayList<ItemStack> result = new ArrayList<>();
        // Each group is cut into limit-sized stacks: a count of 150 with limit 64 gives 64, 64 and
        // 22.
        for (Group group : groups)
            for (int remaining = group.count; remaining > 0;
                remaining -= Math.min(remaining, group.limit))
                result.add(group.sample.copyWithCount(
                    Math.min(remaining, group.limit)));
        // If the packed stacks outnumber the slots, the sort is refused before anything is
        // written.
        if (result.size() > slots.size()) return false;
        while (result.size() < slots.size()) result.add(ItemStack.EMPTY);
        // Mining and building are interrupted only after every check has passed, so a refused
        // request leaves them running.
        MiningManager.interrupt(player);
        BuildingManager.interrupt(player);
        // Every listed slot is written, including those that get EMPTY, so leftover stacks are
        // cleared.
        for (int i = 0; i < slots.size(); i++)
            inventory.setItem(slots.get(i), result.get(i));
        inventory.setChanged();
        return true;
    }

    /**
     * One merged item kind: sample fixes the item and components, and count sums every matching
     * slot.
     */
    private static final class Group {
        final ItemStack sample; final int limit; int count;
        Group(ItemStack sample, int limit) {
            this.sample = sample; this.limit = limit;
        }
    }
}
