/*
 * Converts the stored knowledge string to and from either a plain string or a list of fragments
 * that are joined on decode. Encoding picks the list form only when the modified UTF-8 size is too
 * large for a single string, and both forms are capped at 1,000,000 chars.
 */
package fr.ixrerix.sanctuary.recipes;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the recipe knowledge JSON as a single string, or as a list of chunks when its
 * modified UTF-8 length exceeds 65,535 bytes.
 */
public final class RecipeStorageCodec {
    private static final int CHUNK = 16000;
    private static final int MAX = 1000000;
    private static final Codec<String> TEXT = Codec.STRING.validate(value -> value.length() <= MAX ? DataResult.success(value) : DataResult.error(() -> "Recipe knowledge too large"));
    /**
     * Rejects an empty list, more than 63 fragments, any empty or over-16,000-char fragment, or a
     * total over MAX; 63 × 16,000 = 1,008,000, so the total cap is the tighter one.
     */
    private static final Codec<List<String>> PARTS = Codec.STRING.listOf().validate(parts -> parts.isEmpty() || parts.size() > 63 || parts.stream().anyMatch(part -> part.isEmpty() || part.length() > CHUNK) || parts.stream().mapToInt(String::length).sum() > MAX ? DataResult.error(() -> "Invalid recipe knowledge fragments") : DataResult.success(parts));
    public static final Codec<String> CODEC = Codec.either(TEXT, PARTS).xmap(
            value -> value.map(text -> text, parts -> String.join("", parts)),
            value -> {
                if (utfLength(value) <= 65_535) return Either.left(value);
                ArrayList<String> parts = new ArrayList<>();
                // Splits by char count: 70,000 chars become four pieces of 16,000 and one of
                // 6,000.
                for (int start = 0; start < value.length(); start += CHUNK) parts.add(value.substring(start, Math.min(value.length(), start + CHUNK)));
                return Either.right(parts);
            });

    private static int utfLength(String value) {
        int length = 0;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Counts as modified UTF-8 does: char 0 takes 2 bytes, and each surrogate char takes
            // 3. The loop stops as soon as the total passes 65,535, since the exact size is then
            // irrelevant.
            length += character >= 1 && character <= 0x7f ? 1 : character <= 0x7ff ? 2 : 3;
            if (length > 65_535) return length;
        }
        return length;
    }

    private RecipeStorageCodec() {}
}
