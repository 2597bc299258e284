// Stand-in for Minecraft's Resource: only what Sanctuary calls.
package net.minecraft.server.packs.resources;

/**
 * Holds a pack id string and a stream supplier; the game's Resource instead takes the
 * PackResources it came from.
 */
public class Resource {
    private final String packId;
    private final IoSupplier<java.io.InputStream> contents;

    public Resource(String packId, IoSupplier<java.io.InputStream> contents) {
        this.packId = packId;
        this.contents = contents;
    }

    public java.io.BufferedReader openAsReader() throws java.io.IOException {
        return new java.io.BufferedReader(new java.io.InputStreamReader(open(), java.nio.charset.StandardCharsets.UTF_8));
    }

    public java.io.InputStream open() throws java.io.IOException {
        return contents.get();
    }

    public String sourcePackId() {
        return packId;
    }
}
