// Stand-in for Minecraft's OptionsSubScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.Options;

public abstract class OptionsSubScreen extends net.minecraft.client.gui.screens.Screen {
    protected final net.minecraft.client.gui.screens.Screen lastScreen;
    protected final Options options;
    protected OptionsList list;
    public OptionsSubScreen(net.minecraft.client.gui.screens.Screen lastScreen, Options options, Component title) { super(title); this.lastScreen = lastScreen; this.options = options; }
    /**
     * Builds only the list; Minecraft's version also adds the title, a footer Done button and the
     * layout.
     */
    @Override protected void init() { list = new OptionsList(minecraft, width, this); addOptions(); }
    protected abstract void addOptions();
    @Override public void removed() { options.save(); }
    @Override public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
