// Stand-in for Minecraft's ConstantInt: only what Sanctuary calls.
package net.minecraft.util.valueproviders;

public class ConstantInt {
}
