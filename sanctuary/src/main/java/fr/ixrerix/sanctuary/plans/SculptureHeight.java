/*
 * Picks the vertical origin of a sculpture's box in block units, and chooses it from how high in
 * the block a placement click landed.
 */
package fr.ixrerix.sanctuary.plans;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;

/** Vertical placement of a sculpture inside its block. */
public enum SculptureHeight implements StringRepresentable {
	ORIGINAL,
	BOTTOM,
	CENTER,
	TOP;

	@Override
	public String getSerializedName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/**
	 * ORIGINAL keeps the model's own lowest cell, and CENTER rounds down, so an extent of 5 starts
	 * at 5.
	 */
	public int originY(int minimumY, int maximumY) {
		return switch (this) {
			case ORIGINAL -> minimumY;
			case BOTTOM -> 0;
			case CENTER -> (16 - (maximumY - minimumY)) / 2;
			case TOP -> 16 - (maximumY - minimumY);
		};
	}

	public static SculptureHeight placement(BlockPlaceContext context) {
		double y = context.getClickLocation().y - context.getClickedPos().getY();
		// Bands -1 and 1 give BOTTOM and TOP and anything else CENTER, so player placement never
		// yields ORIGINAL.
		return switch (SculptureAnchor.band(y)) {
			case -1 -> BOTTOM;
			case 1 -> TOP;
			default -> CENTER;
		};
	}
}
