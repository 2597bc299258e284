/*
 * Chooses one of four personalities for a familiar from a hash of its id and species, so the same
 * familiar always gets the same one without storing it. The species shifts the odds: fierce
 * species lean aggressive and gentle ones lean pacifist. Each personality also sets a pursuit
 * speed, a cooldown multiplier and the set of triggers it reacts to.
 */
package fr.ixrerix.sanctuary.familiar;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/** Deterministic personality derived from a familiar's id and species, without stored state. */
public enum FamiliarPersonality {
	/**
	 * The second value is the pursuit speed and the third is the initiative cooldown multiplier,
	 * so aggressive familiars act 10% sooner and passive ones 5% later.
	 */
	AGGRESSIVE("aggressive", 1.55, 0.90), PROTECTIVE("protective", 1.45, 1.0), PASSIVE("passive", 1.35, 1.05), PACIFIST("pacifist", 1.35, 1.0);
	public enum Trigger { NEARBY_HOSTILE, GUARD_INTRUDER, OWNER_ATTACK, OWNER_HURT, PET_HURT }
	/**
	 * These sets are matched against the species path after the "sanctuary:" prefix is removed.
	 */
	private static final Set<String> FIERCE = Set.of("vindicator", "pillager", "evoker", "ravager", "piglin_brute", "zombie", "husk", "drowned", "skeleton", "stray", "bogged", "parched", "wither_skeleton", "creeper", "blaze", "breeze", "ghast", "wither", "ender_dragon", "warden", "zoglin");
	private static final Set<String> GENTLE = Set.of("villager", "wandering_trader", "allay", "cow", "mooshroom", "sheep", "pig", "chicken", "rabbit", "turtle", "tadpole", "horse", "donkey", "mule", "happy_ghast");
	/**
	 * A fallback strike with a 40-tick cooldown, 5-tick windup, 1.7 range and 2.0 power.
	 */
	private static final FamiliarProfile.Technique DEFENCE = new FamiliarProfile.Technique(FamiliarProfile.Action.STRIKE, "Coup de d\u00e9fense", "Defensive strike", "Frappe au contact pour attaquer ou d\u00e9fendre.", "A contact strike to attack or defend.", 40, 5, 1.7, 2.0F, 0, 1.0, "", "", 1);
	private final String key; private final double pursuit, cadence;

	FamiliarPersonality(String key, double pursuit, double cadence) { this.key = key; this.pursuit = pursuit; this.cadence = cadence; }
	public Component label() { return FamiliarBattle.label("personality." + key); }
	public Component help() { return FamiliarBattle.label("personality." + key + ".help"); }
	public double pursuitSpeed() { return pursuit; }
	/**
	 * Examples: 40 ticks at 0.90 gives 36; 4 ticks at 1.0 gives 4, which is raised to the minimum
	 * of 5.
	 */
	public int initiativeCooldown(int ticks) { return Math.max(5, (int) Math.round(ticks * cadence)); }

	public boolean responds(Trigger trigger) {
		return switch (this) {
			// Aggressive reacts to every trigger, protective to three, passive only to harm
			// against the owner or a pet, and pacifist to none.
			case AGGRESSIVE -> true; case PROTECTIVE -> trigger == Trigger.GUARD_INTRUDER || trigger == Trigger.OWNER_HURT || trigger == Trigger.PET_HURT;
			case PASSIVE -> trigger == Trigger.OWNER_HURT || trigger == Trigger.PET_HURT; case PACIFIST -> false;
		};
	}

	public static FamiliarPersonality of(FamiliarBond bond) { return of(bond.id(), bond.species()); }

	public static FamiliarPersonality of(UUID id, String species) {
		// Mixes the id bits with the species hash so that a fixed id and species always yield the
		// same roll; `floorMod` keeps the roll in 0 to 99 even when `sample` is negative.
		long sample = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 23) ^ species.hashCode() ^ 0x71c5a9d42e013bf6L;
		sample ^= sample >>> 30; sample *= 0xbf58476d1ce4e5b9L; sample ^= sample >>> 27; sample *= 0x94d049bb133111ebL; sample ^= sample >>> 31;
		int roll = Math.floorMod(sample, 100);
		String path = species.startsWith("sanctuary:") ? species.substring(10) : species;
		// The three thresholds are cumulative. For a fierce species, rolls 0–69 give aggressive,
		// 70–89 protective, 90–96 passive and 97–99 pacifist. For gentle species the cuts are
		// 5/20/45; for all other species they are 25/65/90.
		int aggressive = FIERCE.contains(path) ? 70 : GENTLE.contains(path) ? 5 : 25;
		int protective = FIERCE.contains(path) ? 90 : GENTLE.contains(path) ? 20 : 65;
		int passive = FIERCE.contains(path) ? 97 : GENTLE.contains(path) ? 45 : 90;
		return roll < aggressive ? AGGRESSIVE : roll < protective ? PROTECTIVE : roll < passive ? PASSIVE : PACIFIST;
	}

	/**
	 * `&&` binds before `||`, so the defensive strike is chosen only when the initiative is
	 * supportive and the familiar is not an unordered pacifist.
	 */
	public FamiliarProfile.Technique initiative(FamiliarProfile profile, boolean explicitlyOrdered) {
		// Pacifists keep their own initiative unless ordered, as does any profile whose initiative
		// is not a support technique; otherwise the generic defensive strike is used.
		return this == PACIFIST && !explicitlyOrdered || !FamiliarTechniques.supportive(profile.initiative()) ? profile.initiative() : DEFENCE;
	}
}
