package fr.ixrerix.sanctuary.progression;

import com.mojang.authlib.GameProfile;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.inventory.SanctuaryExtendedInventoryMenu;
import fr.ixrerix.sanctuary.inventory.SanctuaryInventoryCapacity;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowAccess;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowContainer;
import fr.ixrerix.sanctuary.mixin.FamiliarPlayerSaveAccess;
import fr.ixrerix.sanctuary.mixin.StarterPlayerSaveAccess;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Test fixture: a server with a new overworld saved in a temporary folder, started through the
 * lifecycle listeners the mod registered (as the host fires them), and players joining it.
 * A live world (made with the folder alone) has every chunk of its overworld loaded and keeps its blocks, and
 * its players are joined at once with their progression bound and the inventory the mixins extend.
 */
public final class SanctuaryWorld extends MinecraftServer {
    private final Path dir;
    private final boolean live;
    /** System messages broadcast to every player. */
    public final List<Component> broadcasts = new ArrayList<>();
    /** Players saved one by one (as StarterPlayerSaveAccess lets the mod do in the game). */
    public final List<ServerPlayer> saved = new ArrayList<>();
    /** The overworld's blocks in a live world: all loaded, air where nothing was set. */
    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** The entities the mod added to the overworld. */
    public final List<Entity> entities = new ArrayList<>();
    /** The server tick count, moved on by the tests. */
    public int ticks;
    /**
     * Built as a field so the list exists before the constructor fires the lifecycle events.
     */
    private final PlayerList players = new Players();

    /** The player list; the duel save (FamiliarPlayerSaveAccess) writes the persistent text attachments to the player file. */
    private final class Players extends PlayerList implements StarterPlayerSaveAccess, FamiliarPlayerSaveAccess {
        @Override public void broadcastSystemMessage(Component message, boolean overlay) { broadcasts.add(message); }
        @Override public void sanctuary$saveStarter(ServerPlayer player) { saved.add(player); }

        @Override
        public void sanctuary$saveDuelPlayer(ServerPlayer player) {
            CompoundTag attachments = new CompoundTag();
            // Only persistent attachments holding a String are written, keyed by the attachment's
            // identifier; other attachments are skipped.
            for (var type : AttachmentRegistry.registered().values())
                if (type.isPersistent() && player.getAttached(type) instanceof String text) attachments.putString(type.identifier().toString(), text);
            CompoundTag file = new CompoundTag();
            file.put("fabric:attachments", attachments);
            try {
                // Named <uuid>.dat under the world's player data folder, which getWorldPath keeps
                // inside the temporary folder.
                Path save = getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat");
                Files.createDirectories(save.getParent());
                NbtIo.writeCompressed(file, save);
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }
    }

    private final ServerChunkCache chunks;
    public final ServerLevel overworld = new ServerLevel(this) {
        @Override public ServerChunkCache getChunkSource() { return chunks; }
        // A live overworld spans y -64 to 319; otherwise its height is 0, so no y is inside the
        // build height.
        @Override public int getMinY() { return live ? -64 : 0; }
        @Override public int getHeight() { return live ? 384 : 0; }
        @Override public boolean isInsideBuildHeight(int y) { return y >= getMinY() && y < getMinY() + getHeight(); }
        @Override public boolean hasChunkAt(BlockPos pos) { return live; }
        // Unset positions read as air in both modes; only a live world stores writes.
        @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
        // The entity still goes through the level's own add; List.add always returns true.
        @Override public boolean addFreshEntity(Entity entity) { super.addFreshEntity(entity); return entities.add(entity); }
        // The key is made immutable so a mutable cursor passed in cannot change after it is
        // stored; a world that is not live drops the write and reports false.
        @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { if (live) blocks.put(pos.immutable(), state); return live; }
    };

    /** A live world. */
    public SanctuaryWorld(Path dir) { this(dir, true, true); }

    /**
     * A world that is not live: no chunk loaded and no blocks kept.
     */
    public SanctuaryWorld(Path dir, boolean useSanctuary) { this(dir, useSanctuary, false); }

