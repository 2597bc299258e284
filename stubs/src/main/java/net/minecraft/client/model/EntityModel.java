// Stand-in for Minecraft's EntityModel: only what Sanctuary calls.
package net.minecraft.client.model;

public class EntityModel<T> {
}
