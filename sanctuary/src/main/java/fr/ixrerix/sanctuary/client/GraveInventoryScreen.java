/*
 * Shows the dead player's saved slots beside a live inventory whose slot positions and background
 * come from a separate inventory screen that is never opened itself. arrange works out a uniform
 * scale and a virtual canvas at least 424 by 240, lays the live screen out on that canvas, then
 * moves every menu slot. Slots that are not shown are parked far off screen. Drawing happens under
 * the same scale, and each mouse event is divided by it so that clicks land in the same virtual
 * coordinates the slots use.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.grave.GraveInventoryMenu;
import fr.ixrerix.sanctuary.grave.GraveService;
import fr.ixrerix.sanctuary.inventory.HotbarRows;
import fr.ixrerix.sanctuary.inventory.SanctuaryExtendedInventoryMenu;
import fr.ixrerix.sanctuary.mixin.client.AbstractContainerScreenAccessor;
import fr.ixrerix.sanctuary.mixin.client.InventoryPointerAccess;
import fr.ixrerix.sanctuary.mixin.client.SlotPositionAccessor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** The grave view: the dead player's saved inventory on the left, the living player's inventory (mirrored from a real inventory
 *  screen) on the right, the whole screen scaled down when the window is too small for both. */
public final class GraveInventoryScreen extends AbstractContainerScreen<GraveInventoryMenu> {
    private static final int GAP = 8;
    /**
     * Slot x values are relative to leftPos, so this negative offset puts the dead panel 216
     * pixels to the left: its 208-pixel width plus the 8-pixel GAP.
     */
    private static final int DEAD = -216;
    /** Panel height at every possible visible-row count (the background is drawn full-size, cropped from its sprite). */
    private static final int[] HEIGHTS = {158, 177, 195, 214, 230, 240};
    /**
     * Used only to lay out slots and draw the background; arrange initialises it with the virtual
     * canvas size.
     */
    private final InventoryScreen current;
    /**
     * The -1 values never match a real row count or hotbar row, so the next arrange always
     * reinitialises the live view.
     */
    private int currentRows = -1, currentHotbar = -1, fullHeight = 240;
    private boolean extras;
    private Button extraButton;
    private float scale = 1.0F;

    public GraveInventoryScreen(GraveInventoryMenu menu, Inventory inventory, Component title) {
        // 208 by 240 is the live panel's full size; the dead panel lies outside it, to the left.
        super(menu, inventory, title, 208, 240);
        this.current = new SanctuaryInventoryScreen(inventory.player);
    }

    @Override
    protected void init() {
        super.init();
        ((SanctuaryExtendedInventoryMenu) (Object) menu).sanctuary$ensureExtendedInventory();
        currentRows = -1; // force the first sizing of the live view below
        // Toggling only swaps which dead slots arrange places and relabels the button; the menu
        // itself is unchanged.
        extraButton = addRenderableWidget(Button.builder(GraveService.label("extra_items"), b -> {
            extras = !extras;
            arrange();
        }).bounds(0, 0, 94, 18).build());
        arrange(); // size the live view for this framebuffer, then lay out both panels
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Re-layout every tick, following changes to the visible rows and the selected hotbar row
        arrange();
    }

    private static void place(Slot slot, int x, int y) {
        SlotPositionAccessor accessor = (SlotPositionAccessor) slot;
        accessor.sanctuary$setX(x);
        accessor.sanctuary$setY(y);
    }

