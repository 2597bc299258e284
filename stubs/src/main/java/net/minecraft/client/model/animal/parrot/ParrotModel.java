// Stand-in for Minecraft's ParrotModel: only what Sanctuary calls.
package net.minecraft.client.model.animal.parrot;

public class ParrotModel {
}
