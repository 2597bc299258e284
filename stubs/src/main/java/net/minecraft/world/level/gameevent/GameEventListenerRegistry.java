// Stand-in for Minecraft's GameEventListenerRegistry: only what Sanctuary calls.
package net.minecraft.world.level.gameevent;

public interface GameEventListenerRegistry {
    GameEventListenerRegistry NOOP = new GameEventListenerRegistry() {
        @Override public void register(GameEventListener listener) {}
        @Override public void unregister(GameEventListener listener) {}
    };
    void register(GameEventListener listener);
    void unregister(GameEventListener listener);
}
