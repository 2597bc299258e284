package fr.ixrerix.sanctuary;

import com.mojang.authlib.GameProfile;

import fr.ixrerix.sanctuary.multiblock.MultiblockData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Test fixture: a level of the started server that keeps the blocks set in it (one shared chunk). */
public class MapLevel extends ServerLevel {
    /**
     * Positions are stored with immutable(), so a mutable position reused by the caller cannot
     * change a key after insertion.
     */
    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /** Whether the players of this level are crouching. */
    public boolean sneaking;
    /** What the mod told the players of this level, as plain text. */
    public final List<String> messages = new ArrayList<>();
    /**
     * Every position resolves to this one chunk.
     */
    public final LevelChunk chunk = new LevelChunk();
    /**
     * A fixed seed makes every draw from getRandom() repeat from run to run.
     */
    private final RandomSource random = RandomSource.create(1L);

    /** A level of the server the launcher started. */
    public MapLevel() {
        this(Launcher.start().server());
    }

    /** A level attached to the given server. */
    public MapLevel(MinecraftServer server) {
        super(server);
        // A new world: no multiblocks saved yet (the game would have read the empty data file).
        getDataStorage().set(MultiblockData.TYPE, new MultiblockData());
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Any position never set reads as air.
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Setting air removes the entry, so the map holds only non-air states. Flags are ignored
        // and nothing is updated around the block.
        if (state.isAir()) blocks.remove(pos.immutable());
        else blocks.put(pos.immutable(), state);
        return true;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
    }

    @Override
    public LevelChunk getChunkAt(BlockPos pos) {
        return chunk;
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    @Override
    public int getMinY() {
        // From -64 with a height of 384 the top is 320 exclusive, which matches
        // isInsideBuildHeight.
        return -64;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    @Override
    public boolean isInsideBuildHeight(int y) {
        return y >= -64 && y < 320;
    }

    /** A player standing in this level; an operator holds every permission. */
    public ServerPlayer player(boolean operator) {
        // A fresh UUID per call keeps players distinct even though they share a name.
        return new ServerPlayer(getServer(), this, new GameProfile(UUID.randomUUID(), "Ana"), ClientInformation.createDefault()) {
            @Override
            public PermissionSet permissions() {
                return operator ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS;
            }

            @Override
            public boolean isShiftKeyDown() {
                // Reads the level field at call time, so toggling sneaking affects players already
                // created.
                return sneaking;
            }

            @Override
            public void sendSystemMessage(Component message) {
                // Both overloads record the text, overlay messages included, so a test sees every
                // message in send order.
                messages.add(message.getString());
            }

            @Override
            public void sendSystemMessage(Component message, boolean overlay) {
                messages.add(message.getString());
            }
        };
    }
}
