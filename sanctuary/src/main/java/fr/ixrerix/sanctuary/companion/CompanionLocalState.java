/*
 * Holds static fields for the local player's companion: species, config, the tick it becomes
 * ready, a surefoot end tick and a combat-controls flag. They are set elsewhere and reset by
 * clear, and passive reads them to decide which species is active for a client-side player.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.SpawnEggItem;

/** Client-side mirror of the local player's companion state. */
public final class CompanionLocalState {
    public static CompanionType species;
    public static CompanionConfig config = CompanionConfig.DEFAULT;
    public static long readyTick;
    public static long surefootUntil;
    public static boolean combatControls;

    private CompanionLocalState() {
    }

    public static CompanionType passive(final Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Server players use the authoritative service state.
            return CompanionService.passive(serverPlayer);
        }
        // Combat controls suppress the passive companion on the client.
        if (combatControls) {
            return null;
        }
        // After combat controls are checked, species is returned only if the config and the
        // species entry are enabled, game time has reached readyTick, and the familiar accessory
        // slot holds a spawn egg whose entity type id resolves to that same species. Any other
        // case gives null.
        if (species == null || !config.enabled() || !config.entry(species).enabled()
                || player.level().getGameTime() < readyTick) {
            return null;
        }
        var egg = AccessoryAccess.of(player).getItem(AccessoryContainer.FAMILIAR);
        return egg.getItem() instanceof SpawnEggItem
                && CompanionType.find(BuiltInRegistries.ENTITY_TYPE.getKey(SpawnEggItem.getType(egg)).toString()) == species
                        ? species : null;
    }

    public static void clear() {
        species = null;
        // Since game time never reaches Long.MAX_VALUE, passive keeps returning null until a new
        // readyTick is set.
        readyTick = Long.MAX_VALUE;
        config = CompanionConfig.DEFAULT;
        surefootUntil = 0;
    }
}
