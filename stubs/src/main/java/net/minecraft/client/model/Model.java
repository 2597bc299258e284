// Stand-in for Minecraft's Model: only what Sanctuary calls.
package net.minecraft.client.model;

public class Model<T> {
}
