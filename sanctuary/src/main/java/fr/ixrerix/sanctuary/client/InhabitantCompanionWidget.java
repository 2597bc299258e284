/*
 * Builds a client-only Mob from a spawn egg item and draws it inside the widget's box. The
 * constructor creates the entity once; if there is no level, the item is not a spawn egg, or the
 * created entity is not a Mob, the model stays null and nothing is drawn. Each frame the model's
 * tick count is synced to the player's, a pixel scale is worked out from the mob's bounding box
 * and the widget size, and drawing is handed to InventoryScreen's follow-mouse routine.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Renders the mob of a spawn egg as a 3D model that follows the cursor, through
 * the same call vanilla's InventoryScreen uses for the player doll. Built
 * client-side, rendered only, never added to the level.
 */
public final class InhabitantCompanionWidget extends AbstractWidget {
    private final Mob model;

    /**
     * This shorter constructor always builds the model as a baby.
     */
    public InhabitantCompanionWidget(final int width, final int height, final ItemStack definition) {
        this(width, height, definition, true);
    }

    public InhabitantCompanionWidget(final int width, final int height, final ItemStack definition, final boolean baby) {
        super(0, 0, width, height, definition.getHoverName());
        final var client = Minecraft.getInstance();
        Mob model = null;
        if (client.level != null && definition.getItem() instanceof SpawnEggItem) {
            final Entity entity = SpawnEggItem.getType(definition).create(client.level, EntitySpawnReason.MOB_SUMMONED);
            if (entity instanceof Mob mob) {
                model = mob;
                model.setId(Integer.MIN_VALUE);
                model.setBaby(baby);
                // Assumes a player exists whenever a level does; the model is placed at the
                // player's position.
                model.setPos(client.player.position());
                // Copies the egg's custom name, which is null when the stack has none.
                model.setCustomName(definition.getCustomName());
            }
        }
        this.model = model;
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        if (model == null) return;
        final var client = Minecraft.getInstance();
        // The level never ticks this model, so the player's tick count is copied in to drive its
        // time-based animation.
        model.tickCount = client.player.tickCount;

        // Padding factors frame the box with margin, and the minimums keep very small mobs from
        // being scaled up too far.
        var worldWidth = Math.max(0.8F, model.getBbWidth() * 2.3F);
        var worldHeight = Math.max(0.65F, model.getBbHeight() * 1.25F);
        if (model instanceof EnderDragon) {
            // Fixed framing for the dragon instead of its bounding box.
            worldWidth = 12.0F;
            worldHeight = 8.0F;
        }
        // Leaves a 14 px margin and never goes below 1. Example: widget 100x120, mob box 0.6x1.8
        // gives 1.38 by 2.25 world units, so min(86/1.38 ≈ 62.3, 106/2.25 ≈ 47.1) gives a scale of
        // 47.
        final var scale = Math.max(1, (int) Math.min((getWidth() - 14) / worldWidth, (getHeight() - 14) / worldHeight));
        InventoryScreen.extractEntityInInventoryFollowsMouse(
                graphics, getX(), getY(), getRight(), getBottom(), scale, 0.0F, mouseX, mouseY, model);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput narration) {
        defaultButtonNarrationText(narration);
    }
}
