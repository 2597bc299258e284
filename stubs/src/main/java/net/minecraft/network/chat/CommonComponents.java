// Stand-in for Minecraft's CommonComponents: the shared GUI texts Sanctuary uses.
package net.minecraft.network.chat;

/**
 * Shared GUI texts; with no language loaded, their plain text is the bare translation key.
 */
public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component EMPTY = Component.empty();

    private CommonComponents() {
    }
}
