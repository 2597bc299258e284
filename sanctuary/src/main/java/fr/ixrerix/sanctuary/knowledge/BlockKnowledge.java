package fr.ixrerix.sanctuary.knowledge;

/** Immutable authoritative block record shared by gameplay and the Blocodex. */
public record BlockKnowledge(
		String blockId,
		boolean seen,
		boolean possessed,
		long mined,
		long dropped,
		long placed,
		int carried
) {
	/**
	 * Rejects a null or non-namespaced id and any negative counter, so every record that exists
	 * can be serialized as written.
	 */
	public BlockKnowledge {
		BlockKnowledgeMemory.requireBlockId(blockId);
		if (mined < 0L || dropped < 0L || placed < 0L || carried < 0) {
			throw new IllegalArgumentException("Block knowledge counters cannot be negative");
		}
	}

	/** Whether any concrete evidence identifies this block. */
	public boolean known() {
		// True if any one flag or counter shows evidence; an all-false, all-zero record is not
		// known.
		return this.seen || this.possessed || this.mined > 0L
				|| this.dropped > 0L || this.placed > 0L || this.carried > 0;
	}
}
