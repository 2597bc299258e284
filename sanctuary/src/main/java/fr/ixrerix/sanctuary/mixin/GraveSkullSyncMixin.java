/*
 * Adds the grave marker to the update tag that a grave skull sends to clients.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.grave.GraveService;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.entity.SkullBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SkullBlockEntity.class)
abstract class GraveSkullSyncMixin {
    @Inject(method = "getUpdateTag", at = @At("RETURN"))
    private void sanctuary$marker(HolderLookup.Provider registries, CallbackInfoReturnable<CompoundTag> ci) {
        SkullBlockEntity skull = (SkullBlockEntity) (Object) this;
        if (!GraveService.isGrave(skull)) return;
        // Only the CUSTOM_DATA component is copied, so clients get the marker without the rest of
        // the skull's components.
        DataComponentMap marker = DataComponentMap.builder()
                .set(DataComponents.CUSTOM_DATA, skull.components().get(DataComponents.CUSTOM_DATA))
                .build();
        // Encoded with registry-aware NBT ops and stored under "components", replacing any value
        // the tag already held under that key. If encoding fails, getOrThrow throws rather than
        // sending the tag without the marker.
        ci.getReturnValue().put("components", DataComponentMap.CODEC
                .encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), marker)
                .getOrThrow());
    }
}
