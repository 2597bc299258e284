// Stand-in for Minecraft's UUIDUtil: only what Sanctuary calls.
package net.minecraft.core;

public class UUIDUtil {

    public static final com.mojang.serialization.Codec<java.util.UUID> CODEC = com.mojang.serialization.Codec.of("uuid");
}
