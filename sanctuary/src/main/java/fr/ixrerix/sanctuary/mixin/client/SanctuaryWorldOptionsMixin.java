/*
 * Routes the world creation screen's customize action to the Sanctuary options screen. This
 * happens when the Sanctuary preset is selected and the overworld generator is a
 * SanctuaryChunkGenerator. One hook answers the editor query directly. The other intercepts the
 * editor map lookup made while preset lists are rebuilt, so the customize action stays tied to the
 * Sanctuary editor. Both depend on the same check of the current preset and settings.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.SanctuaryWorldOptionsScreen;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldCreationUiState.class)
public abstract class SanctuaryWorldOptionsMixin {
    /**
     * This is the preset key in the sanctuary namespace, compared against the selected preset.
     */
    @Unique
    private static final ResourceKey<WorldPreset> SANCTUARY_PRESET = ResourceKey.create(
            Registries.WORLD_PRESET, Identifier.fromNamespaceAndPath("sanctuary", "sanctuary"));

    /**
     * A constructor reference to the options screen, shared by both hooks so they return the same
     * editor.
     */
    @Unique
    private static final PresetEditor SANCTUARY_EDITOR = SanctuaryWorldOptionsScreen::new;

    @Inject(method = "getPresetEditor", at = @At("HEAD"), cancellable = true)
    private void sanctuary$worldOptions(CallbackInfoReturnable<PresetEditor> callback) {
        if (sanctuary$hasEditableGenerator()) {
            callback.setReturnValue(SANCTUARY_EDITOR);
        }
    }

    @Redirect(
            method = "updatePresetLists",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object sanctuary$preserveCustomSize(Map<?, ?> editors, Object selectedPreset) {
        // The lookup key arrives wrapped in an Optional, so the preset key is wrapped before
        // comparing; a bare key would never match.
        if (Optional.of(SANCTUARY_PRESET).equals(selectedPreset)
                && sanctuary$hasEditableGenerator()) {
            return SANCTUARY_EDITOR;
        }
        // Every other lookup reaches the editor map unchanged.
        return editors.get(selectedPreset);
    }

    @Unique
    private boolean sanctuary$hasEditableGenerator() {
        WorldCreationUiState state = (WorldCreationUiState) (Object) this;
        Holder<WorldPreset> preset = state.getWorldType().preset();
        // A null preset holder, a different preset, or a different overworld generator each give
        // false, and vanilla's choice then stands.
        return preset != null && preset.is(SANCTUARY_PRESET)
                && state.getSettings().selectedDimensions().overworld()
                        instanceof SanctuaryChunkGenerator;
    }
}
