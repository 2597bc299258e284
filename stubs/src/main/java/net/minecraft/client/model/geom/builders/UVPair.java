// Stand-in for Minecraft's UVPair: only what Sanctuary calls.
package net.minecraft.client.model.geom.builders;

public class UVPair {
}