    private SanctuaryWorld(Path dir, boolean useSanctuary, boolean live) {
        // Started before anything else, so the mod's listeners exist when the events below fire.
        Launcher.start();
        this.dir = dir;
        this.live = live;
        // A live world has no generator and reports every chunk present; otherwise a flat
        // generator is set and no chunk is present.
        chunks = new ServerChunkCache(null, live ? null : new FlatLevelSource(null), null) {
            @Override public boolean hasChunk(int x, int z) { return live; }
        };
        // The overworld is registered and the rule set before SERVER_STARTING, since the rule is
        // read when the overworld loads.
        levels.put(Level.OVERWORLD, overworld);
        overworld.getGameRules().set(SanctuaryGameplay.ENABLED, useSanctuary, this);
        // Same order as the host: starting, overworld load, started.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        ServerLevelEvents.LOAD.invoker().onLevelLoad(this, overworld);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /**
     * normalize() drops any "." segment in the resource id.
     */
    @Override public Path getWorldPath(LevelResource resource) { return dir.resolve(resource.id()).normalize(); }
    @Override public PlayerList getPlayerList() { return players; }
    @Override public int getTickCount() { return ticks; }

    /** Adds a loaded level using the given generator. */
    public ServerLevel addLevel(ResourceKey<Level> dimension, ChunkGenerator generator) {
        // No LOAD event is fired for a level added here.
        ServerChunkCache source = new ServerChunkCache(null, generator, null);
        ServerLevel level = new ServerLevel(this) {
            @Override public ServerChunkCache getChunkSource() { return source; }
            @Override public ResourceKey<Level> dimension() { return dimension; }
        };
        levels.put(dimension, level);
        return level;
    }

    public ProgressionService.Session session() { return ProgressionService.session(this); }

    /** A connected player (not joined yet) whose client declares every channel the given payload types use. */
    public ServerPlayer player(String name, boolean operator, CustomPacketPayload.Type<?>... channels) {
        // A random UUID per call, so two players with the same name are distinct.
        return player(new GameProfile(UUID.randomUUID(), name), operator, channels);
    }

    public ServerPlayer player(GameProfile profile, boolean operator, CustomPacketPayload.Type<?>... channels) {
        Player player = new Player(this, profile);
        player.operator = operator;
        for (CustomPacketPayload.Type<?> type : channels) player.connection.channels.add(type.id());
        // On the ground, so sit and posture requests treat the player as grounded.
        player.setOnGround(true);
        extendInventoryMenu(player);
        return player;
    }

    /** A joined player of a live world whose progression record is bound; its client declares every channel. */
    public Player player(ProgressRecord progress) {
        Player p = new Player(this, new GameProfile(UUID.randomUUID(), "tester"));
        // Declares every registered clientbound channel, so no payload is skipped for lack of one.
        for (var type : PayloadTypeRegistry.clientboundPlay().types()) p.connection.channels.add(type.id());
        // the inventory InventoryStorageMixin extends, and the menu with the ranges InventoryContainerMenuMixin records
        set(p, "inventory", new Storage(p));
        // In order: player inventory 9 to 45, overflow 46 to 64, accessories from 64.
        menu(p, 9, 45, 46, 64, 64);
        // Added to the player list without firing the JOIN listeners.
        getPlayerList().getPlayers().add(p);
        // The record is attached as JSON and bound to the effects, both from the same record.
        p.setAttached(ProgressionService.RECORD, progress.json());
        ProgressEffects.bind(p, progress);
        return p;
    }

    /** The player's menu carries the extended inventory, as InventoryContainerMenuMixin gives it in the game
     * (nothing applies mixins here). */
    public static void extendInventoryMenu(net.minecraft.world.entity.player.Player player) { menu(player, -1, -1, -1, -1, -1); }

    private static void menu(net.minecraft.world.entity.player.Player player, int... ranges) {
        InventoryMenu extended = new ExtendedMenu(player, ranges);
        set(player, "inventoryMenu", extended);
        // Also made the open menu, so code reading containerMenu sees the extended one.
        player.containerMenu = extended;
    }

    private static void set(net.minecraft.world.entity.player.Player player, String name, Object value) {
        try {
            // Looked up on the vanilla Player class, since getDeclaredField finds only fields
            // declared on that exact class.
            Field field = net.minecraft.world.entity.player.Player.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(player, value);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /** An inhabitant created with the first free colour, joined through the mod's JOIN listeners. */
    public ServerPlayer inhabitant(String name, boolean operator, CustomPacketPayload.Type<?>... channels) {
        ServerPlayer player = player(name, operator, channels);
        try {
            InhabitantStore store = session().inhabitants;
            // Takes the first free colour; getFirst throws if none is free.
            store.create(player.getUUID(), name, "bio of " + name, store.available().getFirst());
        } catch (IOException e) { throw new UncheckedIOException(e); }
        // Joined after the entry exists, so the JOIN listeners find it.
        join(player);
        return player;
    }

    /** Fires the JOIN listeners for the player; returns what they sent through the join sender. */
    public List<CustomPacketPayload> join(ServerPlayer player) {
        // Added to the list before the listeners fire, so they see the player online.
        players.getPlayers().add(player);
        List<CustomPacketPayload> sent = new ArrayList<>();
        // What the listeners send through the join sender goes to the returned list, not to the
        // connection's payloads.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, sent::add, this);
        return sent;
    }

    /** Runs the end-of-tick listeners that the given class registered (the other mods' parts need a fuller world). */
    public void tick(Class<?> owner) {
        for (ServerTickEvents.EndTick listener : ServerTickEvents.END_SERVER_TICK.listeners())
            if (listener.getClass().getName().startsWith(owner.getName() + "$$")) listener.onEndTick(this);
    }

    /** Hands a payload from the player's client to the receiver the mod registered for its type. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        // A payload type with no registered receiver gives null here and the call fails.
        var handler = (ServerPlayNetworking.PlayPayloadHandler<T>) ServerPlayNetworking.receivers().get(payload.type());
        handler.receive(payload, new ServerPlayNetworking.Context() {
            @Override public MinecraftServer server() { return SanctuaryWorld.this; }
            @Override public ServerPlayer player() { return player; }
            // Responses land in the same list sent() reads.
            @Override public PacketSender responseSender() { return player.connection.payloads::add; }
        });
    }

    /** The payloads of one type sent to the player so far. */
    public static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        // In the order they were sent.
        return player.connection.payloads.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Grants or withdraws the gamemaster permission of a player made here. */
    public static void setOperator(ServerPlayer player, boolean operator) { ((Player) player).operator = operator; }

    /** Why the player's connection was closed, or null. */
    public static Component disconnected(ServerPlayer player) { return ((Connection) player.connection).reason; }

    private static final class Connection extends ServerGamePacketListenerImpl {
        Component reason;
        /**
         * Records the reason instead of closing anything.
         */
        @Override public void disconnect(Component reason) { this.reason = reason; }
    }

    /** A player carrying the containers InventoryPlayerStorageMixin adds in the game. */
    public static final class Player extends ServerPlayer implements SanctuaryOverflowAccess, AccessoryAccess {
        /** Set by tests: an operator (game-master permission), a player holding shift. */
        public boolean operator, sneaking;
        private final SanctuaryOverflowContainer overflow = new SanctuaryOverflowContainer(this);
        private final AccessoryContainer accessories = new AccessoryContainer(this);

        Player(SanctuaryWorld server, GameProfile profile) {
            super(server, server.overworld, profile, ClientInformation.createDefault());
            // Replaced by a connection that records payloads and the disconnect reason.
            connection = new Connection();
            connection.player = this;
        }

        @Override public PermissionSet permissions() { return operator ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS; }
        /**
         * Game-master blocks also need creative mode, not just operator status.
         */
        @Override public boolean canUseGameMasterBlocks() { return operator && isCreative(); }
        @Override public boolean isShiftKeyDown() { return sneaking; }

        /** The last payload of this type the mod sent to the player, or null. */
        public <T> T last(Class<T> type) {
            List<T> all = sent(this, type);
            return all.isEmpty() ? null : all.getLast();
        }

        @Override public SanctuaryOverflowContainer sanctuary$overflowContainer() { return overflow; }
        @Override public AccessoryContainer sanctuary$accessories() { return accessories; }
    }

    /** Inventory indices 43 to 60 are the overflow container's slots, as InventoryStorageMixin routes them. */
    private static final class Storage extends Inventory {
        Storage(Player p) { super(p); }
        private SanctuaryOverflowContainer extra() { return SanctuaryOverflowAccess.of(player); }
        @Override public ItemStack getItem(int slot) {
            // extraIndex is negative for ordinary slots, which stay with the vanilla inventory.
            int i = SanctuaryInventoryCapacity.extraIndex(slot);
            return i >= 0 ? extra().getItem(i) : super.getItem(slot);
        }
        @Override public void setItem(int slot, ItemStack stack) {
            int i = SanctuaryInventoryCapacity.extraIndex(slot);
            if (i < 0) { super.setItem(slot, stack); return; }
            // Written straight to the overflow's backing list, then marked changed.
            extra().getItems().set(i, stack);
            extra().setChanged();
        }
        @Override public int getContainerSize() {
            // 61 covers indices 0 to 60; the larger size is kept while the overflow still holds
            // items, so they stay reachable after the capacity is gone.
            return SanctuaryInventoryCapacity.active(player) || !extra().isEmpty() ? 61 : super.getContainerSize();
        }
    }

    private static final class ExtendedMenu extends InventoryMenu implements SanctuaryExtendedInventoryMenu {
        private final int[] ranges;

        ExtendedMenu(net.minecraft.world.entity.player.Player owner, int... ranges) {
            super(owner.getInventory(), true, owner);
            this.ranges = ranges;
        }

        @Override public int sanctuary$playerInventoryStart() { return ranges[0]; }
        @Override public int sanctuary$playerInventoryEnd() { return ranges[1]; }
        @Override public int sanctuary$overflowStart() { return ranges[2]; }
        @Override public int sanctuary$overflowEnd() { return ranges[3]; }
        @Override public int sanctuary$accessoryStart() { return ranges[4]; }
        /**
         * Both hooks do nothing here; the ranges are fixed when the menu is made.
         */
        @Override public void sanctuary$recordPlayerInventory(Inventory inventory, int start, int end) {}
        @Override public void sanctuary$ensureExtendedInventory() {}
    }
}
