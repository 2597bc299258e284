/*
 * Predicts hunger and saturation after eating, with food clamped to capacity and saturation
 * clamped to the resulting food level.
 */
package fr.ixrerix.sanctuary.food;

/** Mirror of vanilla nutrition/saturation absorption. */
public record FoodPreview(int food, float saturation, int foodGain, float saturationGain) {
	/**
	 * saturation minus saturationGain is the pre-meal value, so the gain is rescaled from there:
	 * 14.6 after a 9.6 gain with multiplier 1.5 gives 5 + 14.4 = 19.4, then clamped to food.
	 */
	public FoodPreview saturationMultiplier(float multiplier) {
		float adjusted = Math.clamp(saturation + saturationGain * multiplier - saturationGain, 0F, food);
		return new FoodPreview(food, adjusted, foodGain, saturationGain + adjusted - saturation);
	}

	public static FoodPreview of(int capacity, int food, float saturation, int nutrition, float restoredSaturation) {
		capacity = Math.clamp(capacity, 1, 20);
		food = Math.clamp(food, 0, capacity); saturation = Math.clamp(saturation, 0F, food);
		int after = Math.clamp(food + nutrition, 0, capacity);
		float sat = Math.clamp(saturation + restoredSaturation, 0F, after);
		return new FoodPreview(after, sat, after - food, sat - saturation);
	}
}
