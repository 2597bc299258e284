/*
 * Handles client requests to rotate which inventory row sits in the hotbar. The receiver runs
 * rotate on the server thread, then always resends menu contents, the selected row and an Ack,
 * whether or not the request was accepted. rotate drops stale or repeated sequence numbers, then
 * requires the request to match the player's open menu, state id and progress revision. Only after
 * those checks does it swap rows through HotbarRows.select.
 */
package fr.ixrerix.sanctuary.inventory;

import com.google.common.collect.MapMaker;

import fr.ixrerix.sanctuary.building.BuildingManager;
import fr.ixrerix.sanctuary.mining.MiningManager;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class HotbarService {
    // Last accepted request sequence per player; older or repeated requests are rejected.
    private static final Map<ServerPlayer, Integer> SEQUENCES = new MapMaker().weakKeys().makeMap();

    private HotbarService() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundConfiguration()
                .register(HotbarPayloads.Capability.TYPE, HotbarPayloads.Capability.CODEC);
        PayloadTypeRegistry.serverboundPlay()
                .register(HotbarPayloads.Rotate.TYPE, HotbarPayloads.Rotate.CODEC);
        PayloadTypeRegistry.clientboundPlay()
                .register(HotbarPayloads.Ack.TYPE, HotbarPayloads.Ack.CODEC);
        PayloadTypeRegistry.clientboundPlay()
                .register(HotbarPayloads.State.TYPE, HotbarPayloads.State.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(
                HotbarPayloads.Rotate.TYPE,
                (payload, context) -> context.server().execute(() -> {
                    boolean accepted = rotate(context.player(), payload);
                    // Full state goes out even on rejection so the client gets the server's real
                    // slot contents; the inventory menu is sent too when another menu is open.
                    context.player().containerMenu.broadcastFullState();
                    if (context.player().containerMenu != context.player().inventoryMenu) {
                        context.player().inventoryMenu.broadcastFullState();
                    }
                    send(context.player());
                    ServerPlayNetworking.send(
                            context.player(),
                            new HotbarPayloads.Ack(payload.sequence(), accepted)
                    );
                })
        );
        // Also clears the player's sequence entry on disconnect; weak keys would otherwise drop it
        // only once the player object is collected.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                SEQUENCES.remove(handler.player)
        );
    }

    public static boolean rotate(
            ServerPlayer player,
            HotbarPayloads.Rotate request
    ) {
        // The sequence must exceed the last stored value, defaulting to 0, so the first accepted
        // one is 1. It is stored before the checks below, so a rejected request still uses up its
        // number.
        if (request.sequence() <= SEQUENCES.getOrDefault(player, 0)) {
            return false;
        }
        SEQUENCES.put(player, request.sequence());

        ProgressRecord progress = ProgressEffects.get(player);
        ProgressionService.Session session =
                ProgressionService.session(player.level().getServer());
        AbstractContainerMenu menu = player.containerMenu;
        // The cast assumes the open menu implements SanctuaryExtendedInventoryMenu. Widening to
        // long before Math.abs stops Integer.MIN_VALUE from staying negative, so only 1 and -1
        // pass.
        if (session == null
                || !session.healthy
                || progress == null
                || !player.isAlive()
                || player.isSpectator()
                || request.revision() != progress.revision()
                || request.menu() != menu.containerId
                || request.state() != menu.getStateId()
                || !menu.stillValid(player)
                || !menu.getCarried().isEmpty()
                || Math.abs((long) request.direction()) != 1L
                || !((SanctuaryExtendedInventoryMenu) menu)
                .sanctuary$hasExtendedInventory()
                || !SanctuaryOverflowAccess.of(player).readable()) {
            return false;
        }

        int rows = progress.inventoryRows();
        // With fewer than two rows nothing can rotate.
        if (rows < 2) {
            return false;
        }

        // Ongoing mining, building and item use stop before the hotbar contents change.
        MiningManager.interrupt(player);
        BuildingManager.interrupt(player);
        player.stopUsingItem();
        int selected = HotbarRows.selected(player);
        // floorMod wraps within 0..rows-1: with 4 rows and row 0 selected, direction 1 gives
        // floorMod(-1, 4) = 3 and -1 gives 1.
        HotbarRows.select(
                player,
                Math.floorMod(selected - request.direction(), rows)
        );
        return true;
    }

    public static void send(ServerPlayer player) {
        // Skips clients that have not registered to receive State.
        if (ServerPlayNetworking.canSend(player,
                HotbarPayloads.State.TYPE)) {
            ServerPlayNetworking.send(
                    player,
                    new HotbarPayloads.State(HotbarRows.selected(player))
            );
        }
    }
}
