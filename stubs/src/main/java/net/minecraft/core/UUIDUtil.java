// Stand-in for Minecraft's UUIDUtil: only what Sanctuary calls.
package net.minecraft.core;

public class UUIDUtil {

    /** Four ints, most significant first. */
    public static final com.mojang.serialization.Codec<java.util.UUID> CODEC = com.mojang.serialization.Codec.INT.listOf(4, 4).xmap(
            ints -> new java.util.UUID((long) ints.get(0) << 32 | ints.get(1) & 0xFFFFFFFFL, (long) ints.get(2) << 32 | ints.get(3) & 0xFFFFFFFFL),
            uuid -> java.util.List.of((int) (uuid.getMostSignificantBits() >> 32), (int) uuid.getMostSignificantBits(),
                    (int) (uuid.getLeastSignificantBits() >> 32), (int) uuid.getLeastSignificantBits()));
}
