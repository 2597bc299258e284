/*
 * Defines the network payloads for the starter screen. Welcome carries the player's identity, bio,
 * lock flag and three companion choices, and Create and NamedCreate carry the player's bio,
 * colour, chosen mob and, for NamedCreate, an egg name. Each codec writes its fields in a fixed
 * order that its reader repeats exactly, with bios capped at 256 characters and mob ids at 64.
 */
package fr.ixrerix.sanctuary.progression;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class StarterPayloads {
    public record Welcome(ProgressionPayloads.Hello identity, String bio, boolean identityLocked,
            java.util.List<StarterCompanions.Choice> choices) implements CustomPacketPayload {
        public static final Type<Welcome> TYPE = new Type<>(SanctuaryMod.id("starter_choices_v1"));
        public static final StreamCodec<FriendlyByteBuf, Welcome> CODEC = CustomPacketPayload.codec((p, b) -> {
            ProgressionPayloads.Hello.CODEC.encode(b, p.identity()); b.writeUtf(p.bio(), 256);
            b.writeBoolean(p.identityLocked());
            // Writes one mob and rarity per choice with no count. The compact constructor below
            // guarantees three, which matches the decoder's fixed loop of three.
            for (StarterCompanions.Choice c : p.choices()) { b.writeUtf(c.mob(), 64); b.writeEnum(c.rarity()); }
        }, b -> {
            ProgressionPayloads.Hello identity = ProgressionPayloads.Hello.CODEC.decode(b);
            String bio = b.readUtf(256);
            boolean locked = b.readBoolean();
            java.util.ArrayList<StarterCompanions.Choice> choices = new java.util.ArrayList<>();
            // Building each Choice while decoding rejects unknown mobs and rarities above the
            // second lowest.
            for (int i = 0; i < 3; i++) choices.add(new StarterCompanions.Choice(b.readUtf(64), b.readEnum(
                    fr.ixrerix.sanctuary.companion.CompanionType.Rarity.class)));
            return new Welcome(identity, bio, locked, choices);
        });
        /**
         * Validates through Offer: three distinct mobs and at most one uncommon, stored as an
         * immutable copy.
         */
        public Welcome { choices = new StarterCompanions.Offer(choices, "").choices(); }
        @Override public Type<Welcome> type() { return TYPE; }
    }
    public record Create(String bio, int color, String mob) implements CustomPacketPayload {
        public static final Type<Create> TYPE = new Type<>(SanctuaryMod.id("starter_create_v1"));
        public static final StreamCodec<FriendlyByteBuf, Create> CODEC = CustomPacketPayload.codec((p, b) -> {
            b.writeUtf(p.bio(), 256); b.writeInt(p.color()); b.writeUtf(p.mob(), 64);
        }, b -> new Create(b.readUtf(256), b.readInt(), b.readUtf(64)));
        @Override public Type<Create> type() { return TYPE; }
    }

    /** Create request that also names the selected starter egg. */
    public record NamedCreate(String bio, int color, String mob, String name) implements CustomPacketPayload {
        public static final Type<NamedCreate> TYPE = new Type<>(SanctuaryMod.id("starter_named_create_v1"));
        public static final StreamCodec<FriendlyByteBuf, NamedCreate> CODEC = CustomPacketPayload.codec((p, b) -> {
            b.writeUtf(p.bio(), 256); b.writeInt(p.color());
            // The name is capped at NAME_LIMIT on the wire, so decoding fails for a longer string.
            b.writeUtf(p.mob(), 64); b.writeUtf(p.name(), StarterCompanions.NAME_LIMIT);
        }, b -> new NamedCreate(b.readUtf(256), b.readInt(),
                b.readUtf(64), b.readUtf(StarterCompanions.NAME_LIMIT)));
        @Override public Type<NamedCreate> type() { return TYPE; }
    }
    private StarterPayloads() {}
}
