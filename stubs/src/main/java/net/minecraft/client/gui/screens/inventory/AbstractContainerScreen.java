// Stand-in for Minecraft's AbstractContainerScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public abstract class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen implements MenuAccess<T> {
    protected net.minecraft.world.inventory.Slot hoveredSlot;

    protected int leftPos;

    protected int topPos;

    protected int imageWidth;

    protected int imageHeight;

    /**
     * Does nothing in this stub; Minecraft's version sends the slot click on to the server.
     */
    protected void slotClicked(net.minecraft.world.inventory.Slot slot, int index, int button, net.minecraft.world.inventory.ContainerInput type) {
    }
    protected final T menu;
    protected int inventoryLabelY;
    protected final Component playerInventoryTitle;
    public AbstractContainerScreen(T menu, Inventory inventory, Component title) { this(menu, inventory, title, 176, 166); }
    public AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) { super(title); this.menu = menu; this.playerInventoryTitle = Component.translatable("container.inventory"); this.imageWidth = imageWidth; this.imageHeight = imageHeight; this.inventoryLabelY = imageHeight - 94; }
    @Override protected void init() { leftPos = (width - imageWidth) / 2; topPos = (height - imageHeight) / 2; }
    @Override public T getMenu() { return menu; }
    @Override public final void tick() { containerTick(); }
    protected void containerTick() { }
    /**
     * This stub's screen never calls these three hooks and draws no slots, labels or tooltips,
     * unlike Minecraft's.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { }
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { }
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) { }
    @Override public boolean isPauseScreen() { return false; }
}
