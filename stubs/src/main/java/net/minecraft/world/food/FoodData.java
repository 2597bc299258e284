// Stand-in for Minecraft's FoodData: only what Sanctuary calls.
package net.minecraft.world.food;

public class FoodData {
    protected float exhaustionLevel;

    private int foodLevel = 20;

    private float saturationLevel;

    public void setSaturation(float saturationLevel) {
        this.saturationLevel = saturationLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }
    public void eat(FoodProperties food) {
        foodLevel = Math.min(20, foodLevel + food.nutrition());
        saturationLevel = Math.min(foodLevel, saturationLevel + food.saturation());
    }
}
