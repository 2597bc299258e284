/*
 * Checks run in order and each failed one returns early, leaving the component that vanilla's
 * getDisplayName produced.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.ProgressionClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On the client, while progression is active, uses the server's tab-list display name as the player's display name.
 */
@Mixin(Player.class)
public abstract class InhabitantNameMixin {
    @Inject(method = "getDisplayName", at = @At("RETURN"), cancellable = true)
    private void sanctuary$serverDisplayName(CallbackInfoReturnable<Component> callback) {
        // The client-side level check keeps players held by a server-side level from being renamed
        // from client connection data.
        if (!ProgressionClient.active() || !((Player) (Object) this).level().isClientSide()) {
            return;
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // With no connection there is no player list to read, so the vanilla name stays.
        if (connection == null) {
            return;
        }
        PlayerInfo info = connection.getPlayerInfo(((Player) (Object) this).getUUID());
        // A player missing from the list, or listed without a tab-list display name, keeps the
        // vanilla name.
        if (info != null && info.getTabListDisplayName() != null) {
            callback.setReturnValue(info.getTabListDisplayName());
        }
    }
}
