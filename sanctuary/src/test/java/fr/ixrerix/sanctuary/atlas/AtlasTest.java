/*
 * Exercises the atlas code in four tests: tile storage with fog reveal, marker storage with view
 * filtering, the home footprint payload, and the loot function for the aerial chart. Each store
 * test writes into a JUnit temporary directory, saves, and reopens the file in a fresh store, so
 * persistence and the owner and seed check on load are both covered. The features are switched on
 * only by binding a ProgressRecord to a player, and most assertions compare the state before and
 * after that binding.
 */
package fr.ixrerix.sanctuary.atlas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.MapLevel;
import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The atlas: explored tiles, markers, home footprints and the aerial treasure chart. */
class AtlasTest {
    /**
     * Returns a 256-entry colour array with every entry set to the same value, so single pixels
     * can be traced through a merge; the cast keeps only the low byte, which is enough for the
     * small values used here.
     */
    private static byte[] colors(int value) {
        byte[] colors = new byte[256];
        Arrays.fill(colors, (byte) value);
        return colors;
    }

    @Test
    void personalMapMergesExploredTilesAndKeepsThemPerPlayerAndSeed(@TempDir Path dir) throws IOException {
        UUID owner = UUID.randomUUID();
        Path file = dir.resolve("atlas.json");
        // The store belongs to this owner and seed 7; reopening the same file with seed 8 or with
        // another owner must fail with IOException, as checked further down.
        AtlasStore store = new AtlasStore(file, owner, 7L);
        // Only pixels within 32 blocks of the player are revealed.
        AtlasStore.Tile seen = AtlasFog.reveal(new AtlasStore.Tile(0, 0, colors(9)), 0.5, 0.5);
        // With the player at 0.5, 0.5 the tile at 0, 0 keeps its first pixel after reveal.
        assertEquals(9, seen.colors()[0]);
        store.observe(seen);
        // Tile 10, 10 lies far from the player, and the test expects observe to store nothing for
        // it, so contains(10, 10) stays false.
        AtlasStore.Tile far = AtlasFog.reveal(new AtlasStore.Tile(10, 10, colors(9)), 0.5, 0.5);
        store.observe(far);
        assertFalse(store.contains(10, 10));
        // A later partial view keeps the colours it does not know.
        byte[] update = new byte[256];
        // Every other entry of the update is zero and only index 1 is set, so after the merge
        // pixel 1 reads 20 while pixel 0 keeps the 9 from the first observation.
        update[1] = 20;
        store.observe(new AtlasStore.Tile(0, 0, update));
        assertEquals(20, store.get(0, 0).colors()[1]);
        assertEquals(9, store.get(0, 0).colors()[0]);
        store.save();
        // A second store opened on the same file, owner and seed must hold the merged colours byte
        // for byte.
        assertArrayEquals(store.get(0, 0).colors(), new AtlasStore(file, owner, 7L).get(0, 0).colors());
        assertThrows(IOException.class, () -> new AtlasStore(file, owner, 8L));
        assertThrows(IOException.class, () -> new AtlasStore(file, UUID.randomUUID(), 7L));
        // Altitude layers step one at a time and stay within the six levels.
        assertEquals(560, AtlasAltitude.step(640, -5));
        assertEquals(640, AtlasAltitude.step(640, 1));
        assertThrows(IllegalArgumentException.class, () -> AtlasAltitude.step(100, 1));
    }

