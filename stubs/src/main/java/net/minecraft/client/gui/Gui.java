// Stand-in for Minecraft's Gui: only what Sanctuary calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;
    public Screen screen() { return screen; }
    /** Opens a screen (null closes it): the old one is removed, the new one is initialised. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(320, 240);
    }
}
