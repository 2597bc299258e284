package fr.ixrerix.sanctuary.inventory;

import net.minecraft.world.entity.player.Player;

/** Implemented by players to expose their Sanctuary overflow container. */
public interface SanctuaryOverflowAccess {
    SanctuaryOverflowContainer sanctuary$overflowContainer();

    /**
     * Throws ClassCastException if the player does not implement this interface.
     */
    static SanctuaryOverflowContainer of(Player player) {
        return ((SanctuaryOverflowAccess) player)
            .sanctuary$overflowContainer();
    }
}
