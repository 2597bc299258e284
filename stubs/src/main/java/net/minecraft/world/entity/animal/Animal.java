// Stand-in for Minecraft's Animal: only what Sanctuary calls.
package net.minecraft.world.entity.animal;

public class Animal {
}
