// Stand-in for Minecraft's MonsterRoomFeature: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.feature;

public class MonsterRoomFeature {
}
