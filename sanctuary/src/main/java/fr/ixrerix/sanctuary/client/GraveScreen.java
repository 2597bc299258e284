/*
 * Shows a grave menu as a double chest screen with one extra button beside it that switches
 * between two pages. The button's label shows the menu's page plus one and is refreshed every
 * tick. A click sends the server an inventory button id of 1 minus the current page, so page 0
 * asks for page 1 and page 1 asks for page 0. The static register call binds this screen to the
 * grave menu type and adds two gray hint lines to the tooltip of any grave item.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.grave.GraveMenu;
import fr.ixrerix.sanctuary.grave.GraveService;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;

/** Double chest screen plus one page button. */
public final class GraveScreen extends ContainerScreen {
    /**
     * Set in init, so it is null until the screen is first laid out; containerTick checks for that
     * before touching it.
     */
    private Button pageButton;

    public GraveScreen(GraveMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        super.init();
        // Placed 4 pixels right of the chest image, level with its top, 58 by 20 pixels; the label
        // is one-based, so page 0 reads as 1.
        pageButton = addRenderableWidget(Button.builder(GraveService.label("page", ((GraveMenu) menu).page() + 1),
                button -> {
                    // The click is sent only when a game mode exists; otherwise the button does
                    // nothing.
                    if (minecraft.gameMode != null) {
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1 - ((GraveMenu) menu).page());
                    }
                }).bounds(leftPos + imageWidth + 4, topPos, 58, 20).build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (pageButton != null) {
            pageButton.setMessage(GraveService.label("page", ((GraveMenu) menu).page() + 1));
            // The button is disabled while a stack is held on the cursor, so a page switch cannot
            // be asked for in the middle of moving an item.
            pageButton.active = menu.getCarried().isEmpty();
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The first 54 slots are the chest grid. Each gets a dark fill and a gray outline before
        // the labels are drawn, so both chest halves look darkened.
        for (int i = 0; i < 54; i++) {
            Slot slot = menu.getSlot(i);
            graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0xD0181818);
            graphics.outline(slot.x, slot.y, 16, 16, 0xFF4A4A4A);
        }
        super.extractLabels(graphics, mouseX, mouseY);
    }

    public static void register() {
        // The factory is typed on ChestMenu, so the cast to GraveMenu relies on this menu type
        // only ever producing GraveMenu instances.
        MenuScreens.register(GraveService.MENU,
                (ChestMenu menu, Inventory inv, Component title) -> new GraveScreen((GraveMenu) menu, inv, title));
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            if (GraveService.isGrave(stack)) {
                lines.add(GraveService.label("open_hint").copy().withStyle(ChatFormatting.GRAY));
                lines.add(GraveService.label("place_hint").copy().withStyle(ChatFormatting.GRAY));
            }
        });
    }
}
