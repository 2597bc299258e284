/*
 * Lets a server player with an armed vindicator companion action keep an enemy's blocking item
 * disabled for longer. The wrap sits around the disable call in blockUsingItem. It takes the
 * attacker from the enclosing method's arguments and the defender from the disable call itself.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.companion.CompanionActions;
import fr.ixrerix.sanctuary.companion.CompanionType;
import fr.ixrerix.sanctuary.companion.CompanionWorld;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
public abstract class CompanionShieldMixin
{
	@WrapOperation(method = "blockUsingItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/component/BlocksAttacks;disable(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;FLnet/minecraft/world/item/ItemStack;)V"))
	private void sanctuary$breakGuard(final BlocksAttacks blocking, final ServerLevel level, final LivingEntity defender, float seconds, final ItemStack shield, final Operation<Void> original,
		final ServerLevel context, final LivingEntity attacker, final DamageSource source, final float amount
	)
	{
		// Nothing changes when vanilla would not disable the item (seconds of zero or less), so
		// the armed action is not spent on such a block.
		if (seconds > 0F && attacker instanceof ServerPlayer p)
		{
			final CompanionActions.Armed armed = CompanionActions.armed(p);
			// The armed action is consumed only when it belongs to the vindicator and the defender
			// counts as the player's enemy. The disable then grows by 0.5 seconds against players
			// and 1 second against other entities, so a 5-second disable becomes 5.5 or 6.
			if (armed != null && armed.type() == CompanionType.VINDICATOR && CompanionWorld.enemy(p, defender))
			{
				CompanionActions.consumeArmed(p);
				seconds += defender instanceof Player ? 0.5F : 1F;
			}
		}
		// The original disable runs in every case, with the extended or unchanged duration.
		original.call(blocking, level, defender, seconds, shield);
	}
}
