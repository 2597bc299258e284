// Stand-in for Fabric's ClientTooltipComponentCallback: turns tooltip data into a client tooltip component; EVENT keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

@FunctionalInterface
public interface ClientTooltipComponentCallback {
    Event<ClientTooltipComponentCallback> EVENT = EventFactory.createArrayBacked(ClientTooltipComponentCallback.class, listeners -> (data) -> {
        for (ClientTooltipComponentCallback listener : listeners) {
            net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent result = listener.getComponent(data);
            if (result != null) {
                return result;
            }
        }
        return null;
    });

    net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent getComponent(net.minecraft.world.inventory.tooltip.TooltipComponent data);
}
