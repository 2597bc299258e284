package fr.ixrerix.sanctuary.companion;

import com.mojang.authlib.GameProfile;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowAccess;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowContainer;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A started server with an overworld and a healthy progression session (the mod's own start listeners run on it;
 * those that need host worlds the stand-in lacks are skipped), and players that carry the Sanctuary containers the
 * mixin InventoryPlayerStorageMixin adds to every player (nothing applies mixins in the stand-in).
 */
public final class LiveWorld extends MinecraftServer {
    private final Path dir;
    public final ServerLevel overworld;
    /** The overworld's blocks: all loaded, air where nothing was set. */
    public final java.util.Map<BlockPos, BlockState> blocks = new java.util.HashMap<>();
    /** The entities the mod added to the overworld. */
    public final List<net.minecraft.world.entity.Entity> entities = new java.util.ArrayList<>();

    public LiveWorld(Path dir) {
        Launcher.start();
        this.dir = dir;
        ServerChunkCache chunks = new ServerChunkCache(null, null, null) {
            @Override public boolean hasChunk(int x, int z) { return true; }
        };
        overworld = new ServerLevel() {
            @Override public MinecraftServer getServer() { return LiveWorld.this; }
            @Override public ServerChunkCache getChunkSource() { return chunks; }
            @Override public List<ServerPlayer> players() { return getPlayerList().getPlayers(); }
            @Override public int getMinY() { return -64; }
            @Override public int getHeight() { return 384; }
            @Override public boolean isInsideBuildHeight(int y) { return y >= getMinY() && y < getMinY() + getHeight(); }
            @Override public boolean hasChunkAt(BlockPos pos) { return true; }
            @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
            @Override public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) { super.addFreshEntity(entity); return entities.add(entity); }
            @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { blocks.put(pos.immutable(), state); return true; }
        };
        levels.put(Level.OVERWORLD, overworld);
        for (var l : ServerLifecycleEvents.SERVER_STARTING.listeners()) quietly(() -> l.onServerStarting(this));
        for (var l : ServerLevelEvents.LOAD.listeners()) quietly(() -> l.onLevelLoad(this, overworld));
        for (var l : ServerLifecycleEvents.SERVER_STARTED.listeners()) quietly(() -> l.onServerStarted(this));
    }

    private static void quietly(Runnable r) {
        try { r.run(); } catch (RuntimeException e) { /* needs a host world the stand-in lacks */ }
    }

    @Override public Path getWorldPath(LevelResource resource) { return dir.resolve(resource.id()).normalize(); }

    private final Players players = new Players();
    /** The server tick count, moved on by the tests. */
    public int ticks;

    @Override public int getTickCount() { return ticks; }

    @Override public net.minecraft.server.players.PlayerList getPlayerList() { return players; }

    /** The player list with the save FamiliarPlayerSaveAccess invokes: the player file keeps its persistent text attachments. */
    private final class Players extends net.minecraft.server.players.PlayerList implements fr.ixrerix.sanctuary.mixin.FamiliarPlayerSaveAccess {
        @Override public void sanctuary$saveDuelPlayer(ServerPlayer player) {
            net.minecraft.nbt.CompoundTag attachments = new net.minecraft.nbt.CompoundTag();
            for (var type : net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.registered().values())
                if (type.isPersistent() && player.getAttached(type) instanceof String text) attachments.putString(type.identifier().toString(), text);
            net.minecraft.nbt.CompoundTag file = new net.minecraft.nbt.CompoundTag();
            file.put("fabric:attachments", attachments);
            try {
                Path save = getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat");
                java.nio.file.Files.createDirectories(save.getParent());
                net.minecraft.nbt.NbtIo.writeCompressed(file, save);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    /** A joined player whose progression record is bound. */
    public Player player(ProgressRecord progress) {
        Player p = new Player(this);
        getPlayerList().getPlayers().add(p);
        p.setAttached(fr.ixrerix.sanctuary.progression.ProgressionService.RECORD, progress.json());
        ProgressEffects.bind(p, progress);
        return p;
    }

    /** Delivers a client payload to the receiver the mod registered for its type. */
    @SuppressWarnings("unchecked")
    public <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> void receive(ServerPlayer p, T payload) {
        var handler = (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.PlayPayloadHandler<T>)
                net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.receivers().get(payload.type());
        handler.receive(payload, new net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.Context() {
            @Override public MinecraftServer server() { return LiveWorld.this; }
            @Override public ServerPlayer player() { return p; }
            @Override public net.fabricmc.fabric.api.networking.v1.PacketSender responseSender() { return null; }
        });
    }

    /** Inventory indices 43 to 60 are the overflow container's slots, as InventoryStorageMixin routes them. */
    static final class Storage extends net.minecraft.world.entity.player.Inventory {
        Storage(Player p) { super(p); }
        private SanctuaryOverflowContainer extra() { return SanctuaryOverflowAccess.of(player); }
        @Override public net.minecraft.world.item.ItemStack getItem(int slot) {
            int i = fr.ixrerix.sanctuary.inventory.SanctuaryInventoryCapacity.extraIndex(slot);
            return i >= 0 ? extra().getItem(i) : super.getItem(slot);
        }
        @Override public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
            int i = fr.ixrerix.sanctuary.inventory.SanctuaryInventoryCapacity.extraIndex(slot);
            if (i < 0) { super.setItem(slot, stack); return; }
            extra().getItems().set(i, stack);
            extra().setChanged();
        }
        @Override public int getContainerSize() {
            return fr.ixrerix.sanctuary.inventory.SanctuaryInventoryCapacity.active(player) || !extra().isEmpty() ? 61 : super.getContainerSize();
        }
    }

    static final class Menu extends net.minecraft.world.inventory.InventoryMenu implements fr.ixrerix.sanctuary.inventory.SanctuaryExtendedInventoryMenu {
        Menu(Player p) { super(p.getInventory(), true, p); }
        @Override public int sanctuary$playerInventoryStart() { return 9; }
        @Override public int sanctuary$playerInventoryEnd() { return 45; }
        @Override public int sanctuary$overflowStart() { return 46; }
        @Override public int sanctuary$overflowEnd() { return 64; }
        @Override public int sanctuary$accessoryStart() { return 64; }
        @Override public void sanctuary$recordPlayerInventory(net.minecraft.world.entity.player.Inventory inventory, int start, int end) {}
        @Override public void sanctuary$ensureExtendedInventory() {}
    }

    public static final class Player extends ServerPlayer implements SanctuaryOverflowAccess, AccessoryAccess {
        /** Set by tests: an operator (game-master permission), a player holding shift. */
        public boolean operator, sneaking;

        @Override public net.minecraft.server.permissions.PermissionSet permissions() {
            return operator ? net.minecraft.server.permissions.PermissionSet.ALL_PERMISSIONS : super.permissions();
        }
        @Override public boolean canUseGameMasterBlocks() { return operator && isCreative(); }
        @Override public boolean isShiftKeyDown() { return sneaking; }

        /** The last payload of this type the mod sent to the player, or null. */
        public <T> T last(Class<T> type) {
            T found = null;
            for (var payload : connection.payloads) if (type.isInstance(payload)) found = type.cast(payload);
            return found;
        }

        private SanctuaryOverflowContainer extra;
        private AccessoryContainer accessories;

        Player(LiveWorld world) {
            super(world, world.overworld, new GameProfile(UUID.randomUUID(), "tester"), ClientInformation.createDefault());
            connection = new net.minecraft.server.network.ServerGamePacketListenerImpl();
            connection.player = this;
            for (var type : net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.clientboundPlay().types()) connection.channels.add(type.id());
            try { // the inventory InventoryStorageMixin extends, and the menu with the ranges InventoryContainerMenuMixin records
                java.lang.reflect.Field storage = net.minecraft.world.entity.player.Player.class.getDeclaredField("inventory");
                storage.setAccessible(true);
                storage.set(this, new Storage(this));
                java.lang.reflect.Field menu = net.minecraft.world.entity.player.Player.class.getDeclaredField("inventoryMenu");
                menu.setAccessible(true);
                menu.set(this, new Menu(this));
                containerMenu = inventoryMenu;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public SanctuaryOverflowContainer sanctuary$overflowContainer() {
            return extra == null ? extra = new SanctuaryOverflowContainer(this) : extra;
        }
        @Override public AccessoryContainer sanctuary$accessories() {
            return accessories == null ? accessories = new AccessoryContainer(this) : accessories;
        }
    }
}
