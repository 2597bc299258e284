/*
 * Records which tutorial steps a player has completed, with when and how much XP, in an immutable
 * sorted map that each completion replaces rather than changes. parse checks raw JSON field by
 * field before Gson binds it, json writes it back out, and mask packs the completed steps into
 * bits.
 */
package fr.ixrerix.sanctuary.tutorial;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Completed tutorial steps; each step can be completed only once. */
public record TutorialProgress(int schema, Map<String, Completion> completed) {
	private static final Gson JSON = new Gson();
	/**
	 * The order of this list sets the bit positions in mask, so reordering it changes what any
	 * mask already sent means.
	 */
	public static final List<String> STEPS = List.of("movement", "find_tree", "punch_tree", "open_inventory", "craft_planks");
	public static final TutorialProgress EMPTY = new TutorialProgress(1, Map.of());
	/**
	 * Instant.parse throws on a malformed timestamp, which rejects the completion.
	 */
	public record Completion(String at, int xp) { public Completion { Instant.parse(at); if (xp < 0 || xp > 10_000) throw new IllegalArgumentException("Invalid tutorial reward"); } }
	/**
	 * Step names outside STEPS and null completions are rejected, then the map is copied into an
	 * unmodifiable TreeMap, so keys stay in alphabetical order and the caller's map cannot change
	 * it.
	 */
	public TutorialProgress { if (schema != 1 || completed == null || !STEPS.containsAll(completed.keySet()) || completed.values().stream().anyMatch(Objects::isNull)) throw new IllegalArgumentException("Invalid tutorial progress"); completed = Collections.unmodifiableMap(new TreeMap<>(completed)); }
	public boolean done(String step){return completed.containsKey(step);}
	/**
	 * For example, with movement and open_inventory done, bits 0 and 3 are set and the mask is 9.
	 */
	public int mask(){ int mask = 0; for(int i=0;i<STEPS.size();i++) if(done(STEPS.get(i))) mask |= 1<<i; return mask; }
	/**
	 * Completing an unknown or already finished step throws, so each step rewards only once.
	 */
	public TutorialProgress complete(String step, int xp){ if(!STEPS.contains(step) || done(step)) throw new IllegalArgumentException("Unknown or completed tutorial step"); TreeMap<String,Completion> next=new TreeMap<>(completed); next.put(step,new Completion(Instant.now().toString(),xp)); return new TutorialProgress(1,next); }
	public String json(){return JSON.toJson(this);}
	/**
	 * Input over 8192 characters is refused before parsing, and each completion's fields are
	 * checked so xp must be an exact integer.
	 */
	public static TutorialProgress parse(String json){ if(json.length()>8192) throw new IllegalArgumentException("Oversized tutorial progress"); JsonElement tree=AtomicJson.parse(json); AtomicJson.fields(tree,"schema","completed"); integer(tree.getAsJsonObject().get("schema")); for(Map.Entry<String,JsonElement> item:tree.getAsJsonObject().getAsJsonObject("completed").entrySet()){AtomicJson.fields(item.getValue(),"at","xp");integer(item.getValue().getAsJsonObject().get("xp"));} return Objects.requireNonNull(JSON.fromJson(tree,TutorialProgress.class)); }
	/**
	 * intValueExact throws on fractions or values beyond the int range, such as 8.5 or 3000000000.
	 */
	static int integer(JsonElement value){ if(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) return value.getAsBigDecimal().intValueExact(); throw new IllegalArgumentException("Expected tutorial integer"); }
}
