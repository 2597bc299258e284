// Stand-in for Minecraft's Minecraft: only what Sanctuary calls.
package net.minecraft.client;

import net.minecraft.world.phys.HitResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.Font;
import java.util.Optional;
import java.nio.file.Path;
import java.io.File;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player;
    public ClientLevel level;
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public HitResult hitResult;
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;
    public final net.minecraft.client.renderer.LevelExtractor levelExtractor = new net.minecraft.client.renderer.LevelExtractor();
    public final File gameDirectory = new File(".");
    public final MouseHandler mouseHandler = new MouseHandler();
    public final net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
    public final net.minecraft.client.gui.components.debug.DebugScreenEntryList debugEntries = new net.minecraft.client.gui.components.debug.DebugScreenEntryList();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    public static Minecraft getInstance() { return INSTANCE; }
    /**
     * Runs the task at once on the calling thread, where the game queues it for its main thread;
     * isSameThread likewise always answers true.
     */
    public void execute(Runnable task) { task.run(); }
    public boolean isSameThread() { return true; }
    /**
     * A new manager on every call, where the game returns one shared instance; the same holds for
     * the other getters here that construct their result, so state set on one result is lost to
     * the next call.
     */
    public net.minecraft.client.resources.model.ModelManager getModelManager() { return new net.minecraft.client.resources.model.ModelManager(); }
    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() { return new net.minecraft.client.renderer.texture.TextureManager(); }
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return location -> Optional.empty(); }
    public com.mojang.blaze3d.platform.Window getWindow() { return window; }
    public net.minecraft.client.sounds.SoundManager getSoundManager() { return new net.minecraft.client.sounds.SoundManager(); }
    public net.minecraft.client.sounds.MusicManager getMusicManager() { return new net.minecraft.client.sounds.MusicManager(); }
    public void showDebugChat(net.minecraft.network.chat.Component message) { }
    public boolean isWindowActive() { return true; }
    public boolean isPaused() { return false; }
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public net.minecraft.gizmos.Gizmos.TemporaryCollection collectPerTickGizmos() { return new net.minecraft.gizmos.Gizmos.TemporaryCollection(); }
    public boolean isTextFilteringEnabled() { return false; }
    /**
     * Always the player here; the game returns its camera entity, which can differ, for instance
     * while spectating another entity.
     */
    public Entity getCameraEntity() { return player; }
    public net.minecraft.client.color.block.BlockColors getBlockColors() { return new net.minecraft.client.color.block.BlockColors(); }
    public net.minecraft.client.resources.SkinManager getSkinManager() { return new net.minecraft.client.resources.SkinManager(); }
    public com.mojang.authlib.GameProfile getGameProfile() { return null; }
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() { return new net.minecraft.client.renderer.entity.EntityRenderDispatcher(); }
    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return new net.minecraft.client.model.geom.EntityModelSet(); }
    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher(); }
    public net.minecraft.client.resources.model.AtlasManager getAtlasManager() { return new net.minecraft.client.resources.model.AtlasManager(); }
    public net.minecraft.client.resources.language.LanguageManager getLanguageManager() { return new net.minecraft.client.resources.language.LanguageManager(); }
    public net.minecraft.client.input.TextInputManager textInputManager() { return new net.minecraft.client.input.TextInputManager(); }
    public Path getResourcePackDirectory() { return gameDirectory.toPath().resolve("resourcepacks"); }
}
