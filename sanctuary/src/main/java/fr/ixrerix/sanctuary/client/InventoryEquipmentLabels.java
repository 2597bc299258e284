/*
 * Maps the fixed menu slot numbers of the equipment slots to translatable labels.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.network.chat.Component;

/** Labels for the equipment slots, by menu slot index. */
public final class InventoryEquipmentLabels {
    private InventoryEquipmentLabels() {}

    public static Component label(int menuSlot) {
        final String key = switch (menuSlot) {
            case 5 -> "armor_head";
            case 6 -> "armor_chest";
            case 7 -> "armor_legs";
            case 8 -> "armor_feet";
            case 45 -> "offhand";
            case 64 -> "familiar";
            case 65 -> "cape";
            case 66 -> "cosmetics";
            // Any other slot gets no key, so label returns null rather than a component.
            default -> null;
        };
        return key == null ? null : Component.translatable("screen.sanctuary.inventory." + key);
    }
}
