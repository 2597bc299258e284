// Stand-in for Fabric's KeyMappingHelper: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    /** Every key mapping registered, in order. */
    public static final List<KeyMapping> REGISTERED = new ArrayList<>();
    private KeyMappingHelper() { }
    public static <K extends KeyMapping> K registerKeyMapping(K mapping) { REGISTERED.add(mapping); return mapping; }
}
