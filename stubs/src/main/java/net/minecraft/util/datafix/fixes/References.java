// Stand-in for Minecraft's References: only what Sanctuary calls.
package net.minecraft.util.datafix.fixes;

public class References {
    public static final com.mojang.datafixers.DSL.TypeReference BLOCK_STATE = () -> "block_state";
}
