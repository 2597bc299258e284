// Stand-in for Minecraft's StringRepresentable: only what Sanctuary calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
