/*
 * Routes the server's handling of container packets from one player through HeadBlockService. Each
 * of the six packet handlers is wrapped whole, so the vanilla handler runs only inside the
 * callback handed to HeadBlockService.inMenu, together with the menu the player has open at that
 * moment. Separately, each menu validity check made by this listener goes to
 * HeadBlockService.validMenu, which gets the vanilla check as a callback and supplies the result.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.cosmetics.HeadBlockService;

import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket;
import net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class HeadBlockPacketsMixin {
    @Shadow
    public ServerPlayer player;

    /**
     * The menu is read when the packet arrives and before the vanilla handler runs, so it is the
     * one open at that time even if the handler closes or replaces it.
     */
    @WrapMethod(method = "handleContainerClick")
    private void sanctuary$click(ServerboundContainerClickPacket packet, Operation<Void> original) {
        HeadBlockService.inMenu(this.player.containerMenu, () -> original.call(packet));
    }

    @WrapMethod(method = "handleContainerButtonClick")
    private void sanctuary$button(ServerboundContainerButtonClickPacket packet, Operation<Void> original) {
        HeadBlockService.inMenu(this.player.containerMenu, () -> original.call(packet));
    }

    @WrapMethod(method = "handlePlaceRecipe")
    private void sanctuary$recipe(ServerboundPlaceRecipePacket packet, Operation<Void> original) {
        HeadBlockService.inMenu(this.player.containerMenu, () -> original.call(packet));
    }

    @WrapMethod(method = "handleContainerSlotStateChanged")
    private void sanctuary$slot(ServerboundContainerSlotStateChangedPacket packet, Operation<Void> original) {
        HeadBlockService.inMenu(this.player.containerMenu, () -> original.call(packet));
    }

    @WrapMethod(method = "handleSetBeaconPacket")
    private void sanctuary$beacon(ServerboundSetBeaconPacket packet, Operation<Void> original) {
        HeadBlockService.inMenu(this.player.containerMenu, () -> original.call(packet));
    }

    @WrapMethod(method = "handleRenameItem")
    private void sanctuary$anvil(ServerboundRenameItemPacket packet, Operation<Void> original) {
        HeadBlockService.inMenu(this.player.containerMenu, () -> original.call(packet));
    }

    /**
     * The wildcard method target applies this to each stillValid call in any method of the packet
     * listener, not only the six handlers wrapped above.
     */
    @WrapOperation(method = "*", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;stillValid(Lnet/minecraft/world/entity/player/Player;)Z"))
    private boolean sanctuary$valid(AbstractContainerMenu menu, Player player, Operation<Boolean> original) {
        // The vanilla check is passed in uncalled, so HeadBlockService can return its own answer
        // without ever running it.
        return HeadBlockService.validMenu(menu, player, () -> original.call(menu, player));
    }
}
