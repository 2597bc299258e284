// Stand-in for Minecraft's PushReaction: only what Sanctuary calls.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, POPPED, IMMOVEABLE, BLOCK, IGNORE_ENTITY, PUSH_ONLY
}
