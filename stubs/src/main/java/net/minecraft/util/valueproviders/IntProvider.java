// Stand-in for Minecraft's IntProvider: only what Sanctuary calls.
package net.minecraft.util.valueproviders;

public abstract class IntProvider {
}
