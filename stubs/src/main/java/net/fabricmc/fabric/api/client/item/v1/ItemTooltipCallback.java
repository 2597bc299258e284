// Stand-in for Fabric's ItemTooltipCallback: adds item tooltip lines; EVENT keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.client.item.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = EventFactory.createArrayBacked(ItemTooltipCallback.class, listeners -> (stack, tooltipContext, tooltipType, lines) -> {
        for (ItemTooltipCallback listener : listeners) {
            listener.getTooltip(stack, tooltipContext, tooltipType, lines);
        }
    });

    void getTooltip(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.Item.TooltipContext tooltipContext, net.minecraft.world.item.TooltipFlag tooltipType, java.util.List<net.minecraft.network.chat.Component> lines);
}
