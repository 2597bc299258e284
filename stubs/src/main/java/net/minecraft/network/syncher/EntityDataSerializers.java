// Stand-in for Minecraft's EntityDataSerializers: only what Sanctuary calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
