/*
 * Groups the immutable records carrying one player's cycle and faction state, with nested members,
 * invitations and log entries.
 */
package fr.ixrerix.sanctuary.cycle;

import java.util.List;
import java.util.UUID;

/** Immutable snapshot of the cycle and faction state shown to a player. */
public record CycleView(int revision, UUID self, int prestige, int charges, CycleConfig config, Faction faction, List<Invitation> invitations, List<Log> history, String message) {
	public record Member(UUID id, String name) {}
	public record Invitation(UUID id, String name, String expires) {}
	public record Faction(UUID id, String name, int color, UUID owner, int capacity, List<Member> members, List<Invitation> invitations) {}
	/**
	 * Mirrors most Event fields but holds actor, faction and target as strings.
	 */
	public record Log(String at, String type, String actor, String faction, String target, int amount, int capacity, String currency) {}
}
