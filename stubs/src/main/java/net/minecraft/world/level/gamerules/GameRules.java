// Stand-in for Minecraft's GameRules: only what Sanctuary calls.
package net.minecraft.world.level.gamerules;

public class GameRules {
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>(true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>(false);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>(true);
    private final java.util.Map<GameRule<?>, Object> values = new java.util.HashMap<>();
    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return values.containsKey(rule) ? (T) values.get(rule) : rule.defaultValue();
    }
    public <T> void set(GameRule<T> rule, T value, net.minecraft.server.MinecraftServer server) {
        values.put(rule, value);
    }
}
