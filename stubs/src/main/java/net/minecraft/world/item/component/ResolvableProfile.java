// Stand-in for Minecraft's ResolvableProfile: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class ResolvableProfile {
    private final com.mojang.authlib.GameProfile profile;
    private ResolvableProfile(com.mojang.authlib.GameProfile profile) { this.profile = profile; }
    public static ResolvableProfile createResolved(com.mojang.authlib.GameProfile profile) { return new ResolvableProfile(profile); }
}
