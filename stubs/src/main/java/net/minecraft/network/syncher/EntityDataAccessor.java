// Stand-in for Minecraft's EntityDataAccessor: only what Sanctuary calls.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
