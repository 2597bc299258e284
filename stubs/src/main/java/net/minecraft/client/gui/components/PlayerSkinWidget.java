// Stand-in for Minecraft's PlayerSkinWidget: only what Sanctuary calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;

public class PlayerSkinWidget extends AbstractWidget {
    public PlayerSkinWidget(int width, int height, net.minecraft.client.model.geom.EntityModelSet models, Supplier<net.minecraft.world.entity.player.PlayerSkin> skin) { super(0, 0, width, height, CommonComponents.EMPTY); }
    /**
     * Draws nothing in this stub, unlike Minecraft, which renders the player model with the
     * supplied skin.
     */
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    @Override protected void updateWidgetNarration(NarrationElementOutput output) { }
}
