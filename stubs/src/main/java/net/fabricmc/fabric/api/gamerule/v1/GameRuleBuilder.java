// Stand-in for Fabric's GameRuleBuilder: only what Sanctuary calls.
package net.fabricmc.fabric.api.gamerule.v1;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;

public final class GameRuleBuilder<T> {
    private final T defaultValue;
    private GameRuleCategory category;

    private GameRuleBuilder(T defaultValue) { this.defaultValue = defaultValue; }

    public static GameRuleBuilder<Boolean> forBoolean(boolean defaultValue) { return new GameRuleBuilder<>(defaultValue); }

    public static GameRuleBuilder<Integer> forInteger(int defaultValue) { return new GameRuleBuilder<>(defaultValue); }

    public GameRuleBuilder<T> range(int min, int max) { return this; }

    public GameRuleBuilder<T> category(GameRuleCategory category) {
        this.category = category;
        return this;
    }

    /** Builds the rule and records it in the game rule registry under this id. */
    public GameRule<T> buildAndRegister(Identifier id) {
        // Only the default reaches the rule here; the category and bounds set earlier are dropped,
        // unlike in Fabric's builder.
        return Registry.register(BuiltInRegistries.GAME_RULE, id, new GameRule<>(defaultValue));
    }
}
