/*
 * Network payload carrying a token and up to 16 per-tile footprint summaries, together with the
 * server-side builder for them. forTiles first checks read permission. It skips tiles a
 * non-operator has not observed and looks up each remaining tile's view in the player's dimension
 * through DemeureService. From the first influence share it builds a state, kind, label, percent
 * and display colour. If the service is unavailable, each visible tile gets an "unavailable"
 * nature placeholder instead. The compact constructors enforce the same bounds the codec writes
 * and reads.
 */
package fr.ixrerix.sanctuary.atlas;

import fr.ixrerix.demeure.DemeureService;
import fr.ixrerix.demeure.FootprintStore;
import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.InhabitantStore;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record AtlasDemeurePayload(int token, List<Footprint> footprints) implements CustomPacketPayload {
    public static final Type<AtlasDemeurePayload> TYPE = new Type<>(SanctuaryMod.id("atlas_demeure"));
    /**
     * The encoder writes the token, the count, then each footprint's fields in record order with
     * string caps of 16, 16 and 64; the decoder must read in exactly this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AtlasDemeurePayload> CODEC = CustomPacketPayload.codec((p, b) -> {
        b.writeInt(p.token); b.writeVarInt(p.footprints.size());
        for (Footprint f : p.footprints) {
            b.writeInt(f.x); b.writeInt(f.z); b.writeUtf(f.state, 16); b.writeUtf(f.kind, 16);
            b.writeUtf(f.label, 64); b.writeVarInt(f.percent); b.writeInt(f.color);
        }
    }, b -> {
        int token = b.readInt(), count = b.readVarInt();
        // The count is rejected before any footprint is read, matching the 16-entry limit the
        // constructor enforces.
        if (count < 0 || count > 16) throw new IllegalArgumentException("Demeure batch");
        ArrayList<Footprint> list = new ArrayList<>();
        for (int i = 0; i < count; i++) list.add(new Footprint(b.readInt(), b.readInt(), b.readUtf(16), b.readUtf(16), b.readUtf(64), b.readVarInt(), b.readInt()));
        return new AtlasDemeurePayload(token, list);
    });

    public AtlasDemeurePayload {
        if (footprints.size() > 16) throw new IllegalArgumentException("Demeure batch");
        // List.copyOf stores an unmodifiable copy and rejects null entries.
        footprints = List.copyOf(footprints);
    }

    @Override public Type<AtlasDemeurePayload> type() { return TYPE; }

    public static List<Footprint> forTiles(ServerPlayer player, boolean operator, List<AtlasStore.Tile> tiles) {
        if (!AtlasService.canRead(player, operator)) return List.of();
        ArrayList<Footprint> out = new ArrayList<>();
        MinecraftServer server = player.level().getServer();
        for (AtlasStore.Tile tile : tiles) {
            // Operators get every requested tile; other players only get tiles recorded in their
            // observations.
            if (!operator && !AtlasService.observations(player).contains(tile.x(), tile.z())) continue;
            if (!DemeureService.available(server)) {
                out.add(new Footprint(tile.x(), tile.z(), "unavailable", "nature", "", 0, 0xa09d91));
                continue;
            }
            FootprintStore.View view = DemeureService.view(server, new FootprintStore.Key(player.level().dimension().identifier().toString(), tile.x(), tile.z()));
            // Tiles without a view are left out entirely, so the result can be shorter than the
            // requested tile list.
            if (view == null) continue;
            FootprintStore.Share top = view.influences().getFirst();
            FootprintStore.Subject subject = top.subject();
            // Default colour by subject kind; any kind not listed, such as nature or animals, gets
            // the green value.
            int color = switch (subject.kind()) { case "player" -> 0xd3b578; case "monsters" -> 0xbb6e76; case "villagers" -> 0xc8a05b; default -> 0x6a986e; };
            if (subject.kind().equals("player")) {
                // For a player subject, the id is parsed as a UUID, and that inhabitant's own
                // colour replaces the default when an identity is found.
                InhabitantStore.Identity identity = ProgressionService.session(server).inhabitants.get(UUID.fromString(subject.id()));
                if (identity != null) color = identity.color();
            }
            out.add(new Footprint(tile.x(), tile.z(), view.state(), subject.kind(), subject.label(), top.percent(), color));
        }
        return out;
    }

    public record Footprint(int x, int z, String state, String kind, String label, int percent, int color) {
        public Footprint {
            // A key is built from x and z and then discarded, so any check in its constructor also
            // applies to the footprint.
            new AtlasStore.Key(x, z);
            // State and kind must come from fixed sets, the label may be at most 64 characters,
            // percent must be 0..100, and colour must fit in 24-bit RGB.
            if (!Set.of("neutral","inhabited","shared","contested","dominated","abandoned","wild","unavailable").contains(state)
                    || !Set.of("nature","player","animals","villagers","monsters").contains(kind)
                    || label.length() > 64 || percent < 0 || percent > 100 || color < 0 || color > 0xffffff) throw new IllegalArgumentException("Demeure summary");
        }
    }
}
