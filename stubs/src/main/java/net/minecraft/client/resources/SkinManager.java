// Stand-in for the host's SkinManager: only what Sanctuary calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.function.Supplier;

public class SkinManager {
    /**
     * The supplier gives null here; Minecraft's gives a skin.
     */
    public Supplier<net.minecraft.world.entity.player.PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) { return () -> null; }
}
