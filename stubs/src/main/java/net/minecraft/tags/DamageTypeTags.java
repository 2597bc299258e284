// Stand-in for Minecraft's DamageTypeTags: only what Sanctuary calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
