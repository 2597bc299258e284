/*
 * Supplies the window title with the mod's version, read once at class load, and the application
 * icon, opened lazily from the mod's resources.
 */
package fr.ixrerix.sanctuary.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.packs.resources.IoSupplier;

public final class ApplicationBrand {
    /**
     * Throws at class initialization if no mod with the id "sanctuary" is loaded.
     */
    public static final String VERSION = FabricLoader.getInstance().getModContainer("sanctuary")
            .orElseThrow().getMetadata().getVersion().getFriendlyString();

    private ApplicationBrand() {}

    public static String title() { return "Sanctuary - " + VERSION; }

    public static List<IoSupplier<InputStream>> icons() {
        // Each call of the supplier opens a new stream, which the caller must close.
        return List.of(() -> {
            InputStream stream = ApplicationBrand.class.getResourceAsStream("/assets/sanctuary/icon.png");
            if (stream == null) throw new IOException("Sanctuary application icon missing");
            return stream;
        });
    }
}
