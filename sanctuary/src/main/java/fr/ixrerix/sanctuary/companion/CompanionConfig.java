/*
 * Holds the companion settings: global values plus one Entry per companion type, keyed by the
 * type's id. The compact constructors validate every field, so each instance, whether built in
 * code or bound by Gson, satisfies the same ranges. parse checks the JSON shapes strictly before
 * binding. load writes defaults and a marker file when no config exists; otherwise it parses the
 * file and, once per marker, moves cooldowns still equal to their old defaults onto the current
 * type defaults, keeping a one-time backup of the original bytes.
 */
package fr.ixrerix.sanctuary.companion;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public record CompanionConfig(int schema, boolean enabled, int activeCost, int equipSeconds,
    float pvpDamageCap, Map<String, Entry> species) {
  public record Entry(boolean enabled, CompanionType.Rarity rarity, int cooldownSeconds) {
    /**
     * Rejects a missing rarity and any cooldown outside 1 to 3600 seconds.
     */
    public Entry {
      if (rarity == null || cooldownSeconds < 1 || cooldownSeconds > 3600) {
        throw new IllegalArgumentException("Invalid companion tuning");
      }
    }
  }

  public static final CompanionConfig DEFAULT = defaults();
  /**
   * Size ceiling, 32 KiB, shared by parse, read and write.
   */
  private static final int LIMIT = 32 * 1024;

  public CompanionConfig {
    // The size check together with the loop below rejects both missing and, given distinct ids,
    // unknown species keys.
    if (schema != 1 || activeCost < 0 || activeCost > 10_000 || equipSeconds < 0 || equipSeconds > 600
        || !Float.isFinite(pvpDamageCap) || pvpDamageCap < 0 || pvpDamageCap > 20 || species == null
        || species.size() != CompanionType.values().length) {
      throw new IllegalArgumentException("Invalid companion config");
    }
    for (var type : CompanionType.values()) {
      if (species.get(type.id()) == null) throw new IllegalArgumentException("Missing companion: " + type.id());
    }
    // Map.copyOf yields an unmodifiable map, which is why load copies it into a TreeMap before
    // editing.
    species = Map.copyOf(species);
  }

  private static CompanionConfig defaults() {
    var entries = new TreeMap<String, Entry>();
    for (var type : CompanionType.values()) {
      entries.put(type.id(), new Entry(true, type.rarity, type.cooldown));
    }
    // Defaults: enabled, active cost 4, equip time 10 seconds, PvP cap 2.0, and each species
    // taking its type's own rarity and cooldown.
    return new CompanionConfig(1, true, 4, 10, 2.0f, entries);
  }

  public Entry entry(CompanionType type) { return species.get(type.id()); }

  public String json() { return new GsonBuilder().setPrettyPrinting().create().toJson(this); }

  public static CompanionConfig parse(String json) {
    if (json.length() > LIMIT) throw new IllegalArgumentException("Oversized companion config");
    JsonElement tree = AtomicJson.parse(json);
    AtomicJson.fields(tree, "schema", "enabled", "activeCost", "equipSeconds", "pvpDamageCap", "species");
    // Only a real JSON boolean passes, so a string such as "true" is rejected.
    bool(tree.getAsJsonObject().get("enabled"));
    for (String key : List.of("schema", "activeCost", "equipSeconds")) {
      // intValueExact throws for fractional values such as 2.5 and for values outside the int
      // range, so such input fails here.
      tree.getAsJsonObject().get(key).getAsBigDecimal().intValueExact();
    }
    for (var species : tree.getAsJsonObject().getAsJsonObject("species").entrySet()) {
      AtomicJson.fields(species.getValue(), "enabled", "rarity", "cooldownSeconds");
      bool(species.getValue().getAsJsonObject().get("enabled"));
      species.getValue().getAsJsonObject().get("cooldownSeconds").getAsBigDecimal().intValueExact();
    }
    // Gson binding passes through the compact constructors, so the range checks also apply to
    // parsed files.
    return Objects.requireNonNull(new GsonBuilder().create().fromJson(tree, CompanionConfig.class));
  }

  private static void bool(JsonElement value) {
    if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return;
    throw new IllegalArgumentException("Expected boolean");
  }

  /** Cooldowns written by older configs; entries still holding them are upgraded on load. */
  private static int legacyCooldown(CompanionType type) {
    // The switch has no default branch and covers every type, so a new CompanionType will not
    // compile until it gets a case here.
    return switch (type) {
      case BAT, CHICKEN, DONKEY, MULE, SALMON, TADPOLE, OCELOT -> 30;
      case CAT, COD, SHEEP, SQUID, ARMADILLO, BEE, CAVE_SPIDER, GLOW_SQUID, PARROT, VILLAGER, WOLF, ALLAY,
          ENDERMITE -> 45;
      case COW, ZOMBIE, POLAR_BEAR, STRIDER, AXOLOTL, BLAZE, GUARDIAN, SULFUR_CUBE, TRADER_LLAMA, ZOMBIE_HORSE,
          VINDICATOR, ZOGLIN, VEX -> 60;
      case FOX, LLAMA, RABBIT -> 25;
      case FROG -> 20;
      case HORSE, SKELETON, SPIDER, SNOW_GOLEM -> 35;
      case PIG, SLIME, TROPICAL_FISH, CAMEL, COPPER_GOLEM, DROWNED, GOAT, PANDA, BREEZE -> 40;
      case DOLPHIN, HUSK, PUFFERFISH, TURTLE, BOGGED, PARCHED, CAMEL_HUSK, PILLAGER, SILVERFISH, STRAY -> 50;
      case CREEPER, NAUTILUS, ZOMBIFIED_PIGLIN, ENDERMAN, PIGLIN_BRUTE, WITHER_SKELETON -> 75;
      case HOGLIN, MAGMA_CUBE -> 55;
      case MOOSHROOM, PIGLIN, WANDERING_TRADER, ZOMBIE_VILLAGER, EVOKER, GHAST, IRON_GOLEM, RAVAGER,
          SKELETON_HORSE -> 90;
      case PHANTOM -> 65;
      case CREAKING, SHULKER, WITCH -> 100;
      case ELDER_GUARDIAN, HAPPY_GHAST, SNIFFER, ZOMBIE_NAUTILUS -> 120;
      case ENDER_DRAGON, WARDEN, WITHER -> 180;
    };
  }

  public static CompanionConfig load(Path file) throws IOException {
    byte[] current = AtomicJson.read(file, LIMIT);
    // A null read means no config exists, so defaults are written together with the marker, and no
    // migration ever runs on that file.
    if (current == null) {
      AtomicJson.write(file, null, DEFAULT.json(), LIMIT);
      Files.writeString(file.resolveSibling(file.getFileName() + ".v2"), "beta.032\n");
      return DEFAULT;
    }
    CompanionConfig config = parse(new String(current, StandardCharsets.UTF_8));
    Path marker = file.resolveSibling(file.getFileName() + ".v2");
    // An existing marker means migration already ran, so the parsed config is returned unchanged.
    if (Files.exists(marker)) return config;

    var entries = new TreeMap<String, Entry>(config.species());
    for (CompanionType type : CompanionType.values()) {
      Entry old = entries.get(type.id());
      // Only exact legacy values are replaced: a FROG entry at 20 takes the current default, while
      // one at 22 is kept as set by the user.
      if (old.cooldownSeconds() == legacyCooldown(type)) {
        entries.put(type.id(), new Entry(old.enabled(), old.rarity(), type.cooldown));
      }
    }
    CompanionConfig upgraded = new CompanionConfig(1, config.enabled(), config.activeCost(),
        config.equipSeconds(), config.pvpDamageCap(), entries);
    Path backup = file.resolveSibling(file.getFileName() + ".pre-v2");
    // The backup is written only once, so a repeated migration keeps the first copy of the
    // original file.
    if (!Files.exists(backup)) Files.write(backup, current, StandardOpenOption.CREATE_NEW);
    AtomicJson.write(file, current, upgraded.json(), LIMIT);
    // The marker is written last, so if an earlier step fails the next load runs the migration
    // again.
    Files.writeString(marker, "beta.032\n", StandardOpenOption.CREATE_NEW);
    return upgraded;
  }
}
