/*
 * Reaches a player's accessory container by casting the Player to this interface, which it must
 * implement.
 */
package fr.ixrerix.sanctuary.inventory;

import net.minecraft.world.entity.player.Player;

public interface AccessoryAccess {
    AccessoryContainer sanctuary$accessories();

    static AccessoryContainer of(Player player) {
        return ((AccessoryAccess) player).sanctuary$accessories();
    }
}
