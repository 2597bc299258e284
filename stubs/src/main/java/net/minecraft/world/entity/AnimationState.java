// Stand-in for Minecraft's AnimationState: only what Sanctuary calls.
package net.minecraft.world.entity;

public class AnimationState {
}
