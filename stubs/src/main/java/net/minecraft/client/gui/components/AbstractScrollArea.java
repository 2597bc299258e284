// Stand-in for Minecraft's AbstractScrollArea: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractScrollArea extends AbstractWidget {
    private double scrollAmount;
    public AbstractScrollArea(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }
    public double scrollAmount() { return scrollAmount; }
    public void setScrollAmount(double amount) { scrollAmount = Math.clamp(amount, 0, maxScrollAmount()); }
    public int maxScrollAmount() { return Math.max(0, contentHeight() - height); }
    protected abstract int contentHeight();
}
