// Stand-in for Minecraft's DamageTypes: only what Sanctuary calls.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
