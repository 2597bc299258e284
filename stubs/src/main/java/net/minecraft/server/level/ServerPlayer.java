// Stand-in for Minecraft's ServerPlayer: only what Sanctuary calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final net.minecraft.server.MinecraftServer server;
    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();
    private ClientInformation clientInformation;
    private net.minecraft.world.entity.player.Input lastClientInput = net.minecraft.world.entity.player.Input.EMPTY;

    public ServerPlayer(net.minecraft.server.MinecraftServer server, ServerLevel level, com.mojang.authlib.GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.clientInformation = information;
        this.gameMode = new ServerPlayerGameMode(this);
    }
    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public net.minecraft.stats.ServerStatsCounter getStats() { return stats; }
    public ClientInformation clientInformation() { return clientInformation; }
    public net.minecraft.server.network.TextFilter getTextFilter() { return net.minecraft.server.network.TextFilter.DUMMY; }
    public net.minecraft.world.entity.player.Input getLastClientInput() { return lastClientInput; }
    public void setLastClientInput(net.minecraft.world.entity.player.Input input) { lastClientInput = input; }
    /**
     * Both message methods drop the message; the game sends it to the player's client.
     */
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {}
    public void sendSystemMessage(net.minecraft.network.chat.Component message, boolean overlay) {}
    public void setExperienceLevels(int levels) { experienceLevel = levels; }
    public void setExperiencePoints(int points) { totalExperience = points; experienceProgress = (float) points / getXpNeededForNextLevel(); }
    public void doCloseContainer() { closeContainer(); }
    @Override public boolean isSpectator() { return gameMode != null && gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode != null && gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.CREATIVE; }

    /**
     * A new object on each call whose progress is always fresh, so nothing earned is kept; the
     * game returns the player's one stored advancement record.
     */
    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return new net.minecraft.server.PlayerAdvancements();
    }

    private final net.minecraft.stats.ServerRecipeBook recipeBook = new net.minecraft.stats.ServerRecipeBook();

    public net.minecraft.stats.ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    private final net.minecraft.world.waypoints.Waypoint.Icon waypointIcon = new net.minecraft.world.waypoints.Waypoint.Icon();

    public net.minecraft.world.waypoints.Waypoint.Icon waypointIcon() { return waypointIcon; }

    public net.minecraft.server.permissions.PermissionSet permissions() { return net.minecraft.server.permissions.PermissionSet.NO_PERMISSIONS; }
}
