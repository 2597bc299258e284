/*
 * Per-entity hat data for a mob's render state, reached through Access.
 */
package fr.ixrerix.sanctuary.client;

public final class MobHeadState {

	public HeadCosmeticState head;
	public float yaw;
	public float pitch;
	public float scale = 1F;
	public boolean active;

	public interface Access {
		MobHeadState sanctuary$mobHat();
	}
}
