package fr.ixrerix.sanctuary.worldgen.aerial;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.function.Supplier;

/**
 * Keeps the generation-24 aerial plan of a world. The plan is computed once, when the world is
 * created, and saved under a token (the SHA-256 of the saved text) that the expansion journal
 * records; later loads read the plan back by that token instead of planning again.
 */
public final class AerialStore24 {
    private static final int SCHEMA = 1;

    /** The token a saved plan is filed under. */
    public record Stored(String token) {}

    private AerialStore24() {
    }

    /** The store lives inside the expansion journal directory. */
    public static Path directory(Path journal) {
        return journal.resolve("aerial24");
    }

    /**
     * The planner runs exactly once per call; equal plans produce equal text, and so the same
     * token and file.
     */
    public static Stored create(Path directory, long seed, int diameter, Supplier<AerialPlan24> planner) throws IOException {
        AerialPlan24 plan = planner.get();
        String text = encode(seed, diameter, plan).toString();
        String token = hash(text);
        Files.createDirectories(directory);
        Path file = directory.resolve(token + ".json");
        // Written beside the target and moved in, so a crash never leaves a half-written plan.
        Path temporary = directory.resolve(token + ".json.tmp");
        Files.writeString(temporary, text, StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return new Stored(token);
    }

    /** Reads the plan saved under token; a file whose text does not hash to the token is refused. */
    public static AerialPlan24 load(Path directory, String token, long seed, int diameter) throws IOException {
        // Only 64 lowercase hex digits, the form hash() returns; this also keeps the token from
        // naming any other path.
        if (!token.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid aerial plan token");
        }
        String text = Files.readString(directory.resolve(token + ".json"), StandardCharsets.UTF_8);
        if (!hash(text).equals(token)) {
            throw new IOException("Aerial plan does not match its token");
        }
        try {
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            // A missing field reads as null and throws a RuntimeException, which the catch below
            // turns into an IOException.
            if (root.get("schema").getAsInt() != SCHEMA || root.get("seed").getAsLong() != seed
                    || root.get("diameter").getAsInt() != diameter) {
                throw new IOException("Aerial plan belongs to another world");
            }
            ArrayList<AerialPlan24.Site> sites = new ArrayList<>();
            for (var element : root.getAsJsonArray("sites")) {
                JsonObject s = element.getAsJsonObject();
                sites.add(new AerialPlan24.Site(s.get("id").getAsString(),
                        AerialPlan24.Kind.valueOf(s.get("kind").getAsString()),
                        s.get("minX").getAsInt(), s.get("minY").getAsInt(), s.get("minZ").getAsInt(),
                        s.get("width").getAsInt(), s.get("height").getAsInt(), s.get("depth").getAsInt(),
                        s.get("facing").getAsInt(), s.get("seed").getAsLong(),
                        s.get("shoreX").getAsInt(), s.get("shoreY").getAsInt(), s.get("shoreZ").getAsInt(),
                        s.get("waterfall").getAsBoolean()));
            }
            return new AerialPlan24(sites);
        } catch (RuntimeException error) {
            throw new IOException("Unreadable aerial plan", error);
        }
    }

    /**
     * Properties are written in a fixed order, so the same plan always gives the same text and
     * token.
     */
    private static JsonObject encode(long seed, int diameter, AerialPlan24 plan) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.addProperty("seed", seed);
        root.addProperty("diameter", diameter);
        JsonArray sites = new JsonArray();
        for (AerialPlan24.Site site : plan.sites()) {
            JsonObject s = new JsonObject();
            s.addProperty("id", site.id());
            s.addProperty("kind", site.kind().name());
            s.addProperty("minX", site.minX());
            s.addProperty("minY", site.minY());
            s.addProperty("minZ", site.minZ());
            s.addProperty("width", site.width());
            s.addProperty("height", site.height());
            s.addProperty("depth", site.depth());
            s.addProperty("facing", site.facing());
            s.addProperty("seed", site.seed());
            s.addProperty("shoreX", site.shoreX());
            s.addProperty("shoreY", site.shoreY());
            s.addProperty("shoreZ", site.shoreZ());
            s.addProperty("waterfall", site.waterfall());
            sites.add(s);
        }
        root.add("sites", sites);
        return root;
    }

    /**
     * Lowercase hex, 64 characters. SHA-256 is required on every Java platform, so the catch is
     * never taken.
     */
    private static String hash(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
