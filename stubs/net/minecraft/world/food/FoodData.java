// Stands in for Minecraft's net.minecraft.world.food.FoodData.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;
    private float exhaustionLevel;

    public void eat(int nutrition, float saturationModifier) {
        foodLevel = Math.clamp(nutrition + foodLevel, 0, 20);
        saturationLevel = Math.clamp(saturationLevel + nutrition * saturationModifier * 2.0f, 0.0f, foodLevel);
    }

    public void eat(FoodProperties food) {
        foodLevel = Math.clamp(food.nutrition() + foodLevel, 0, 20);
        saturationLevel = Math.clamp(saturationLevel + food.saturation(), 0.0f, foodLevel);
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = saturation;
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }

    public void addExhaustion(float exhaustion) {
        this.exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0f);
    }

    public float getExhaustionLevel() {
        return exhaustionLevel;
    }
}
