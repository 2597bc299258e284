/*
 * Runs the mod start through Launcher.start, then reads the registries it should have filled.
 * These are the two entity types, the familiar's default attributes and the springboard block
 * instance. They also include both grave menus, payload ids in the serverbound, clientbound and
 * configuration registries, server receivers and attachment ids. Ids are checked either through
 * SanctuaryMod.id or as strings with the "sanctuary:" prefix.
 */
package fr.ixrerix.sanctuary.cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.companion.CompanionSlimeBlock;
import java.util.List;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

/** What the start registers for companions, familiars and cosmetics, arenas, boats, the inventory and graves. */
class CompanionAndCosmeticRegistrationsTest {
    /**
     * Maps each registered payload type to its id string, such as "sanctuary:carry_drop", so
     * lookups can use plain literals.
     */
    private static List<String> ids(PayloadTypeRegistry<?> registry) {
        return registry.types().stream().map(type -> type.id().toString()).toList();
    }

    @Test
    void theStartRegistersTheirTypesMenusPayloadsAndListeners() {
        // Must run first: every assertion below reads registries that only the start fills.
        Launcher.start();
        for (String entity : List.of("familiar", "companion_projectile"))
            assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(SanctuaryMod.id(entity)), entity);
        assertTrue(FabricDefaultAttributeRegistry.REGISTERED.containsKey(FamiliarService.TYPE), "familiar attributes");
        // assertSame requires the exact block instance held by CompanionSlimeBlock, not merely
        // some block under that id.
        assertSame(CompanionSlimeBlock.BLOCK, BuiltInRegistries.BLOCK.getValue(SanctuaryMod.id("slime_springboard")));
        assertTrue(BuiltInRegistries.MENU.containsKey(SanctuaryMod.id("grave")));
        assertTrue(BuiltInRegistries.MENU.containsKey(SanctuaryMod.id("grave_inventory")));
        List<String> requests = List.of("companion_action", "familiar_order", "familiar_xp_transfer", "familiar_duel_request",
                "arena_request", "head_cosmetic_interact", "head_sign_write", "carry_drop", "hotbar_rotate", "inventory_sort");
        List<String> serverbound = ids(PayloadTypeRegistry.serverboundPlay());
        // Receivers are keyed by payload type; they are mapped to id strings the same way so both
        // lists compare alike.
        List<String> handled = ServerPlayNetworking.receivers().keySet().stream().map(type -> type.id().toString()).toList();
        // Each request must be declared serverbound and also have a receiver; a type declared
        // without a handler fails the second assertion, whose message names it.
        for (String request : requests) {
            assertTrue(serverbound.contains("sanctuary:" + request), request);
            assertTrue(handled.contains("sanctuary:" + request), request + " has a receiver");
        }
        List<String> clientbound = ids(PayloadTypeRegistry.clientboundPlay());
        for (String view : List.of("companion_snapshot", "familiar_battle", "familiar_duel_view", "arena_view",
                "head_block_editor", "hotbar_ack", "inventory_sort_ack", "chicken_boat_settings_v1"))
            assertTrue(clientbound.contains("sanctuary:" + view), view);
        // Configuration-phase payloads are checked with containsAll, so one missing id fails
        // without saying which.
        assertTrue(ids(PayloadTypeRegistry.clientboundConfiguration()).containsAll(List.of("sanctuary:accessories_v1",
                "sanctuary:familiar_combat_v1", "sanctuary:companion_powers_v2", "sanctuary:inventory_sorting_v1")));
        for (String attachment : List.of("companion_powers", "appearance", "carried", "familiar_xp_receipt", "familiar_duel_receipt"))
            assertTrue(AttachmentRegistry.registered().containsKey(SanctuaryMod.id(attachment)), attachment);
    }
}
