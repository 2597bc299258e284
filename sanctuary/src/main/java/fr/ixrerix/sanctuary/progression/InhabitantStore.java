package fr.ixrerix.sanctuary.progression;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The world's inhabitants (name, colour, bio, creation time, first arrival) and the colour
 * palette they pick from, saved as one JSON file. Every change is written before it is kept.
 */
public final class InhabitantStore {
    private static final Gson JSON = new Gson();
    private static final int LIMIT = 16 * 1024 * 1024;
    /** The Hello payload carries at most 20 colours. */
    private static final int OFFERED = 20;
    private static final int MAX_INHABITANTS = 100_000;

    public record Identity(String name, int color, String bio, String createdAt, boolean arrived) {
        public Identity {
            if (name == null || name.isEmpty() || name.length() > 64 || color < 0 || color > 0xffffff
                    || !validBio(bio) || createdAt == null) throw new IllegalArgumentException("Invalid inhabitant");
            // Parsing rejects any timestamp that is not an ISO-8601 instant.
            Instant.parse(createdAt);
        }
    }

    private record Data(int schema, long seed, List<Integer> colors, Map<String, Identity> inhabitants) {}

    private final Path file;
    private final long seed;
    private final List<Integer> colors = new ArrayList<>();
    private final Map<UUID, Identity> inhabitants = new LinkedHashMap<>();
    private byte[] previous;

    public InhabitantStore(Path file, long seed, int initialColors) throws IOException {
        this.file = file;
        this.seed = seed;
        previous = AtomicJson.read(file, LIMIT);
        if (previous == null) {
            // A new world rolls its palette from the seed, so the same seed offers the same colours.
            while (colors.size() < initialColors) grow();
            return;
        }
        JsonElement tree = AtomicJson.parse(new String(previous, StandardCharsets.UTF_8));
        AtomicJson.fields(tree, "schema", "seed", "colors", "inhabitants");
        var root = tree.getAsJsonObject();
        if (root.get("schema").getAsInt() != 1) throw new IOException("Unsupported inhabitant schema");
        // A file written for another world seed is refused, not merged.
        if (root.get("seed").getAsLong() != seed) throw new IOException("Inhabitant file belongs to another world");
        for (JsonElement color : root.getAsJsonArray("colors")) addColor(color.getAsInt());
        if (colors.isEmpty()) throw new IOException("Inhabitant palette is empty");
        var used = new HashSet<Integer>();
        for (var entry : root.getAsJsonObject("inhabitants").entrySet()) {
            AtomicJson.fields(entry.getValue(), "name", "color", "bio", "createdAt", "arrived");
            Identity identity = JSON.fromJson(entry.getValue(), Identity.class);
            // Each inhabitant holds one palette colour of its own.
            if (!colors.contains(identity.color()) || !used.add(identity.color()))
                throw new IOException("Inhabitant colour invalid or shared");
            if (inhabitants.put(UUID.fromString(entry.getKey()), identity) != null || inhabitants.size() > MAX_INHABITANTS)
                throw new IOException("Invalid inhabitant list");
        }
    }

    /** SplitMix64 finalizer: a well spread 64-bit hash step. */
    public static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /** A bio may be empty; it holds at most 256 characters and no control characters. */
    public static boolean validBio(String bio) {
        return bio != null && bio.length() <= 256 && bio.codePoints().noneMatch(Character::isISOControl);
    }

    public synchronized Identity get(UUID id) {
        return inhabitants.get(id);
    }

    public synchronized Map<UUID, Identity> entries() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(inhabitants));
    }

    /**
     * The free colours offered to a new inhabitant (at most 20). When every colour is taken the
     * palette grows by one, so there is always a colour to offer; save() persists that growth.
     */
    public synchronized List<Integer> available() {
        var used = new HashSet<Integer>();
        inhabitants.values().forEach(identity -> used.add(identity.color()));
        if (used.containsAll(colors)) grow();
        return colors.stream().filter(color -> !used.contains(color)).limit(OFFERED).toList();
    }

    /** Creates an inhabitant with a free palette colour; false when the colour is not free. */
    public synchronized boolean create(UUID id, String name, String bio, int color) throws IOException {
        if (inhabitants.containsKey(id) || !validBio(bio) || !available().contains(color)) return false;
        var next = new LinkedHashMap<>(inhabitants);
        next.put(id, new Identity(name, color, bio, Instant.now().toString(), false));
        write(next);
        return true;
    }

    /** Marks the first arrival; true only the first time, once it is saved. */
    public synchronized boolean arrive(UUID id) throws IOException {
        Identity identity = inhabitants.get(id);
        if (identity == null || identity.arrived()) return false;
        var next = new LinkedHashMap<>(inhabitants);
        next.put(id, new Identity(identity.name(), identity.color(), identity.bio(), identity.createdAt(), true));
        write(next);
        return true;
    }

    public synchronized void save() throws IOException {
        write(inhabitants);
    }

    private void write(Map<UUID, Identity> next) throws IOException {
        var data = new LinkedHashMap<String, Identity>();
        next.forEach((id, identity) -> data.put(id.toString(), identity));
        // The write comes before the swap: a failed write leaves memory at the saved state.
        previous = AtomicJson.write(file, previous, JSON.toJson(new Data(1, seed, colors, data)), LIMIT);
        if (next != inhabitants) {
            inhabitants.clear();
            inhabitants.putAll(next);
        }
    }

    private void addColor(int color) throws IOException {
        if (color < 0 || color > 0xffffff || colors.contains(color)) throw new IOException("Invalid palette colour");
        colors.add(color);
    }

    /** Adds the next seeded colour: a bright hue, skipping any colour already in the palette. */
    private void grow() {
        for (long k = colors.size(); ; k++) {
            long hash = mix(seed ^ (k * 0x9E3779B97F4A7C15L));
            float hue = (hash >>> 40) / (float) (1 << 24);
            float saturation = 0.45F + ((hash >>> 8) & 0xff) / 255F * 0.4F;
            float value = 0.75F + ((hash >>> 16) & 0xff) / 255F * 0.25F;
            int color = hsv(hue, saturation, value);
            if (!colors.contains(color)) {
                colors.add(color);
                return;
            }
        }
    }

    private static int hsv(float hue, float saturation, float value) {
        float h = hue * 6F;
        int sector = (int) h % 6;
        float f = h - (int) h;
        float p = value * (1 - saturation), q = value * (1 - f * saturation), t = value * (1 - (1 - f) * saturation);
        float r, g, b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }
}
