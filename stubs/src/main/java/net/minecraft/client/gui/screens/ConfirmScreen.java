// Stand-in for Minecraft's ConfirmScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class ConfirmScreen extends Screen {
    protected final it.unimi.dsi.fastutil.booleans.BooleanConsumer callback;
    protected final net.minecraft.network.chat.Component message;
    /**
     * Adds no buttons in this stub, so the callback is never called; Minecraft's screen calls it
     * with true or false from its buttons.
     */
    public ConfirmScreen(it.unimi.dsi.fastutil.booleans.BooleanConsumer callback, net.minecraft.network.chat.Component title, net.minecraft.network.chat.Component message) { super(title); this.callback = callback; this.message = message; }
}
