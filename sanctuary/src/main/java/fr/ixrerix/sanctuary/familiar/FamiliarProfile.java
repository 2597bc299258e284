/*
 * Holds a familiar's combat data as immutable records. The compact constructors reject malformed
 * input, so every existing profile and technique has already passed these checks. Bad values raise
 * `IllegalArgumentException`, and null techniques raise a `NullPointerException`. The shared
 * `text` helper rejects null strings and strings over a length cap.
 */
package fr.ixrerix.sanctuary.familiar;

import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** Typed active combat data. */
public record FamiliarProfile(int schema, String id, int revision, String entity, String rarity, float health, double speed, double distance,
	Technique initiative, Technique signature, Technique variant, String legacyWork, String roleFr, String roleEn) {
	/**
	 * The kind of effect a `Technique` performs.
	 */
	public enum Action { STRIKE, CHARGE, ARROW, SPIT, SNOWBALL, FIREBALL, WIND, SKULL, BEAM, FANGS, EXPLOSION, BREATH, MARK, DECOY, PUSH, PULL, ROOT, GUARD, INTERCEPT, WATER, CLEANSE, HEAL, FOOD, DELIVERY, PICKUP, DASH, SWAP, RESCUE, PORTAL, LEAP, GLIDE, PLATFORM, REDSTONE, WEB, CLOUD, ZONE, VANISH, ANCHOR, TRACK, CAVITY, RALLY, REBOUND, POTION }

	public record Technique(Action action, String nameFr, String nameEn, String helpFr, String helpEn, int cooldown, int windup, double range,
		float power, int duration, double radius, String resource, String effect, int count) {
		public Technique {
			Objects.requireNonNull(action);
			text(nameFr, 120);
			text(nameEn, 120);
			text(helpFr, 1200);
			text(helpEn, 1200);
			text(resource, 128);
			text(effect, 128);
			// `isFinite` is checked before each range test because a NaN value would pass the `<`
			// and `>` comparisons.
			if (cooldown < 5 || cooldown > 72000 || windup < 0 || windup > 200 || !Double.isFinite(range) || range < 0 || range > 32
				|| !Float.isFinite(power) || power < 0 || power > 32 || duration < 0 || duration > 1200
				|| !Double.isFinite(radius) || radius < 0 || radius > 12 || count < 1 || count > 12)
				throw new IllegalArgumentException("Invalid familiar technique");
		}
	}

	public FamiliarProfile {
		// Only schema 1 is accepted. The `contains(":")` test requires an explicit namespace on
		// both ids instead of letting `tryParse` accept a bare path.
		if (schema != 1 || revision < 1 || revision > 100_000 || Identifier.tryParse(id) == null || !id.contains(":")
			|| Identifier.tryParse(entity) == null || !entity.contains(":")
			|| !Float.isFinite(health) || health < 4 || health > 60
			|| !Double.isFinite(speed) || speed < 0.05 || speed > 1.0 || !Double.isFinite(distance) || distance < 1 || distance > 16)
			throw new IllegalArgumentException("Invalid familiar profile");
		// Rarity must be one of these five lowercase strings exactly.
		if (!Set.of("common", "uncommon", "rare", "extraordinary", "legendary").contains(rarity))
			throw new IllegalArgumentException("Invalid familiar rarity");
		Objects.requireNonNull(initiative);
		Objects.requireNonNull(signature);
		Objects.requireNonNull(variant);
		text(legacyWork, 128);
		text(roleFr, 256);
		text(roleEn, 256);
	}

	/**
	 * Empty strings pass; only null or text longer than `max` is rejected.
	 */
	private static void text(String value, int max) {
		if (value == null || value.length() > max)
			throw new IllegalArgumentException("Invalid familiar text");
	}
}
