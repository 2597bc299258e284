// Stand-in for Minecraft's UniformInt: only what Sanctuary calls.
package net.minecraft.util.valueproviders;

public class UniformInt {
}
