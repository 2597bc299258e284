// Stand-in for JEI's IGuiContainerHandler: only what Sanctuary calls.
package mezz.jei.api.gui.handlers;

public class IGuiContainerHandler {
}
