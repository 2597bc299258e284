package fr.ixrerix.sanctuary.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the player list's save for a single player. */
@Mixin(PlayerList.class)
public interface StarterPlayerSaveAccess {
    /**
     * Saves a single player's data without saving the whole list.
     */
    @Invoker("save")
    void sanctuary$saveStarter(ServerPlayer player);
}
