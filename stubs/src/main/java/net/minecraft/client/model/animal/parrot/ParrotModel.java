// Stand-in for Minecraft's ParrotModel: only what Sanctuary calls.
package net.minecraft.client.model.animal.parrot;

public class ParrotModel {
    /** How a parrot holds itself. */
    public enum Pose { FLYING, STANDING, SITTING, PARTY, ON_SHOULDER }
}
