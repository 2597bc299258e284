// Stand-in for Minecraft's LevelResource: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class LevelResource {

    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
}
