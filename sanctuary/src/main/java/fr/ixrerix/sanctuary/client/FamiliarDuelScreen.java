/*
 * Shows the current duel from FamiliarClient.duel as a scrolling column above a footer of action
 * buttons, and sends each click back through FamiliarClient.duelAction. FamiliarClient calls
 * accept for every duel view; the widgets are rebuilt only when the structure key changes. Status
 * and ItemSlot read the shared duel field each frame, so timers, health and item stacks update
 * without a rebuild. The layout depends on the phase: no duel or NONE shows the invite, INVITED
 * shows accept or waiting help, OFFER shows both stakes and a selectable inventory, and other
 * phases show the stakes with fight help.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.arena.Arenas;
import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarDuelNetwork;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class FamiliarDuelScreen extends BlocodexFrame {
	/**
	 * Holds the last structure key. A non-null duel always gives a non-empty key, because the
	 * boolean fields add text, so the first view after opening always differs from the starting
	 * empty string.
	 */
	private String structure = "";

	public FamiliarDuelScreen() {
		super(null);
	}

	public void accept() {
		FamiliarDuelNetwork.View duel = FamiliarClient.duel;
		// Only the fields that change which widgets exist go into the key; health and remaining
		// time are left out because Status draws them live.
		String key = duel == null
				? ""
				: duel.id() + duel.phase() + duel.revision() + duel.ready()
				+ duel.peerReady() + duel.pending() + duel.slots().size();
		if (!structure.equals(key)) {
			structure = key;
			rebuildWidgets();
		}
	}

	@Override
	protected void init() {
		initFrame("identity");
		int inner = contentWidth - 28;
		LinearLayout column = LinearLayout.vertical().spacing(5);
		FamiliarDuelNetwork.View duel = FamiliarClient.duel;
		column.addChild(new StringWidget(FamiliarBattle.label("duel.title"), font));
		column.addChild(Button.builder(
				Arenas.text("title"),
				button -> ArenaClient.open(this)
		).width(inner).build());
		if (duel == null || duel.phase().equals("NONE")) {
			column.addChild(new MultiLineTextWidget(
					FamiliarBattle.label("duel.invite_help"),
					font
			).setMaxWidth(inner));
			column.addChild(Button.builder(
					FamiliarBattle.label("duel.invite"),
					button -> FamiliarClient.action("duel_invite")
			).width(inner).build());
			// The claim button uses the button helper, so a click sends the action "claim".
			if (duel != null && duel.pending()) {
				column.addChild(button("claim", inner));
			}
		} else {
			column.addChild(new StringWidget(
					FamiliarBattle.label("duel.opponent", duel.peer()), font
			));
			column.addChild(new Status(inner));
			if (duel.phase().equals("INVITED")) {
				column.addChild(new MultiLineTextWidget(
						FamiliarBattle.label(duel.incoming()
								? "duel.accept_help"
								: "duel.waiting"), font
				).setMaxWidth(inner));
			} else {
				LinearLayout stakes = column.addChild(
						LinearLayout.horizontal().spacing(8)
				);
				LinearLayout own = stakes.addChild(
						LinearLayout.vertical().spacing(3)
				);
				own.addChild(new StringWidget(FamiliarBattle.label("duel.own_stake"), font));
				// Kind 0 shows the player's own stake and kind 1 the peer's; the index -1 is never
				// read for these kinds.
				own.addChild(new ItemSlot(0, -1));
				LinearLayout peer = stakes.addChild(
						LinearLayout.vertical().spacing(3)
				);
				peer.addChild(new StringWidget(
						FamiliarBattle.label("duel.peer_stake"), font
				));
				peer.addChild(new ItemSlot(1, -1));
				column.addChild(new MultiLineTextWidget(
						FamiliarBattle.label("duel.stakes_rule"), font
				).setMaxWidth(inner));
				if (duel.phase().equals("OFFER")) {
					column.addChild(new MultiLineTextWidget(
							FamiliarBattle.label("duel.select_help"), font
					).setMaxWidth(inner));
					LinearLayout inventory = column.addChild(
							LinearLayout.vertical().spacing(0)
					);
					// Inventory slots laid out in rows of nine.
					for (int index = 0; index < duel.slots().size();) {
						LinearLayout row = inventory.addChild(
								LinearLayout.horizontal().spacing(0)
						);
						for (int column_ = 0; column_ < 9 && index < duel.slots().size();
								column_++, index++) {
							row.addChild(new ItemSlot(2, index));
						}
					}
					column.addChild(new StringWidget(FamiliarBattle.label(
							duel.peerReady() ? "duel.peer_ready" : "duel.peer_waiting"
					), font));
				} else {
					column.addChild(new MultiLineTextWidget(
							FamiliarBattle.label("duel.fight_help"), font
					).setMaxWidth(inner));
				}
			}
		}
		boolean active = duel != null && !duel.phase().equals("NONE");
		// When active, 25 pixels are kept below the column for a row of 20-pixel buttons.
		int footer = active ? 25 : 0;
		int end = contentBottom - footer;
		if (active) {
			// Two buttons share the row with a 4-pixel gap: with inner 200 each is 98 wide and the
			// second starts at contentX + 110.
			int width = (inner - 4) / 2;
			// The left slot holds the ready toggle in OFFER or accept for an incoming invite, and
			// stays empty otherwise; cancel is always on the right and reads surrender during
			// FIGHT or COUNTDOWN.
			if (duel.phase().equals("OFFER")) {
				addRenderableWidget(Button.builder(FamiliarBattle.label(
						duel.ready() ? "duel.unready" : "duel.ready"
				), button -> FamiliarClient.duelAction("ready", -1, 0))
						.bounds(contentX + 8, end + 3, width, 20).build());
			} else if (duel.phase().equals("INVITED") && duel.incoming()) {
				addRenderableWidget(Button.builder(
						FamiliarBattle.label("duel.accept"),
						button -> FamiliarClient.duelAction("accept", -1, 0)
				).bounds(contentX + 8, end + 3, width, 20).build());
			}
			addRenderableWidget(Button.builder(FamiliarBattle.label(
					duel.phase().equals("FIGHT") || duel.phase().equals("COUNTDOWN")
							? "duel.surrender"
							: "duel.cancel_short"
			), button -> FamiliarClient.duelAction("cancel", -1, 0))
					.bounds(contentX + 8 + width + 4, end + 3, width, 20).build());
		}
		ScrollableLayout scroll = new ScrollableLayout(
				minecraft,
				column,
				Math.max(24, end - contentTop),
				ScrollableLayout.ReserveStrategy.RIGHT
		);
		scroll.setPosition(contentX + 8, contentTop);
		scroll.arrangeElements();
		// Only the leaf widgets are registered with the screen; the layouts themselves only
		// position them.
		scroll.visitWidgets(this::addRenderableWidget);
	}

	private Button button(String label, int width) {
		// The same word names both the label and the action, so "claim" shows "duel.claim" and
		// sends "claim".
		return Button.builder(
				FamiliarBattle.label("duel." + label),
				button -> FamiliarClient.duelAction(label, -1, 0)
		).width(width).build();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private final class ItemSlot extends AbstractWidget {
		private final int kind;
		private final int index;

		ItemSlot(int kind, int index) {
			super(0, 0, 20, 20, FamiliarBattle.label(
					kind == 0 ? "duel.own_stake" : kind == 1 ? "duel.peer_stake" : "duel.select"
			));
			this.kind = kind;
			this.index = index;
		}

		ItemStack stack() {
			FamiliarDuelNetwork.View duel = FamiliarClient.duel;
			if (duel == null) {
				return ItemStack.EMPTY;
			}
			return kind == 0
					? duel.ownStake()
					: kind == 1
					? duel.peerStake()
					: index < duel.inventory().size() ? duel.inventory().get(index) : ItemStack.EMPTY;
		}

		@Override
		protected void extractWidgetRenderState(
				GuiGraphicsExtractor graphics,
				int mouseX,
				int mouseY,
				float delta
		) {
			int x = getX();
			int y = getY();
			// Three stacked fills draw the slot frame and face, and the face colour changes on
			// hover.
			graphics.fill(x, y, x + 20, y + 20, 0xFF373737);
			graphics.fill(x + 1, y + 1, x + 20, y + 20, 0xFFFFFFFF);
			graphics.fill(x + 1, y + 1, x + 19, y + 19, isHovered ? 0xFFB0B0B0 : 0xFF8B8B8B);
			ItemStack stack = stack();
			graphics.item(stack, x + 2, y + 2);
			graphics.itemDecorations(font, stack, x + 2, y + 2);
			if (isHovered && !stack.isEmpty()) {
				graphics.setTooltipForNextFrame(
						font,
						Screen.getTooltipFromItem(minecraft, stack),
						stack.getTooltipImage(),
						mouseX,
						mouseY
				);
			}
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent event, boolean consuming) {
			FamiliarDuelNetwork.View duel = FamiliarClient.duel;
			// Clicks count only in OFFER, inside the widget, with mouse button 1 or 3, and never
			// on the peer's stake.
			if (duel == null || !duel.phase().equals("OFFER")
					|| !isMouseOver(event.x(), event.y())
					|| event.button() != 1 && event.button() != 3
					|| kind == 1) {
				return false;
			}
			if (kind == 0) {
				// Clicking the own stake sends "stake" with slot -1 and count 0.
				FamiliarClient.duelAction("stake", -1, 0);
			} else if (index < duel.slots().size() && !stack().isEmpty()) {
				// Sends the slot number that slots lists for this index, not the index itself;
				// button 3 sends a count of 1, and button 1 sends the whole stack.
				FamiliarClient.duelAction(
						"stake",
						duel.slots().get(index),
						event.button() == 3 ? 1 : stack().getCount()
				);
			}
			// The click is consumed even when the inventory slot is empty and nothing is sent.
			return true;
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}

	private final class Status extends AbstractWidget {
		Status(int width) {
			super(0, 0, width, 22, Component.empty());
		}

		@Override
		protected void extractWidgetRenderState(
				GuiGraphicsExtractor graphics,
				int mouseX,
				int mouseY,
				float delta
		) {
			FamiliarDuelNetwork.View duel = FamiliarClient.duel;
			if (duel == null) {
				return;
			}
			// The phase is lower-cased into the label key, so "COUNTDOWN" reads
			// "duel.phase.countdown". Seconds are rounded up after subtracting the local time
			// since arrival: 5_000 ms remaining with 1_200 ms elapsed shows 4.
			graphics.text(
					font,
					FamiliarBattle.label(
							"duel.phase." + duel.phase().toLowerCase(Locale.ROOT),
							Math.max(0L, (duel.remaining()
									- (System.nanoTime() - FamiliarClient.duelReceived) / 1_000_000L
									+ 999L) / 1000L)
					),
					getX(),
					getY(),
					0xFFFFFF55,
					false
			);
			// Health is rounded to one decimal: 7.46 becomes 74.6, then 75, then 7.5.
			graphics.text(
					font,
					FamiliarBattle.label(
							"duel.health",
							Math.round(duel.ownHealth() * 10.0F) / 10.0F,
							duel.ownMax(),
							Math.round(duel.peerHealth() * 10.0F) / 10.0F,
							duel.peerMax()
					),
					getX(),
					getY() + 11,
					0xFFFFFFFF,
					false
			);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}
}
