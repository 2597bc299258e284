// Stand-in for Fabric's ResourceLoader: records built-in packs (a pack exists when its folder is in the mod's resources).
package net.fabricmc.fabric.api.resource.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ResourceLoader {
    /** Every built-in pack registered, with how it starts. */
    public static final Map<Identifier, PackActivationType> BUILTIN_PACKS = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    /** True when the mod holds resourcepacks/<path> (as the loader requires); the pack is then recorded. */
    public static boolean registerBuiltinPack(Identifier id, ModContainer mod, Component title, PackActivationType activation) {
        if (mod.findPath("resourcepacks/" + id.getPath()).isEmpty()) {
            return false;
        }
        BUILTIN_PACKS.put(id, activation);
        return true;
    }
}
