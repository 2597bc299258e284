/*
 * Keeps a per-player store of atlas markers and fills it from right-clicked banners and from held
 * overworld maps. Stores are opened lazily per server and player UUID on first use. They are saved
 * after each change and again when the player disconnects or the server stops, which also drops
 * them from memory. Every entry point first checks eligible(), and a store that failed to load or
 * save stays marked failed, so later saves skip it. snapshot() merges stored markers with
 * operator-only treasure sites into one payload, filtered by the request's view.
 */
package fr.ixrerix.sanctuary.atlas;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialGeometry24;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlan24;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.saveddata.maps.MapBanner;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/** Server gate, pointer intake, and per-player marker lifetime. */
public final class AtlasMarkers {
    /**
     * Weak keys let a stopped server's states be collected even if SERVER_STOPPING never removed
     * them; the inner map is keyed by player UUID.
     */
    private static final Map<MinecraftServer, Map<UUID, State>> STATES = new WeakHashMap<>();

    /**
     * Once failed is set, save() skips this store and the read paths return no markers, so the
     * file on disk is left untouched for the rest of the session.
     */
    private static final class State {
        AtlasMarkerStore store;
        boolean failed;
    }

    private AtlasMarkers() {
    }

    /**
     * Builds a translatable message under the sanctuary.atlas. key prefix, e.g. "banner_added"
     * becomes sanctuary.atlas.banner_added.
     */
    public static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.atlas." + key, args);
    }

    public static void register() {
        Registry.register(BuiltInRegistries.LOOT_FUNCTION_TYPE, SanctuaryMod.id("aerial_treasure_map"),
                AerialTreasureMapFunction.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AtlasMarkerPayload.TYPE, AtlasMarkerPayload.CODEC);

        // An empty main hand counts only when the offhand holds no map. A held map also qualifies,
        // and the event for the hand holding it handles that case.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            ItemStack held = player.getItemInHand(hand);
            boolean empty = hand == InteractionHand.MAIN_HAND && held.isEmpty()
                    && !player.getOffhandItem().has(DataComponents.MAP_ID);
            if (player.isSpectator() || (!empty && !held.has(DataComponents.MAP_ID))
                    || !(level.getBlockState(hit.getBlockPos()).getBlock() instanceof AbstractBannerBlock)) {
                return InteractionResult.PASS;
            }
            // The toggle runs only on the server side for an eligible player; the client-side call
            // only decides the result.
            if (player instanceof ServerPlayer serverPlayer && eligible(serverPlayer)) {
                toggleBanner(serverPlayer, hit.getBlockPos());
            }
            // SUCCESS only for the empty-hand case; with a map in hand PASS lets the normal
            // banner/map use continue after the marker toggle.
            return empty && ProgressEffects.get(player) != null ? InteractionResult.SUCCESS : InteractionResult.PASS;
        });
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Returning SUCCESS on both sides consumes the map use whenever progress effects
            // exist, even where the server-side eligibility check skips the import.
            if (player.isSpectator() || level.dimension() != Level.OVERWORLD
                    || !player.getItemInHand(hand).has(DataComponents.MAP_ID)
                    || ProgressEffects.get(player) == null) {
                return InteractionResult.PASS;
            }
            if (player instanceof ServerPlayer serverPlayer && eligible(serverPlayer)) {
                importMap(serverPlayer, serverPlayer.getItemInHand(hand));
            }
            return InteractionResult.SUCCESS;
        });
        // Removing the state on disconnect means the next access reloads from disk, which also
        // clears a failed flag.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Map<UUID, State> states = STATES.get(server);
            if (states != null) {
                State state = states.remove(handler.player.getUUID());
                if (state != null) {
                    save(state);
                }
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            Map<UUID, State> states = STATES.remove(server);
            if (states != null) {
                states.values().forEach(AtlasMarkers::save);
            }
        });
    }

    private static boolean eligible(ServerPlayer player) {
        // Eligibility needs a healthy progression session, active progress effects, a living
        // non-spectator, and the overworld.
        ProgressionService.Session session = ProgressionService.session(player.level().getServer());
        return session != null && session.healthy && ProgressEffects.get(player) != null
                && player.isAlive() && !player.isSpectator()
                && player.level().dimension() == Level.OVERWORLD;
    }

    /**
     * The store file is <world>/data/sanctuary-atlas/markers/<uuid>.json and is opened with the
     * overworld seed. A failed open is still cached, so it is not retried until the state is
     * dropped.
     */
    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.level().getServer(), ignored -> new HashMap<>())
                .computeIfAbsent(player.getUUID(), uuid -> {
                    State state = new State();
                    try {
                        state.store = new AtlasMarkerStore(player.level().getServer()
                                .getWorldPath(LevelResource.ROOT)
                                .resolve("data/sanctuary-atlas/markers/" + uuid + ".json"), uuid,
                                player.level().getServer().overworld().getSeed());
                    } catch (Exception exception) {
                        state.failed = true;
                        SanctuaryMod.LOGGER.error("Atlas markers unavailable; file preserved for {}", uuid, exception);
                    }
                    return state;
                });
    }

    private static void save(State state) {
        if (state.failed || state.store == null) {
            return;
        }
        try {
            state.store.save();
        } catch (Exception exception) {
            state.failed = true;
            SanctuaryMod.LOGGER.error("Atlas markers could not be saved; file preserved", exception);
        }
    }

    public static List<AtlasMarker> discoveries(ServerPlayer player) {
        State state = state(player);
        // A failed state yields an empty list instead of touching a store that may be null.
        return state.failed ? List.of() : state.store.all();
    }

    public static List<AerialPlan24.Site> treasureSites(ServerLevel level) {
        // Only an overworld built by SanctuaryChunkGenerator has aerial sites; any other level
        // returns no sites.
        if (level.dimension() != Level.OVERWORLD
                || !(level.getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator)) {
            return List.of();
        }
        return generator.aerialPlan24().sites().stream()
                .filter(site -> site.kind() == AerialPlan24.Kind.MINERAL_ISLET
                        || site.kind() == AerialPlan24.Kind.NATURAL_ISLET).toList();
    }

    /** Treasure marker at the chest of an aerial site. */
    public static AtlasMarker treasure(AerialPlan24.Site site) {
        // The marker sits at the site's chest block and its ID comes from the site ID, so the same
        // site always gives the same ID.
        BlockPos chest = AerialGeometry24.chest(site);
        return new AtlasMarker("treasure:" + site.id(), chest.getX(), chest.getY(), chest.getZ(), "treasure",
                MapDecorationTypes.RED_X.value().assetId().toString(), "");
    }

    /**
     * The ID depends only on block position, so re-reading the same banner yields the same ID even
     * after its name or color changes.
     */
    private static AtlasMarker banner(MapBanner source) {
        BlockPos pos = source.pos();
        String name = source.name().map(Component::getString).orElse("");
        return new AtlasMarker("banner:" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ(),
                pos.getX(), pos.getY(), pos.getZ(), "banner", source.getDecoration().value().assetId().toString(),
                trim(name));
    }

    private static String trim(String value) {
        // Caps banner names at 96 characters; a 120-character name keeps its first 96.
        return value.length() > 96 ? value.substring(0, 96) : value;
    }

    public static boolean toggleBanner(ServerPlayer player, BlockPos pos) {
        // Reach is measured from the eyes to the block centre, squared, against (range + 1)². For
        // a range of 4.5 the limit is 5.5² = 30.25.
        if (!eligible(player) || player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos))
                > Math.pow(player.blockInteractionRange() + 1.0, 2)) {
            return false;
        }
        // getChunkNow returns only an already loaded chunk, so banners in unloaded chunks are
        // ignored instead of forcing a load.
        var chunk = player.level().getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return false;
        }
        MapBanner source = MapBanner.fromWorld(chunk, pos);
        if (source == null) {
            return false;
        }
        State state = state(player);
        if (state.failed) {
            player.sendSystemMessage(label("markers_invalid"), true);
            return false;
        }
        AtlasMarker marker = banner(source);
        // The marker is removed only when the stored one matches in every field. A renamed or
        // recoloured banner at the same spot fails that match and is put again with its fresh
        // values.
        boolean remove = marker.equals(state.store.get(marker.id()));
        boolean changed = remove ? state.store.remove(marker.id()) : state.store.put(marker);
        save(state);
        // Message precedence: a failed save wins, then an unchanged store is reported as full,
        // then remove or add.
        player.sendSystemMessage(label(state.failed ? "markers_invalid"
                : !changed ? "markers_full"
                : remove ? "banner_removed" : "banner_added"), true);
        return changed && !state.failed;
    }

    /** Imports the cursors and banners of a held overworld map. */
    public static int importMap(ServerPlayer player, ItemStack stack) {
        if (!eligible(player) || !stack.has(DataComponents.MAP_ID)) {
            return 0;
        }
        MapItemSavedData data = MapItem.getSavedData(stack, player.level());
        if (data == null || data.dimension != Level.OVERWORLD) {
            player.sendSystemMessage(label("map_no_points"), true);
            return 0;
        }
        State state = state(player);
        if (state.failed) {
            player.sendSystemMessage(label("markers_invalid"), true);
            return 0;
        }
        int added = 0;
        var sites = treasureSites(player.level());
        for (var cursor : stack.getOrDefault(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY)
                .decorations().values()) {
            var type = cursor.type();
            // Cursors are skipped unless their type shows on item frames and both coordinates are
            // finite and within 30,000,000 blocks.
            if (!type.value().showOnItemFrame()
                    || !Double.isFinite(cursor.x()) || !Double.isFinite(cursor.z())
                    || Math.abs(cursor.x()) > 30_000_000.0 || Math.abs(cursor.z()) > 30_000_000.0) {
                continue;
            }
            // floor keeps negative coordinates on the right block: -0.5 maps to -1, not 0.
            int x = (int) Math.floor(cursor.x());
            int z = (int) Math.floor(cursor.z());
            // A cursor whose block column matches a treasure chest reuses the full treasure
            // marker, with its altitude and treasure ID, instead of making a new map point.
            var legacy = sites.stream().map(AtlasMarkers::treasure)
                    .filter(site -> site.x() == x && site.z() == z).findFirst();
            // A map cursor gives only a 2D point, so unknown cursors get no altitude.
            String icon = type.value().assetId().toString();
            // Other cursors are keyed by icon and column, so importing the same map twice adds
            // nothing. A red X becomes a treasure-kind point.
            AtlasMarker marker = legacy.orElseGet(() -> new AtlasMarker("map:" + icon + ":" + x + ":" + z,
                    x, null, z, type.equals(MapDecorationTypes.RED_X) ? "treasure" : "point", icon, ""));
            if (state.store.put(marker)) {
                added++;
            }
        }
        // Map banners go through the same banner() builder as clicked ones, so both paths give one
        // ID per position.
        for (MapBanner source : data.getBanners()) {
            if (state.store.put(banner(source))) {
                added++;
            }
        }
        save(state);
        // The count is reported only when something was added; otherwise a full store and "no new
        // points" are told apart.
        player.sendSystemMessage(state.failed ? label("markers_invalid")
                : added > 0 ? label("map_imported", added)
                : state.store.full() ? label("markers_full") : label("map_no_new_points"), true);
        return state.failed ? 0 : added;
    }

    public static AtlasMarkerPayload snapshot(ServerPlayer player, AtlasPayloads.Request request) {
        // A reader without access gets an empty list that still carries the request token.
        if (!AtlasService.canRead(player, request.operator())) {
            return new AtlasMarkerPayload(request.token(), List.of());
        }
        State state = state(player);
        var result = new LinkedHashMap<String, AtlasMarker>();
        if (!state.failed) {
            for (AtlasMarker discovery : state.store.all()) {
                // Banners in loaded chunks are re-read, so removed ones are dropped.
                AtlasMarker marker = discovery;
                if (marker.kind().equals("banner")) {
                    var chunk = player.level().getChunkSource().getChunkNow(marker.x() >> 4, marker.z() >> 4);
                    if (chunk != null) {
                        MapBanner source = MapBanner.fromWorld(chunk,
                                new BlockPos(marker.x(), marker.y(), marker.z()));
                        if (source == null) {
                            // The banner is gone from its loaded chunk, so its marker is removed
                            // for good and skipped.
                            state.store.remove(marker.id());
                            continue;
                        }
                        marker = banner(source);
                        // A live banner is rebuilt and put back, so name or colour changes made in
                        // the world reach the store.
                        state.store.put(marker);
                    }
                }
                if (marker.inView(request)) {
                    result.put(marker.id(), marker);
                }
            }
            // Saved once after the whole pass so removals and refreshes from this read persist.
            save(state);
        }
        if (request.operator()) {
            // Operators also see every treasure site. put by ID replaces a stored marker with the
            // same ID, keeping its earlier position in the order.
            for (var site : treasureSites(player.level())) {
                AtlasMarker treasure = treasure(site);
                if (treasure.inView(request)) {
                    result.put(treasure.id(), treasure);
                }
            }
        }
        return new AtlasMarkerPayload(request.token(), List.copyOf(result.values()));
    }
}
