/*
 * Turns each block-knowledge record into named yes/no tests; every constant wraps one predicate,
 * and test simply delegates to it.
 */
package fr.ixrerix.sanctuary.knowledge;

import java.util.function.Predicate;

/** Orthogonal facts aggregated by the Blocodex block page. */
public enum BlockKnowledgeFacet implements Predicate<BlockKnowledge> {
	KNOWN(BlockKnowledge::known),
	SEEN(BlockKnowledge::seen),
	/**
	 * Counter facets hold only for strictly positive counts, so a zero count means the fact is
	 * absent.
	 */
	MINED(entry -> entry.mined() > 0L),
	POSSESSED(BlockKnowledge::possessed),
	DROPPED(entry -> entry.dropped() > 0L),
	PLACED(entry -> entry.placed() > 0L),
	CARRIED(entry -> entry.carried() > 0);

	private final Predicate<BlockKnowledge> evidence;

	BlockKnowledgeFacet(Predicate<BlockKnowledge> evidence) {
		this.evidence = evidence;
	}

	@Override
	public boolean test(BlockKnowledge knowledge) {
		return this.evidence.test(knowledge);
	}
}
