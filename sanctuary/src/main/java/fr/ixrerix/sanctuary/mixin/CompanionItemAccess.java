/*
 * Gives read access to an item entity's target UUID field, exposed under the name pickupOwner.
 */
package fr.ixrerix.sanctuary.mixin;

import java.util.UUID;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemEntity.class)
public interface CompanionItemAccess
{
	@Accessor("target")
	UUID sanctuary$pickupOwner();
}
