// Stand-in for Minecraft's ConsumeItemTrigger: only what Sanctuary calls.
package net.minecraft.advancements.triggers;

public class ConsumeItemTrigger {
}
