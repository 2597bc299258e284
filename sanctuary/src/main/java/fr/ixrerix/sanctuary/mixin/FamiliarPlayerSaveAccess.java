/*
 * Invokes the player list's private save method for one server player, so that player's data can
 * be written on demand.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface FamiliarPlayerSaveAccess {
    @Invoker("save")
    void sanctuary$saveDuelPlayer(ServerPlayer player);
}
