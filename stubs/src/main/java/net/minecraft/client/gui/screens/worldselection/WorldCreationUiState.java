// Stand-in for Minecraft's WorldCreationUiState: only what Sanctuary calls.
package net.minecraft.client.gui.screens.worldselection;

public class WorldCreationUiState {
    private WorldTypeEntry worldType = new WorldTypeEntry(null);

    private WorldCreationContext settings;

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public record WorldTypeEntry(net.minecraft.core.Holder<net.minecraft.world.level.levelgen.presets.WorldPreset> preset) {
    }
    /** Changes the selected dimensions through a function of the registries and the current dimensions. */
    public interface DimensionsUpdater { net.minecraft.world.level.levelgen.WorldDimensions apply(net.minecraft.core.RegistryAccess registries, net.minecraft.world.level.levelgen.WorldDimensions dimensions); }
    public void setSettings(WorldCreationContext settings) { this.settings = settings; }
    /**
     * Registries are passed as null here; Minecraft passes the world's registries.
     */
    public void updateDimensions(DimensionsUpdater updater) { if (settings != null) settings = settings.withDimensions(updater.apply(null, settings.selectedDimensions())); }
}