    @Test
    void markersAreStoredOncePerPlaceAndShownInView(@TempDir Path dir) throws IOException {
        UUID owner = UUID.randomUUID();
        Path file = dir.resolve("markers.json");
        AtlasMarkerStore store = new AtlasMarkerStore(file, owner, 7L);
        // Putting an identical marker a second time returns false, so the store holds one banner,
        // and the reloaded list keeps the insertion order banner then point.
        AtlasMarker banner = new AtlasMarker("banner:1:70:2", 1, 70, 2, "banner", "minecraft:red_banner", "Home");
        // A point marker is built with a null height, which the constructor accepts for this kind
        // but refuses for a banner.
        AtlasMarker point = new AtlasMarker("map:minecraft:target_x:300:5", 300, null, 5, "point", "minecraft:target_x", "");
        assertTrue(store.put(banner));
        assertFalse(store.put(banner));
        assertTrue(store.put(point));
        store.save();
        assertEquals(List.of(banner, point), new AtlasMarkerStore(file, owner, 7L).all());
        // remove returns true the first time and false once the id is gone.
        assertTrue(store.remove(banner.id()));
        assertFalse(store.remove(banner.id()));
        assertThrows(IOException.class, () -> new AtlasMarkerStore(file, owner, 9L));
        // A banner marker needs its height; bad sprites and kinds are refused.
        assertThrows(IllegalArgumentException.class, () -> new AtlasMarker("b", 0, null, 0, "banner", "minecraft:x", ""));
        assertThrows(IllegalArgumentException.class, () -> new AtlasMarker("b", 0, 1, 0, "chest", "minecraft:x", ""));
        // The view is 64 tiles around the centre; markers above the shown altitude are hidden.
        var request = new AtlasPayloads.Request(1, 0, 0, false);
        assertTrue(banner.inView(request));
        assertTrue(point.inView(request));
        assertFalse(new AtlasMarker("far", 600, null, 0, "point", "minecraft:x", "").inView(request));
        // A player without progression neither marks banners nor imports maps.
        ServerPlayer player = new MapLevel().player(true);
        assertFalse(AtlasMarkers.toggleBanner(player, BlockPos.ZERO));
        assertEquals(0, AtlasMarkers.importMap(player, new ItemStack(Items.APPLE)));
    }

    @Test
    void homeFootprintsGoOnlyToReadersAndTravelInSmallBatches(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        AtlasStore.Tile seen = new AtlasStore.Tile(0, 0, colors(5));
        AtlasStore.Tile unseen = new AtlasStore.Tile(5, 5, colors(5));
        // Without the atlas aptitude nothing is shown.
        assertFalse(AtlasService.canRead(ana, false));
        assertEquals(List.of(), AtlasDemeurePayload.forTiles(ana, false, List.of(seen)));
        // The record carries one "atlas" purchase; once it is bound canRead(player, false) turns
        // true while canRead(player, true) stays false.
        ProgressEffects.bind(ana, new ProgressRecord(9, 0, 1, 0, 0, 0, 0, 0, 0, false, true, false, false, false, false,
                List.of(new ProgressRecord.Purchase("2026-01-01T00:00:00Z", "atlas", 1))));
        assertTrue(AtlasService.canRead(ana, false));
        assertFalse(AtlasService.canRead(ana, true));
        // Only tile 0, 0 is recorded as observed, so forTiles returns a single footprint for it
        // and skips tile 5, 5.
        AtlasService.observations(ana).observe(seen);
        // Only tiles the player explored get a footprint; with no home data the tile shows a neutral placeholder.
        assertEquals(List.of(new AtlasDemeurePayload.Footprint(0, 0, "unavailable", "nature", "", 0, 0xa09d91)),
                AtlasDemeurePayload.forTiles(ana, false, List.of(seen, unseen)));
        var home = new AtlasDemeurePayload.Footprint(3, -4, "inhabited", "player", "Ana", 80, 0xd3b578);
        var payload = new AtlasDemeurePayload(5, List.of(home));
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(RegistryAccess.EMPTY);
        // Encoding and then decoding through the stream codec, on an empty registry access, must
        // give back an equal payload.
        AtlasDemeurePayload.CODEC.encode(buffer, payload);
        assertEquals(payload, AtlasDemeurePayload.CODEC.decode(buffer));
        // Seventeen footprints are refused by the payload constructor, while one passes.
        assertThrows(IllegalArgumentException.class, () -> new AtlasDemeurePayload(5, java.util.Collections.nCopies(17, home)));
        // The status "owned" is refused, and 101 is refused in the field where 80 passes.
        assertThrows(IllegalArgumentException.class, () -> new AtlasDemeurePayload.Footprint(3, -4, "owned", "player", "Ana", 80, 0));
        assertThrows(IllegalArgumentException.class, () -> new AtlasDemeurePayload.Footprint(3, -4, "shared", "player", "Ana", 101, 0));
    }

    @Test
    void aerialTreasureChartIsRegisteredAndDropsNothingWithoutAerialSites() {
        // Launcher.start runs the mod's initialisation, so the loot function type must be in the
        // registry afterwards.
        Launcher.start();
        assertNotNull(BuiltInRegistries.LOOT_FUNCTION_TYPE.getValue(SanctuaryMod.id("aerial_treasure_map")));
        // With an empty optional and -1 the function finds no aerial site, so running it on an
        // apple must return an empty stack rather than the apple.
        var function = new AerialTreasureMapFunction(Optional.empty(), -1);
        assertTrue(function.run(new ItemStack(Items.APPLE), new LootContext(new MapLevel(), Map.of())).isEmpty());
    }
}
