// Stand-in for JEI's IGuiHandlerRegistration: only what Sanctuary calls.
package mezz.jei.api.registration;

public interface IGuiHandlerRegistration {
    <T extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> screenClass, mezz.jei.api.gui.handlers.IGuiContainerHandler<T> handler);
}
