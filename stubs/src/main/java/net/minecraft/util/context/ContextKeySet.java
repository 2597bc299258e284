// Stand-in for Minecraft's ContextKeySet: only what Sanctuary calls.
package net.minecraft.util.context;

public class ContextKeySet {
}
