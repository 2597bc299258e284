// Stand-in for Minecraft's EntityDataSerializer: only what Sanctuary calls (a type marker).
package net.minecraft.network.syncher;

public class EntityDataSerializer<T> {
}
