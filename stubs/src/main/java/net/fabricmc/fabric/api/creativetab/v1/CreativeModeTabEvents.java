// Stand-in for Fabric's CreativeModeTabEvents: one event per creative tab, keeping its listeners.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> BY_TAB = new LinkedHashMap<>();

    private CreativeModeTabEvents() {
    }

    public static synchronized Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return BY_TAB.computeIfAbsent(tab, key -> EventFactory.createArrayBacked(ModifyOutput.class, listeners -> output -> {
            for (ModifyOutput listener : listeners) {
                listener.modifyOutput(output);
            }
        }));
    }

    /** The per-tab events made so far (the launcher prints their listeners). */
    public static synchronized Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> events() {
        return Map.copyOf(BY_TAB);
    }

    @FunctionalInterface
    public interface ModifyOutput {
        void modifyOutput(FabricCreativeModeTabOutput output);
    }
}