    /** Scales the screen to fit, re-initialises the live inventory view when its rows or hotbar change, and positions every
     *  slot of both panels. */
    private void arrange() {
        // Example: a 320 by 240 window gives scale min(1, 0.755, 1.0) = 0.755, so the virtual
        // canvas is 424 by 318 and both panels fit across it.
        scale = Math.min(1.0F, width / 424.0F);
        scale = Math.min(scale, height / 240.0F);
        int vw = Math.round(width / scale), vh = Math.round(height / scale);
        int own = SanctuaryInventoryClient.visibleRows();
        int hotbar = HotbarRows.selected(minecraft.player);
        // The live screen's slot layout depends on the visible row count and the hotbar row, so it
        // is rebuilt only when one of them changes.
        if (currentRows != own || currentHotbar != hotbar) {
            currentRows = own;
            currentHotbar = hotbar;
            current.init(vw, vh);
        }
        // HEIGHTS is indexed by row count minus one, so both counts must be between 1 and 6.
        fullHeight = Math.max(HEIGHTS[menu.visibleRows() - 1], HEIGHTS[own - 1]);
        // On a 424-wide canvas leftPos is 216, which puts the dead panel at 0 to 208 and the live
        // panel at 216 to 424.
        leftPos = (vw - 424) / 2 + 216; // both panels centred, the dead inventory's 216 to the left of the live one
        topPos = (vh - fullHeight) / 2;
        AbstractContainerScreenAccessor canvas = (AbstractContainerScreenAccessor) current;
        canvas.sanctuary$setLeftPos(leftPos);
        canvas.sanctuary$setTopPos(topPos);
        for (Slot slot : menu.slots) place(slot, -10000, -10000); // hide every slot, then place the visible ones
        // Slots from STORAGE onward are matched to the live screen's slots by container and
        // container index; a slot with no match stays parked off screen.
        for (Slot slot : menu.slots.subList(GraveInventoryMenu.STORAGE, menu.slots.size())) {
            for (Slot original : current.getMenu().slots)
                if (original.container == slot.container && original.getContainerSlot() == slot.getContainerSlot()) {
                    place(slot, original.x, original.y); // mirror the live inventory screen's slot position
                    break;
                }
        }
        if (extras) {
            // Extra items fill a 9-wide grid below the button with an 18-pixel pitch; slot 76, for
            // example, lands in column 0, row 1, at x DEAD+23 and y 140.
            for (int i = 67; i < GraveInventoryMenu.STORAGE; i++)
                place(menu.getSlot(i), DEAD + 23 + (i - 67) % 9 * 18, 78 + 44 + (i - 67) / 9 * 18);
        } else {
            int active = SanctuaryInventoryClient.bankIndex(
                    menu.hotbar(), menu.visibleRows());
            for (int cell = 0; cell < menu.visibleRows() * 9; cell++) {
                int row = cell / 9; // the remembered hotbar row is spaced like the hotbar
                place(menu.getSlot(cell), DEAD + (row == menu.hotbar() ? 15 + cell % 9 * 20 : 23 + cell % 9 * 18),
                        InventoryHotbarVisual.y(
                                SanctuaryInventoryClient.bankIndex(
                                        row, menu.visibleRows()), active));
            }
            for (int i = 0; i < 4; i++) place(menu.getSlot(54 + i), DEAD + 10, 24 + i * 18);
            for (int i = 0; i < 4; i++) place(menu.getSlot(58 + i), DEAD + 78, 24 + i * 18);
            for (int i = 0; i < 4; i++) place(menu.getSlot(62 + i), DEAD + 113 + i % 2 * 18, 31 + i / 2 * 18);
            place(menu.getSlot(66), DEAD + 181, 40);
        }
        // The button also stays visible while the extras view is open, so the player can switch
        // back to it.
        extraButton.visible = menu.hasExtra() || extras;
        extraButton.setX(leftPos - 216 + 107);
        extraButton.setY(topPos + 78);
        extraButton.setMessage(GraveService.label(extras ? "death_inventory" : "extra_items"));
    }

