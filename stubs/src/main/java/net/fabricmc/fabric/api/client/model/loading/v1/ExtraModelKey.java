// Stand-in for Fabric's ExtraModelKey: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

public interface ExtraModelKey<T> {
    /** The key's name, for debugging. */
    String name();
    static <T> ExtraModelKey<T> create(java.util.function.Supplier<String> name) { return name::get; }
}
