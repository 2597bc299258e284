// Stand-in for Minecraft's AbstractButton: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.client.input.MouseButtonEvent;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }
    public abstract void onPress(net.minecraft.client.input.InputWithModifiers input);
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event.buttonInfo()); }
}
