/*
 * Lays out the first expedition islands around the origin island. plan builds a descriptor for
 * each expedition in list order and keeps the first close-placement candidate that the aerial plan
 * does not reject. Each accepted island joins the placed list, so later expeditions are placed
 * around earlier ones. name gives an island a translated expedition title plus its id when naming
 * is enabled and the id is one of this class's expeditions; otherwise it returns the bare id.
 */
package fr.ixrerix.sanctuary.expansion;

import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlan24;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Placement and labeling of the four initial expeditions around the origin region.
 */
public final class AncientExpeditions001 {
	public static final int VERSION = 1;
	public static final String JOURNAL_DIRECTORY = "sanctuary-world-beta001";

	/** Preferred direction plus the climate and relief of one expedition. */
	public record Expedition(String id, String direction, String climate, String relief) {
	}

	public static final List<Expedition> EXPEDITIONS = List.of(
			new Expedition("noor_vigil", "north", "glacial", "peaks"),
			new Expedition("makena_embers", "east", "tropical", "volcano"),
			new Expedition("kai_efe_rift", "south", "arid", "canyon"),
			new Expedition("ari_waters", "west", "humid", "ocean")
	);

	private AncientExpeditions001() {
	}

	public static List<ExpansionIsland> plan(long seed, int diameter, AerialPlan24 aerial) {
		return plan(seed, diameter, aerial, EXPEDITIONS);
	}

	/**
	 * Places each expedition in order at its first candidate position that does not
	 * conflict with the aerial plan.
	 */
	static List<ExpansionIsland> plan(long seed, int diameter, AerialPlan24 aerial,
			List<Expedition> expeditions) {
		ExpansionIsland origin = ExpansionIsland.origin(diameter, seed, 24);
		ArrayList<ExpansionIsland> placed = new ArrayList<>(List.of(origin));
		for (Expedition expedition : expeditions) {
			// Template descriptor handed to the candidate search; its seed is derived from the
			// world seed and the expedition id.
			ExpansionIsland descriptor = new ExpansionIsland(expedition.id(), origin.id(),
					expedition.direction(), expedition.climate(), 512, 0, 0,
					ExpansionIsland.deriveSeed(seed, expedition.id()),
					expedition.relief(), "reserved", 24);
			ExpansionIsland selected = ExpansionClosePlacement001.candidates(
							placed, origin, descriptor, 0).stream()
					.filter(candidate -> !aerial.conflicts(candidate))
					.findFirst()
					.orElseThrow(() -> new IllegalStateException(
							"No safe initial position for " + expedition.id()));
			placed.add(selected.ready());
		}
		// The result is unmodifiable, with the origin first and then the expeditions in list
		// order.
		return List.copyOf(placed);
	}

	public static Component name(ExpansionIsland island, boolean enabled) {
		boolean expedition = enabled && EXPEDITIONS.stream()
				.anyMatch(candidate -> candidate.id().equals(island.id()));
		// For example, an enabled island with id noor_vigil gets the translatable key
		// sanctuary.expedition.noor_vigil followed by the literal text [noor_vigil].
		return expedition
				? Component.translatable("sanctuary.expedition." + island.id())
				.append(" [" + island.id() + "]")
				: Component.literal(island.id());
	}
}
