// Stand-in for JEI's IGuiContainerHandler: only what Sanctuary calls.
package mezz.jei.api.gui.handlers;

public interface IGuiContainerHandler<T extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>> {
    default java.util.List<net.minecraft.client.renderer.Rect2i> getGuiExtraAreas(T screen) { return java.util.List.of(); }
}