    /**
     * With leftPos 216 and topPos 0, the area runs from x 0 to 423 and from y 0 to fullHeight
     * minus 1.
     */
    protected boolean hasClickedOutside(double x, double y, int originX, int originY) {
        // The clickable area covers both panels, so a click on either never counts as outside
        return x < leftPos - 216 || x >= leftPos + 208 || y < topPos || y >= topPos + fullHeight;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float a) {
        g.pose().pushMatrix();
        try {
            g.pose().scale(scale, scale);
            ((InventoryPointerAccess) current).sanctuary$xMouse(mx / scale);
            ((InventoryPointerAccess) current).sanctuary$yMouse(my / scale);
            current.extractBackground(g, (int) (mx / scale), (int) (my / scale), a);
            // h is the dead panel's own height, which can be shorter than fullHeight when the live
            // panel has more rows.
            int x = leftPos - 216, y = topPos, h = HEIGHTS[menu.visibleRows() - 1];
            g.fill(x + 3, y + 3, x + 211, y + h + 3, 0xA0000000);
            // Only the top h rows of the 208 by 240 texture are drawn, which crops the sprite to
            // the number of dead rows.
            g.blit(RenderPipelines.GUI_TEXTURED, SanctuaryMod.id(
                    "textures/gui/inventory/inventory_" + menu.visibleRows() + ".png"), x, y, 0.0F, 0.0F, 208, h, 208, 240);
            g.fill(x + 5, y + 120, x + 203, y + h - 4, 0xFFC6C6C6);
            // Parked slots sit at -10000, so this test draws backgrounds only for slots arrange
            // actually placed.
            for (Slot slot : menu.slots.subList(0, GraveInventoryMenu.STORAGE))
                if (slot.x > -1000) {
                    g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("container/slot"),
                            leftPos + slot.x - 1, y + slot.y - 1, 18, 18);
                }
            if (!extras) {
                int active = SanctuaryInventoryClient.bankIndex(
                        menu.hotbar(), menu.visibleRows());
                g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("hud/hotbar"),
                        x + InventoryHotbarVisual.X, y + InventoryHotbarVisual.y(active, active) - 2, InventoryHotbarVisual.WIDTH, InventoryHotbarVisual.HEIGHT);
            }
            // The dark translucent overlay is drawn after the slot and hotbar sprites so it lies
            // on top of them.
            for (Slot slot : menu.slots.subList(0, GraveInventoryMenu.STORAGE)) {
                if (slot.x > -1000) {
                    g.fill(leftPos + slot.x - 1, y + slot.y - 1, leftPos + slot.x + 17, y + slot.y + 17, 0xA0181818);
                }
            }
        } finally {
            g.pose().popMatrix();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        g.pose().pushMatrix(); // the same scale the background used
        try {
            g.pose().scale(scale, scale);
            // Mouse coordinates are divided by the scale so hover checks match the slot positions
            // in virtual space.
            super.extractRenderState(g, (int) (mx / scale), (int) (my / scale), a);
        } finally {
            g.pose().popMatrix();
        }
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        g.text(font, Component.translatable("screen.sanctuary.inventory.equipment"), 8, 7, -13619152, false);
        g.text(font, Component.translatable("screen.sanctuary.inventory.crafting"), 110, 7, -13619152, false);
        g.text(font, SanctuaryInventoryClient.header(), 8, 109, -13619152, false);
        // x -208 falls 8 pixels inside the dead panel, because labels are drawn relative to
        // leftPos; the title is clipped to 198 pixels.
        g.text(font, font.substrByWidth(title, 198).getString(), -208, 7, -13619152, false);
        g.text(font, GraveService.label("death_rows", menu.rows()), -208, 109, -13619152, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mx, int my) {
        super.extractTooltip(g, mx, my);
        if (hoveredSlot != null && menu.getCarried().isEmpty() && !hoveredSlot.hasItem()) {
            // Dead gear slots start at 54 and live gear slots start at GEAR, so both map to gear 0
            // to 7. Those are turned into the label indices InventoryEquipmentLabels expects; dead
            // slot 55, for example, gives gear 1 and label 6.
            int gear = hoveredSlot.index < GraveInventoryMenu.STORAGE ? hoveredSlot.index - 54 : hoveredSlot.index - GraveInventoryMenu.GEAR;
            if (gear >= 0 && gear < 8) {
                int slot = switch (gear) {
                    case 0, 1, 2, 3 -> 5 + gear;
                    case 4 -> 66;
                    case 5 -> 65;
                    case 6 -> 64;
                    default -> 45;
                };
                g.setTooltipForNextFrame(InventoryEquipmentLabels.label(slot), mx, my);
            } else if (hoveredSlot.index == 66) {
                g.setTooltipForNextFrame(GraveService.label("cursor"), mx, my);
            }
        }
    }

    /** Whether a slot belongs to the hotbar row the selection remembered. */
    public boolean deadHotbar(Slot slot) {
        // Indices 0 to 53 are six rows of 9 dead storage slots, so index / 9 is the row.
        return slot.index >= 0 && slot.index < 54 && slot.index / 9 == menu.hotbar();
    }

    /** Whether a slot is currently placed on screen. */
    public static boolean visibleSlot(Slot slot) {
        return slot.x > -1000 && slot.y >= 0;
    }

    private MouseButtonEvent local(MouseButtonEvent event) {
        // Only the position is divided by the scale; the button information passes through
        // unchanged.
        return new MouseButtonEvent(event.x() / scale, event.y() / scale, event.buttonInfo());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        return super.mouseClicked(local(event), doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(local(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drag distances are scaled as well, so a drag moves the same distance in virtual pixels.
        return super.mouseDragged(local(event), dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double deltaX, double deltaY) {
        return super.mouseScrolled(x / scale, y / scale, deltaX, deltaY);
    }

    @Override
    public void mouseMoved(double x, double y) {
        super.mouseMoved(x / scale, y / scale);
    }

    public static void register() {
        MenuScreens.register(GraveService.INVENTORY_MENU, GraveInventoryScreen::new);
    }
}
