package fr.ixrerix.sanctuary.progression;

import com.mojang.authlib.GameProfile;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.inventory.SanctuaryExtendedInventoryMenu;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowAccess;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowContainer;
import fr.ixrerix.sanctuary.mixin.StarterPlayerSaveAccess;
import fr.ixrerix.sanctuary.realtime.RealtimeService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Test fixture: a server with a new overworld saved in a temporary folder, started through the
 * lifecycle listeners the mod registered (as the host fires them), and players joining it.
 */
public final class SanctuaryWorld extends MinecraftServer {
    private final Path dir;
    /** System messages broadcast to every player. */
    public final List<Component> broadcasts = new ArrayList<>();
    /** Players saved one by one (as StarterPlayerSaveAccess lets the mod do in the game). */
    public final List<ServerPlayer> saved = new ArrayList<>();
    private final PlayerList players = new Players();

    private final class Players extends PlayerList implements StarterPlayerSaveAccess {
        @Override
        public void broadcastSystemMessage(Component message, boolean overlay) {
            broadcasts.add(message);
        }

        @Override
        public void sanctuary$saveStarter(ServerPlayer player) {
            saved.add(player);
        }
    }

    private final ServerChunkCache chunks = new ServerChunkCache(null, new FlatLevelSource(null), null);
    public final ServerLevel overworld = new ServerLevel() {
        @Override
        public MinecraftServer getServer() {
            return SanctuaryWorld.this;
        }

        @Override
        public ServerChunkCache getChunkSource() {
            return chunks;
        }
    };

