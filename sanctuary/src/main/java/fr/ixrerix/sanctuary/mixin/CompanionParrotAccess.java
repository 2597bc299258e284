/*
 * Calls the parrot class's static getImitatedSound for a given entity type.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.parrot.Parrot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Parrot.class)
public interface CompanionParrotAccess
{
	@Invoker("getImitatedSound")
	static SoundEvent sanctuary$imitated(final EntityType<?> type)
	{
		// The Mixin invoker replaces this body when the mixin is applied, so the AssertionError is
		// reached only if it was not.
		throw new AssertionError();
	}
}
