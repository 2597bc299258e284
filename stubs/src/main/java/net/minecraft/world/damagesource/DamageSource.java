// Stand-in for Minecraft's DamageSource: only what Sanctuary calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
