// Stand-in for the host's AbstractSignEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public abstract class AbstractSignEditScreen extends net.minecraft.client.gui.screens.Screen {
    protected final net.minecraft.world.level.block.entity.SignBlockEntity sign;
    protected final net.minecraft.world.level.block.entity.SignTextSlot slot;
    /**
     * Ignores filtered, which Minecraft uses to choose which sign lines are shown.
     */
    public AbstractSignEditScreen(net.minecraft.world.level.block.entity.SignBlockEntity sign, net.minecraft.world.level.block.entity.SignTextSlot slot, boolean filtered) { super(net.minecraft.network.chat.Component.translatable("sign.edit")); this.sign = sign; this.slot = slot; }
}
