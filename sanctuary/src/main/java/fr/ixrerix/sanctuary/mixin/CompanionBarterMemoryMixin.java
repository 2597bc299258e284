package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.ixrerix.sanctuary.companion.CompanionService;
import fr.ixrerix.sanctuary.companion.CompanionTrades;
import fr.ixrerix.sanctuary.companion.CompanionType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemEntity.class)
public abstract class CompanionBarterMemoryMixin {

    @WrapMethod(method = "playerTouch")
    private void sanctuary$remember(Player player, Operation<Void> original) {
        ItemEntity entity = (ItemEntity) (Object) this;
        // The stack is copied before pickup, since the pickup shrinks the entity's own stack in
        // place.
        ItemStack stack = entity.getItem().copy();
        // The owner is read before the original call, because a full pickup discards the entity.
        boolean barter = entity.getOwner() instanceof Piglin;
        original.call(player);
        // A barter is only remembered when at least one item was actually taken from a
        // piglin-owned drop; a full pickup discards the entity and gives its stack its count back.
        if (barter && player instanceof ServerPlayer p
                && CompanionService.has(p, CompanionType.PIGLIN)
                && (entity.isRemoved() || entity.getItem().getCount() < stack.getCount())) {
            CompanionTrades.rememberBarter(p, stack);
        }
    }
}
