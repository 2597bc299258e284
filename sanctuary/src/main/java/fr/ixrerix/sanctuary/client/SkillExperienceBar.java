/*
 * Non-interactive widget that draws the vanilla experience-bar sprites as rank progress toward a
 * cap. It can also show a cost as outlined green level text. The detail component serves as the
 * widget's message, its tooltip and its narration.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class SkillExperienceBar extends AbstractWidget {
	private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("hud/experience_bar_background");
	private static final Identifier PROGRESS = Identifier.withDefaultNamespace("hud/experience_bar_progress");
	private final int rank;
	private final int cap;
	private final int cost;
	private final Font font;

	/**
	 * Height is fixed at 20, and detail becomes both the message and the hover tooltip.
	 */
	SkillExperienceBar(int width, int rank, int cap, int cost, Font font, Component detail) {
		super(0, 0, width, 20, detail);
		this.rank = rank;
		this.cap = cap;
		this.cost = cost;
		this.font = font;
		setTooltip(Tooltip.create(detail));
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int x = getX();
		// Centres the 5-pixel bar vertically, so with height 20 it sits at getY() + 7.
		int y = getY() + (getHeight() - 5) / 2;
		// Fill fraction is (rank + 1) / (cap + 1) with integer division. Width 100, rank 2 and cap
		// 4 give 100 * 3 / 5 = 60 pixels, and rank equal to cap fills the bar.
		int filled = getWidth() * (rank + 1) / (cap + 1);
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, x, y, getWidth(), 5);
		// The sprite keeps its full width-by-5 size, and only the left filled pixels are drawn, so
		// the progress texture is cropped rather than stretched.
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PROGRESS, getWidth(), 5, 0, 0, x, y, filled, 5);
		// A negative cost hides the level text and shows only the bar.
		if (cost < 0) return;
		MutableComponent price = Component.translatable("gui.experience.level", cost);
		int textX = x + (getWidth() - font.width(price)) / 2;
		int textY = getY() + (getHeight() - font.lineHeight) / 2;
		// Black outline drawn around the green level text.
		graphics.text(font, price, textX + 1, textY, 0xFF000000, false);
		graphics.text(font, price, textX - 1, textY, 0xFF000000, false);
		graphics.text(font, price, textX, textY + 1, 0xFF000000, false);
		graphics.text(font, price, textX, textY - 1, 0xFF000000, false);
		// The green pass is drawn last so that it sits on top of the four black offset copies.
		graphics.text(font, price, textX, textY, 0xFF80FF20, false);
	}

	@Override
	public boolean isActive() {
		// Inactive, so clicks do nothing.
		return false;
	}

	@Override
	public @Nullable ComponentPath nextFocusPath(FocusNavigationEvent event) {
		// Returning null keeps keyboard focus navigation from ever landing on the bar.
		return null;
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		// Narration reads the detail component passed as the message.
		output.add(NarratedElementType.TITLE, getMessage());
	}
}
