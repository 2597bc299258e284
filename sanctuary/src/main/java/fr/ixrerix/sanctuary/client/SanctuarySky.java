/*
 * Tells whether a client level uses one of the mod's two dimension types, sanctuary_384 or
 * sanctuary_640, by checking the type holder's registry key.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.dimension.DimensionType;

public final class SanctuarySky {
	private static final Identifier FLOATING_WORLD = SanctuaryMod.id("sanctuary_384");
	private static final Identifier TALL_FLOATING_WORLD = SanctuaryMod.id("sanctuary_640");

	private SanctuarySky() {
	}

	public static boolean isFloatingWorld(ClientLevel level) {
		return isFloatingType(level.dimensionTypeRegistration());
	}

	/**
	 * Holder.is compares registry keys, so a holder that matches neither id returns false.
	 */
	public static boolean isFloatingType(Holder<DimensionType> type) {
		return type.is(FLOATING_WORLD) || type.is(TALL_FLOATING_WORLD);
	}
}
