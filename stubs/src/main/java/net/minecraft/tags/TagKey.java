// Stand-in for Minecraft's TagKey: only what Sanctuary calls.
package net.minecraft.tags;

/**
 * create makes a new key on each call; the game interns its keys.
 */
public record TagKey<T>(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry, net.minecraft.resources.Identifier location) {
    public static <T> TagKey<T> create(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry, net.minecraft.resources.Identifier location) {
        return new TagKey<>(registry, location);
    }
}
