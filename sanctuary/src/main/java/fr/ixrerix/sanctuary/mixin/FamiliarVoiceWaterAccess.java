/*
 * Exposes a setter for an entity's private wasTouchingWater flag, so other code can overwrite the
 * in-water state directly.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface FamiliarVoiceWaterAccess {
    @Accessor("wasTouchingWater")
    void sanctuary$voiceInWater(boolean value);
}
