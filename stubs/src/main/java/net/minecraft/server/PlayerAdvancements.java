// Stand-in for Minecraft's PlayerAdvancements: only what Sanctuary calls.
package net.minecraft.server;

public class PlayerAdvancements {
}
