// Stand-in for Minecraft's LightningBolt: only what Sanctuary calls.
package net.minecraft.world.entity;

public class LightningBolt {
}