    public SanctuaryWorld(Path dir, boolean useSanctuary) {
        Launcher.start();
        // The overworld clock comes from the game's data (the stand-in's data registries start empty).
        Registry<WorldClock> clocks = registryAccess().lookupOrThrow(Registries.WORLD_CLOCK);
        if (clocks.get(RealtimeService.OVERWORLD).isEmpty()) Registry.register(clocks, RealtimeService.OVERWORLD, new WorldClock());
        this.dir = dir;
        levels.put(Level.OVERWORLD, overworld);
        overworld.getGameRules().set(SanctuaryGameplay.ENABLED, useSanctuary, this);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        ServerLevelEvents.LOAD.invoker().onLevelLoad(this, overworld);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    @Override
    public Path getWorldPath(LevelResource resource) {
        return dir;
    }

    @Override
    public PlayerList getPlayerList() {
        return players;
    }

    /** Adds a loaded level using the given generator. */
    public ServerLevel addLevel(ResourceKey<Level> dimension, ChunkGenerator generator) {
        ServerChunkCache source = new ServerChunkCache(null, generator, null);
        ServerLevel level = new ServerLevel() {
            @Override public MinecraftServer getServer() { return SanctuaryWorld.this; }
            @Override public ServerChunkCache getChunkSource() { return source; }
            @Override public ResourceKey<Level> dimension() { return dimension; }
        };
        levels.put(dimension, level);
        return level;
    }

    public ProgressionService.Session session() {
        return ProgressionService.session(this);
    }

    /** A connected player (not joined yet) whose client declares every channel the given payload types use. */
    public ServerPlayer player(String name, boolean operator, CustomPacketPayload.Type<?>... channels) {
        return player(new GameProfile(UUID.randomUUID(), name), operator, channels);
    }

    public ServerPlayer player(GameProfile profile, boolean operator, CustomPacketPayload.Type<?>... channels) {
        ServerPlayer player = new Inhabitant(this, profile, operator);
        player.connection = new Connection();
        player.connection.player = player;
        for (CustomPacketPayload.Type<?> type : channels) player.connection.channels.add(type.id());
        player.setOnGround(true);
        extendInventoryMenu(player);
        return player;
    }

    /** The player's menu carries the extended inventory, as InventoryContainerMenuMixin gives it in the game
     * (nothing applies mixins here). */
    public static void extendInventoryMenu(Player player) {
        try {
            Field menu = Player.class.getDeclaredField("inventoryMenu");
            menu.setAccessible(true);
            InventoryMenu extended = new ExtendedMenu(player);
            menu.set(player, extended);
            player.containerMenu = extended;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An inhabitant created with the first free colour, joined through the mod's JOIN listeners. */
    public ServerPlayer inhabitant(String name, boolean operator, CustomPacketPayload.Type<?>... channels) {
        ServerPlayer player = player(name, operator, channels);
        try {
            InhabitantStore store = session().inhabitants;
            store.create(player.getUUID(), name, "bio of " + name, store.available().getFirst());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        join(player);
        return player;
    }

    /** Fires the JOIN listeners for the player; returns what they sent through the join sender. */
    public List<CustomPacketPayload> join(ServerPlayer player) {
        players.getPlayers().add(player);
        List<CustomPacketPayload> sent = new ArrayList<>();
        PacketSender sender = new PacketSender() {
            @Override
            public void sendPacket(CustomPacketPayload payload) {
                sent.add(payload);
            }
        };
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, sender, this);
        return sent;
    }

    /** Runs the end-of-tick listeners that the given class registered (the other mods' parts need a fuller world). */
    public void tick(Class<?> owner) {
        for (ServerTickEvents.EndTick listener : ServerTickEvents.END_SERVER_TICK.listeners()) {
            if (listener.getClass().getName().startsWith(owner.getName() + "$$")) listener.onEndTick(this);
        }
    }

    /** Hands a payload from the player's client to the receiver the mod registered for its type. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        var handler = (ServerPlayNetworking.PlayPayloadHandler<T>) ServerPlayNetworking.receivers().get(payload.type());
        handler.receive(payload, new ServerPlayNetworking.Context() {
            @Override public MinecraftServer server() { return SanctuaryWorld.this; }
            @Override public ServerPlayer player() { return player; }
            @Override public PacketSender responseSender() { return player.connection.payloads::add; }
        });
    }

    /** The payloads of one type sent to the player so far. */
    public static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        return player.connection.payloads.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Grants or withdraws the gamemaster permission of a player made here. */
    public static void setOperator(ServerPlayer player, boolean operator) {
        ((Inhabitant) player).operator = operator;
    }

    /** Why the player's connection was closed, or null. */
    public static Component disconnected(ServerPlayer player) {
        return ((Connection) player.connection).reason;
    }

    private static final class Connection extends ServerGamePacketListenerImpl {
        Component reason;

        @Override
        public void disconnect(Component reason) {
            this.reason = reason;
        }
    }

    /** A player carrying the containers InventoryPlayerStorageMixin adds in the game. */
    private static final class Inhabitant extends ServerPlayer implements SanctuaryOverflowAccess, AccessoryAccess {
        private boolean operator;
        private final SanctuaryOverflowContainer overflow = new SanctuaryOverflowContainer(this);
        private final AccessoryContainer accessories = new AccessoryContainer(this);

        Inhabitant(SanctuaryWorld server, GameProfile profile, boolean operator) {
            super(server, server.overworld, profile, ClientInformation.createDefault());
            this.operator = operator;
        }

        @Override
        public PermissionSet permissions() {
            return operator ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS;
        }

        @Override
        public SanctuaryOverflowContainer sanctuary$overflowContainer() {
            return overflow;
        }

        @Override
        public AccessoryContainer sanctuary$accessories() {
            return accessories;
        }
    }

    private static final class ExtendedMenu extends InventoryMenu implements SanctuaryExtendedInventoryMenu {
        ExtendedMenu(Player owner) {
            super(owner.getInventory(), true, owner);
        }

        @Override public int sanctuary$playerInventoryStart() { return -1; }
        @Override public int sanctuary$playerInventoryEnd() { return -1; }
        @Override public int sanctuary$overflowStart() { return -1; }
        @Override public int sanctuary$overflowEnd() { return -1; }
        @Override public int sanctuary$accessoryStart() { return -1; }
        @Override public void sanctuary$recordPlayerInventory(Inventory inventory, int start, int end) {}
        @Override public void sanctuary$ensureExtendedInventory() {}
    }
}
