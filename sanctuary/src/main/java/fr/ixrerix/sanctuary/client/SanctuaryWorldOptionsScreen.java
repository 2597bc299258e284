/*
 * Screen opened from world creation that edits the mod chunk generator's island size and
 * experimental-structures flag. The constructor copies the current values from the overworld
 * generator into fields. The widgets change only those fields. Done writes a derived generator
 * back into the parent screen's dimensions, while Cancel and Escape return without changing
 * anything. The choices live in fields rather than widgets, so they survive when init rebuilds the
 * layout.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class SanctuaryWorldOptionsScreen extends Screen {
	private final CreateWorldScreen parent;
	private final SanctuaryChunkGenerator generator;
	private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
	private IslandSize selectedSize;
	private boolean experimental;
	private MultiLineTextWidget diameterHint;

	public SanctuaryWorldOptionsScreen(CreateWorldScreen parent, WorldCreationContext context) {
		super(Component.translatable("sanctuary.world_options.title"));
		this.parent = parent;
		// Precondition: the world's overworld generator must be a SanctuaryChunkGenerator,
		// otherwise construction fails with IllegalArgumentException.
		if (context.selectedDimensions().overworld() instanceof SanctuaryChunkGenerator sanctuary) {
			generator = sanctuary;
			// Throws unless the generator's diameter is exactly 512, 724 or 1024.
			selectedSize = IslandSize.fromDiameter(generator.initialDiameter());
			experimental = generator.experimentalStructures();
		} else {
			throw new IllegalArgumentException("Sanctuary options require the unified generator");
		}
	}

	@Override
	protected void init() {
		// init can run again on resize, so the layout is cleared first to stop widgets from piling
		// up.
		layout.removeChildren();
		layout.addTitleHeader(title, font);
		LinearLayout contents = LinearLayout.vertical().spacing(12);
		contents.defaultCellSetting().alignHorizontallyCenter();
		contents.addChild(
				new MultiLineTextWidget(Component.translatable("sanctuary.world_options.description"), font)
						.setMaxWidth(310)
						.setCentered(true));
		// Starting from selectedSize keeps the player's choice when init rebuilds the screen.
		CycleButton<IslandSize> sizeButton = CycleButton.builder(IslandSize::label, selectedSize)
				.withValues(IslandSize.values())
				.create(0, 0, 240, 20, Component.translatable("sanctuary.world_options.size"), (button, size) -> {
					selectedSize = size;
					// diameterHint is assigned only after this button is built, but the lambda
					// reads the field on click, by which time it is set.
					diameterHint.setMessage(diameterHint());
					// The hint's new text can change its size, so the layout is arranged again.
					layout.arrangeElements();
				});
		contents.addChild(sizeButton);
		diameterHint = contents.addChild(
				new MultiLineTextWidget(diameterHint(), font).setMaxWidth(310).setCentered(true));
		// Revision 2 gets its own hint text, and any other revision gets the generic expeditions
		// hint.
		if (generator.ancientExpeditions()) {
			contents.addChild(
					new MultiLineTextWidget(Component.translatable(generator.expeditionRevision() == 2
							? "sanctuary.world_options.expeditions002_hint"
							: "sanctuary.world_options.expeditions_hint"), font)
							.setMaxWidth(310).setCentered(true));
		}
		// Only these root generations offer the experimental structures toggle.
		if (generator.rootGeneration() == 17 || generator.rootGeneration() == 19
				|| generator.rootGeneration() == 20 || generator.rootGeneration() == 21
				|| generator.rootGeneration() == 22
				|| generator.rootGeneration() == 23
				|| generator.rootGeneration() == 24) {
			// The toggle only updates the field, and the value reaches the generator only through
			// Done.
			contents.addChild(CycleButton.builder(
					enabled -> enabled ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF, experimental)
					.withValues(true, false)
					.create(0, 0, 280, 20,
							Component.translatable("sanctuary.world_options.experimental"),
							(button, value) -> experimental = value));
			// Hint key by generation: 24 gives aerial24, 23 gives secrets23, 22 gives heritage22,
			// 19 to 21 give the shared heritage hint, and 17 gives the plain experimental hint.
			contents.addChild(new MultiLineTextWidget(
					Component.translatable(
							generator.rootGeneration() == 24
									? "sanctuary.world_options.aerial24_hint"
									: generator.rootGeneration() == 23
											? "sanctuary.world_options.secrets23_hint"
											: generator.rootGeneration() == 22
													? "sanctuary.world_options.heritage22_hint"
													: (generator.rootGeneration() == 19 || generator.rootGeneration() == 20
															|| generator.rootGeneration() == 21
															|| generator.rootGeneration() == 22
															|| generator.rootGeneration() == 23
															|| generator.rootGeneration() == 24)
																	? "sanctuary.world_options.heritage_hint"
																	: "sanctuary.world_options.experimental_hint"),
					font).setMaxWidth(310).setCentered(true));
		}
		layout.addToContents(contents);

		LinearLayout actions = LinearLayout.horizontal().spacing(8);
		actions.addChild(Button.builder(CommonComponents.GUI_DONE, button -> applyAndClose()).width(150).build());
		actions.addChild(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose()).width(150).build());
		layout.addToFooter(actions);
		// Registers every widget in the layout with the screen so that each one renders and
		// receives input.
		layout.visitWidgets(this::addRenderableWidget);
		repositionElements();
	}

	private Component diameterHint() {
		return Component.translatable("sanctuary.world_options.diameter", selectedSize.diameter);
	}

	private void applyAndClose() {
		// The overworld generator is replaced by one derived from the generator captured at
		// construction, using the current size and flag.
		parent.getUiState().updateDimensions((registries, dimensions) -> dimensions.replaceOverworldGenerator(
				registries, generator.withInitialDiameter(selectedSize.diameter)
						.withExperimentalStructures(experimental)));
		onClose();
	}

	@Override
	protected void repositionElements() {
		layout.arrangeElements();
	}

	@Override
	public void onClose() {
		// Cancel also comes here, so the parent's world settings stay exactly as they were.
		minecraft.gui.setScreen(parent);
	}

	/**
	 * The three offered sizes. fromDiameter requires an exact diameter match, so a generator with
	 * any other diameter cannot open this screen.
	 */
	private enum IslandSize {
		SMALL("small", 512),
		MEDIUM("medium", 724),
		LARGE("large", 1024);

		private final String id;
		private final int diameter;

		IslandSize(String id, int diameter) {
			this.id = id;
			this.diameter = diameter;
		}

		Component label() {
			return Component.translatable("sanctuary.world_options.size." + id);
		}

		static IslandSize fromDiameter(int diameter) {
			for (IslandSize size : values()) {
				if (size.diameter == diameter) return size;
			}
			throw new IllegalArgumentException(
					"Unsupported Sanctuary island diameter: " + diameter);
		}
	}
}
