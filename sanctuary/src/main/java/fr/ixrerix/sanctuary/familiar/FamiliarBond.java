/*
 * Immutable record of one familiar's committed state, checked in full on every construction. Each
 * modifier rebuilds the record through the canonical constructor, so every derived copy passes the
 * same rules and gets a fresh unmodifiable memories map. create starts a new individual at schema
 * 2 with zero timers and zero stored experience. charge rescales health when stored experience
 * changes, using FamiliarLevels multipliers.
 */
package fr.ixrerix.sanctuary.familiar;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** La fiche committée d'un individu. */
public record FamiliarBond(int schema, UUID id, String species, float health, long readyAt, long knockedOutUntil,
                           long combatUntil, boolean variant, boolean recalled, String temperament,
                           Map<String, String> memories, long careAt, UUID controller, long storedXp) {
    public FamiliarBond(int schema, UUID id, String species, float health, long readyAt, long knockedOutUntil,
                        long combatUntil, boolean variant, boolean recalled, String temperament,
                        Map<String, String> memories, long careAt, UUID controller, long storedXp) {
        // Schema must be 2, health finite within 0 to 60, every timestamp and storedXp
        // non-negative with storedXp below Long.MAX_VALUE, species at most 128 characters, at most
        // 24 memories, and temperament one of the three listed values.
        if (schema != 2 || storedXp < 0L || storedXp == Long.MAX_VALUE || controller == null || id == null || species == null || species.length() > 128 || !Float.isFinite(health) || health < 0F || health > 60F
                || readyAt < 0L || knockedOutUntil < 0L || combatUntil < 0L || careAt < 0L
                || memories == null || memories.size() > 24
                || !Set.of("curious", "calm", "playful").contains(temperament)) {
            throw new IllegalArgumentException("Invalid familiar individual");
        }
        // Memory keys are capped at 128 characters and values at 256; a null on either side fails
        // here with a descriptive message.
        for (Map.Entry<String, String> e : memories.entrySet()) {
            if (e.getKey() == null || e.getKey().length() > 128 || e.getValue() == null || e.getValue().length() > 256) {
                throw new IllegalArgumentException("Invalid familiar memory");
            }
        }
        // Map.copyOf produces an unmodifiable map, so the record holds its own map rather than the
        // caller's.
        memories = Map.copyOf(memories);
        this.schema = schema;
        this.id = id;
        this.species = species;
        this.health = health;
        this.readyAt = readyAt;
        this.knockedOutUntil = knockedOutUntil;
        this.combatUntil = combatUntil;
        this.variant = variant;
        this.recalled = recalled;
        this.temperament = temperament;
        this.memories = memories;
        this.careAt = careAt;
        this.controller = controller;
        this.storedXp = storedXp;
    }

    /** Crée un compagnon neuf avec son accroche initiale de souvenir. */
    public static FamiliarBond create(UUID id, FamiliarProfile profile, long readyAt, String origin, UUID controller) {
        // Math.floorMod keeps the index in 0..2 even for a negative hashCode: a hash of -7 gives
        // index 2, so "playful". Memories start with the single key "meeting" mapped to origin.
        return new FamiliarBond(2, id, profile.id(), profile.health(), readyAt, 0L, 0L, false, false,
                List.of("curious", "calm", "playful").get(Math.floorMod(id.hashCode(), 3)),
                Map.of("meeting", origin), 0L, controller, 0L);
    }

    /**
     * Health and knockedOutUntil are replaced together, and ko is stored as given rather than kept
     * at the later of the two values.
     */
    public FamiliarBond health(float value, long ko) {
        return new FamiliarBond(schema, id, species, value, readyAt, ko, combatUntil, variant, recalled, temperament, memories, careAt, controller, storedXp);
    }

    public FamiliarBond cooldown(long until) {
        // Math.max means a cooldown can only be extended: cooldown(50) on a readyAt of 100 keeps
        // 100.
        return new FamiliarBond(schema, id, species, health, Math.max(until, readyAt), knockedOutUntil, combatUntil, variant, recalled, temperament, memories, careAt, controller, storedXp);
    }

    public FamiliarBond combat(long until) {
        // combatUntil only ever grows, like readyAt in cooldown.
        return new FamiliarBond(schema, id, species, health, readyAt, knockedOutUntil, Math.max(until, combatUntil), variant, recalled, temperament, memories, careAt, controller, storedXp);
    }

    public FamiliarBond recall(boolean value) {
        return new FamiliarBond(schema, id, species, health, readyAt, knockedOutUntil, combatUntil, variant, value, temperament, memories, careAt, controller, storedXp);
    }

    public FamiliarBond variant(boolean value) {
        return new FamiliarBond(schema, id, species, health, readyAt, knockedOutUntil, combatUntil, value, recalled, temperament, memories, careAt, controller, storedXp);
    }

    public FamiliarBond care(long until) {
        // careAt is set directly, so unlike cooldown it can also move backwards.
        return new FamiliarBond(schema, id, species, health, readyAt, knockedOutUntil, combatUntil, variant, recalled, temperament, memories, until, controller, storedXp);
    }

    /** Les souvenirs s'ajoutent mais ne s'effacent ni ne se réécrivent. */
    public FamiliarBond remember(String key, String value) {
        // A duplicate key or a full set of 24 returns this same instance instead of throwing, so a
        // memory is never overwritten.
        if (memories.containsKey(key) || memories.size() >= 24) return this;
        // The sorted copy is copied again into an unmodifiable map by the constructor.
        TreeMap<String, String> copy = new TreeMap<>(memories);
        copy.put(key, value);
        return new FamiliarBond(schema, id, species, health, readyAt, knockedOutUntil, combatUntil, variant, recalled, temperament, copy, careAt, controller, storedXp);
    }

    public FamiliarBond controller(UUID value) {
        return new FamiliarBond(schema, id, species, health, readyAt, knockedOutUntil, combatUntil, variant, recalled, temperament, memories, careAt, value, storedXp);
    }

    /** Change l'expérience stockée en conservant les points de vie absolus, plafonnés à maximum. */
    public FamiliarBond charge(long xp, float maximum) {
        // Health is kept relative to the level multiplier. If the old multiplier were 1.5 and
        // health 10, absolute is 15; with a new multiplier of 2 the stored health becomes 7.5,
        // then capped at maximum. A negative xp is rejected by the constructor.
        float absolute = health * FamiliarLevels.health(storedXp);
        float nextHealth = Math.min(maximum, absolute / FamiliarLevels.health(xp));
        return new FamiliarBond(schema, id, species, nextHealth, readyAt, knockedOutUntil, combatUntil, variant, recalled, temperament, memories, careAt, controller, xp);
    }

    public boolean learned() {
        // True only once all three keys have been remembered; their values are ignored.
        return memories.containsKey("signature") && memories.containsKey("defence") && memories.containsKey("journey");
    }
}
