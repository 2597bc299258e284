// Stand-in for Minecraft's BoatModel: only what Sanctuary calls.
package net.minecraft.client.model.object.boat;

public class BoatModel {
}
