/*
 * Turns JSON text into familiar profiles and groups them into an immutable catalogue, looked up by
 * profile id or by entity id string. parse checks the field lists with AtomicJson, accepts only
 * schema 1, and then binds each profile with Gson. load reads every .json resource under
 * sanctuary_familiars in sorted identifier order and merges them into one catalogue. It then
 * rejects any profile whose entity is not in the entity registry. bundled reads one classpath file
 * and caches the result in a static field.
 */
package fr.ixrerix.sanctuary.familiar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

/** Validated familiar catalogue, indexed by profile ID and by entity; both must be unique. */
public final class FamiliarCatalog {
	public static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Keyed by profile id.
	 */
	private final Map<String, FamiliarProfile> profiles;
	/**
	 * Keyed by the profile's entity string, which forEgg matches against a registry key's toString
	 * form.
	 */
	private final Map<String, FamiliarProfile> entities;
	/**
	 * Stays null until a read succeeds, because the assignment follows the constructor; a failed
	 * read is retried on the next call.
	 */
	private static FamiliarCatalog bundled;

	/**
	 * Accepts 1 to 512 profiles. The first repeated id or entity throws, and the message names the
	 * later profile's id. Map.copyOf gives unmodifiable maps whose iteration order is unspecified,
	 * so the TreeMap's sort order is not kept.
	 */
	public FamiliarCatalog(final Collection<FamiliarProfile> values) {
		final TreeMap<String, FamiliarProfile> ids = new TreeMap<>();
		final HashMap<String, FamiliarProfile> mobs = new HashMap<>();
		if (values.isEmpty() || values.size() > 512) throw new IllegalArgumentException("Invalid familiar catalogue size");

		for (final FamiliarProfile p : values)
			if (ids.putIfAbsent(p.id(), p) != null || mobs.putIfAbsent(p.entity(), p) != null)
				throw new IllegalArgumentException("Duplicate familiar identifier or entity: " + p.id());

		this.profiles = Map.copyOf(ids);
		this.entities = Map.copyOf(mobs);
	}

	public Collection<FamiliarProfile> profiles() { return this.profiles.values(); }
	/**
	 * Returns null for an unknown id.
	 */
	public FamiliarProfile get(final String id) { return this.profiles.get(id); }
	/**
	 * Returns null for anything that is not a spawn egg. Otherwise it looks up the spawned type's
	 * key in namespace:path form.
	 */
	public FamiliarProfile forEgg(final ItemStack egg) {
		if (!(egg.getItem() instanceof SpawnEggItem)) return null;
		return this.entities.get(BuiltInRegistries.ENTITY_TYPE.getKey(SpawnEggItem.getType(egg)).toString());
	}

	public static List<FamiliarProfile> parse(final String text) {
		if (text.length() > 1_048_576) throw new IllegalArgumentException("Oversized familiar catalogue");
		final var root = AtomicJson.parse(text);
		AtomicJson.fields(root, "schema", "profiles");
		// intValueExact throws for a fractional or out-of-range value such as 1.5, so the schema
		// must be exactly the integer 1.
		if (root.getAsJsonObject().get("schema").getAsBigDecimal().intValueExact() != 1)
			throw new IllegalArgumentException("Unknown familiar catalogue schema");
		final var result = new ArrayList<FamiliarProfile>();

		for (final var value : root.getAsJsonObject().getAsJsonArray("profiles")) {
			AtomicJson.fields(value, "schema", "id", "revision", "entity", "rarity", "health", "speed", "distance", "initiative", "signature", "variant", "legacyWork", "roleFr", "roleEn");
			// The three nested action objects are checked against the same field list before
			// binding.
			for (final String key : List.of("initiative", "signature", "variant"))
				AtomicJson.fields(value.getAsJsonObject().get(key), "action", "nameFr", "nameEn", "helpFr", "helpEn", "cooldown", "windup", "range", "power", "duration", "radius", "resource", "effect", "count");
			// A null Gson result throws NullPointerException instead of adding null.
			result.add(Objects.requireNonNull(JSON.fromJson(value, FamiliarProfile.class)));
		}

		return List.copyOf(result);
	}

	public static FamiliarCatalog load(final MinecraftServer server) throws IOException {
		final ArrayList<FamiliarProfile> profiles = new ArrayList<>();
		final TreeMap<Identifier, Resource> files =
			new TreeMap<>(server.getResourceManager().listResources("sanctuary_familiars", id -> id.getPath().endsWith(".json")));

		for (final var file : files.entrySet())
			try (final BufferedReader reader = file.getValue().openAsReader()) {
				final var text = new StringBuilder();
				final var buffer = new char[4096];
				for (int n; (n = reader.read(buffer)) != -1; ) {
					text.append(buffer, 0, n);
					// Reads in 4096-char chunks and stops once past the cap, so an oversized file
					// is never fully buffered. The cap applies per file, and the constructor's
					// 512-profile limit bounds the merged total.
					if (text.length() > 1_048_576) throw new IOException("Oversized familiar data " + file.getKey());
				}
				profiles.addAll(parse(text.toString()));
			}

		final var result = new FamiliarCatalog(profiles);
		// Registry presence is checked only after uniqueness, so a duplicate is reported before a
		// missing entity.
		for (final var profile : result.profiles())
			if (!BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(profile.entity())))
				throw new IOException("Familiar entity is not installed: " + profile.entity());
		return result;
	}

	public static FamiliarCatalog bundled() {
		if (bundled != null) return bundled;
		try (final InputStream input = FamiliarCatalog.class.getResourceAsStream("/data/sanctuary/sanctuary_familiars/vanilla.json")) {
			if (input == null) throw new IOException("Missing bundled familiar catalogue");
			// Reads at most 1,048,577 bytes, one more than parse's character cap, so an ASCII file
			// over the cap is still rejected by parse.
			bundled = new FamiliarCatalog(parse(new String(input.readNBytes(1_048_577), StandardCharsets.UTF_8)));
			return bundled;
		} catch (final IOException error) {
			// Only IOException is wrapped; parse's IllegalArgumentException passes through
			// unchanged.
			throw new IllegalStateException("Cannot read bundled familiar catalogue", error);
		}
	}
}
