/*
 * Gives each new player a one-time offer of three starter companions and delivers the one they
 * pick as a spawn egg in their familiar accessory slot. draw builds the three choices from the
 * enabled common familiars and sometimes swaps one for an uncommon. Store keeps each player's
 * offer, and later their selection and optional name, in a JSON registry tied to the server seed.
 * Calls go in order: Store.begin creates or reuses the offer, Store.choose records the pick, then
 * deliver places the egg. The RECEIPT attachment records the delivered mob, so deliver never hands
 * out a second egg.
 */
package fr.ixrerix.sanctuary.progression;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.companion.CompanionConfig;
import fr.ixrerix.sanctuary.companion.CompanionType;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.random.RandomGenerator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

/** One-time starter companion offers for new players. */
public final class StarterCompanions {
    /**
     * Percent chance, out of 100, that draw swaps one common choice for an uncommon one:
     * random.nextInt(100) < 10 holds for 10 of the 100 possible values.
     */
    public static final int UNCOMMON_PERCENT = 10;
    /** Persistent delivery receipt, kept across death. */
    public static final AttachmentType<String> RECEIPT = AttachmentRegistry.create(
            SanctuaryMod.id("starter_companion"),
            builder -> builder.persistent(Codec.STRING).copyOnDeath());
    /**
     * Counted in UTF-16 units through String.length, so a character outside the basic plane uses
     * two of the 32. The NamedCreate payload uses the same value as its read limit.
     */
    public static final int NAME_LIMIT = 32;

    public record Choice(String mob, CompanionType.Rarity rarity) {
        /**
         * Runs for every Choice, including those decoded from Welcome packets, so bad data fails
         * here. The id equality check also rejects any mob string for which find returns a type
         * whose id is spelled differently.
         */
        public Choice {
            // only the two lowest rarities may be offered as starters
            if (CompanionType.find(mob) == null || !CompanionType.find(mob).id().equals(mob)
                    || rarity == null || rarity.ordinal() > 1)
                throw new IllegalArgumentException("Invalid starter choice");
        }

        /**
         * The lookup runs again on each call, and the constructor guarantees it finds a type.
         */
        public CompanionType type() {
            return CompanionType.find(mob);
        }
    }

    /** Rejects overlong names, control and format characters, and the section sign. */
    public static boolean validName(String name) {
        // A null name fails and an empty name passes, so the empty string can stand for "no name".
        return name != null && name.length() <= NAME_LIMIT
                && name.codePoints().noneMatch(c -> Character.isISOControl(c) || Character.getType(c) == Character.FORMAT
                        || c == 0xA7);
    }

    /** Three distinct choices, the player's selection (empty until chosen) and an optional name. */
    public record Offer(List<Choice> choices, String selected, String name) {
        /**
         * Builds an offer with an empty name, as used for freshly drawn offers that have no
         * selection yet.
         */
        public Offer(List<Choice> choices, String selected) {
            this(choices, selected, "");
        }
        /**
         * Requires exactly three choices with distinct mobs and at most one uncommon. The
         * selection must be empty or one of the three mobs. The name must be valid and already
         * stripped, and it must be empty while nothing is selected. For example, choices for cat,
         * wolf and cat fail, because only two distinct mobs remain.
         */
        public Offer {
            // The immutable copy means later changes to the caller's list cannot break the checks
            // below.
            choices = List.copyOf(choices);
            if (choices.size() != 3 || choices.stream().map(Choice::mob).distinct().count() != 3
                    || choices.stream().filter(entry -> entry.rarity() == CompanionType.Rarity.UNCOMMON).count() > 1
                    || selected == null || (!selected.isEmpty() && choices.stream()
                            .noneMatch(entry -> entry.mob().equals(selected)))
                    || !StarterCompanions.validName(name) || !name.equals(name.strip())
                        || (selected.isEmpty() && !name.isEmpty()))
                throw new IllegalArgumentException("Invalid starter offer");
        }
    }

    /**
     * Sorts the enabled types into a common pool and an uncommon pool by their configured rarity,
     * and ignores any other rarity. It then draws three distinct commons and may swap one for an
     * uncommon.
     */
    public static List<Choice> draw(CompanionConfig config, RandomGenerator random) {
        ArrayList<Choice> common = new ArrayList<>();
        ArrayList<Choice> uncommon = new ArrayList<>();
        for (CompanionType type : CompanionType.values()) {
            CompanionConfig.Entry entry = config.entry(type);
            // Skips a type whose "<mob>_spawn_egg" id does not resolve to a SpawnEggItem, so
            // deliver can later build every offered egg.
            if (!entry.enabled() || !(egg(type.id()).getItem() instanceof
                    net.minecraft.world.item.SpawnEggItem))
                continue;
            if (entry.rarity() == CompanionType.Rarity.COMMON)
                common.add(new Choice(type.id(), entry.rarity()));
            else if (entry.rarity() == CompanionType.Rarity.UNCOMMON)
                uncommon.add(new Choice(type.id(), entry.rarity()));
        }
        // Offer needs three distinct mobs, and commons are the only pool large enough to guarantee
        // that.
        if (common.size() < 3)
            throw new IllegalStateException("At least three enabled common familiars are required for Hello World");
        ArrayList<Choice> result = new ArrayList<>();
        // Removing each pick keeps the three distinct. With five commons, this draws nextInt(5),
        // then nextInt(4), then nextInt(3).
        for (int i = 0; i < 3; i++) result.add(common.remove(random.nextInt(common.size())));
        // The uncommon overwrites one of the three positions at random. Each type lands in only
        // one pool, so the mobs stay distinct, and at most one uncommon is added.
        if (!uncommon.isEmpty() && random.nextInt(100) < UNCOMMON_PERCENT)
            result.set(random.nextInt(3), uncommon.get(random.nextInt(uncommon.size())));
        return List.copyOf(result);
    }

    /**
     * Maps a mob id to the vanilla-namespace egg item, so "cat" becomes minecraft:cat_spawn_egg.
     */
    public static ItemStack egg(String mob) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(mob + "_spawn_egg")));
    }

    /** JSON registry of starter offers, bound to one server seed. */
    public static final class Store {
        private final Path file;
        private final long seed;
        /**
         * The file bytes as last read or written. They are passed to AtomicJson.write on every
         * save and replaced with its result.
         */
        private byte[] previous;
        /**
         * The TreeMap orders players by UUID, so each save writes them in the same order.
         */
        private final Map<UUID, Offer> offers = new TreeMap<>();
        /**
         * A 16 MiB cap used for every registry read and write.
         */
        private static final int LIMIT = 16 * 1024 * 1024;
        /**
         * Set by any failed save. From then on, begin and choose throw.
         */
        private boolean failed;
        /**
         * True while the loaded file is still in schema 1. The first successful save clears it
         * after writing a backup.
         */
        private boolean legacy;

        private record State(int schema, long seed, Map<UUID, Offer> inhabitants) {}

        /**
         * A missing file leaves the store empty. Otherwise the field names are checked at each
         * level: top, each offer and each choice. Schema 1 offers get an empty name added so they
         * fit the three-field Offer.
         */
        public Store(Path file, long seed) throws IOException {
            this.file = file;
            this.seed = seed;
            previous = AtomicJson.read(file, LIMIT);
            if (previous == null) return;
            JsonElement tree = AtomicJson.parse(new String(previous, StandardCharsets.UTF_8));
            AtomicJson.fields(tree, "schema", "seed", "inhabitants");
            int schema = tree.getAsJsonObject().get("schema").getAsInt();
            if (schema != 1 && schema != 2) throw new IOException("Invalid starter schema");
            legacy = schema == 1;
            for (var entry : tree.getAsJsonObject().getAsJsonObject("inhabitants").entrySet()) {
                if (legacy) {
                    AtomicJson.fields(entry.getValue(), "choices", "selected");
                    entry.getValue().getAsJsonObject().addProperty("name", "");
                } else AtomicJson.fields(entry.getValue(), "choices", "selected", "name");
                for (JsonElement choice : entry.getValue().getAsJsonObject().getAsJsonArray("choices"))
                    AtomicJson.fields(choice, "mob", "rarity");
            }
            State state = new GsonBuilder().create().fromJson(tree, State.class);
            // Refuses a registry saved under a different seed, and applies the same 100,000-player
            // cap that begin enforces.
            if (state.seed() != seed || state.inhabitants() == null || state.inhabitants().size() > 100_000)
                throw new IOException("Invalid starter registry");
            // Rejects null keys or offers before copying them into the ordered map.
            state.inhabitants().forEach((uuid, offer) -> {
                Objects.requireNonNull(uuid);
                Objects.requireNonNull(offer);
                offers.put(uuid, offer);
            });
        }

        /**
         * Returns null for a player who has no offer.
         */
        public Offer get(UUID uuid) { return offers.get(uuid); }

        /**
         * An existing offer comes back unchanged, so asking again never redraws. A new offer is
         * put in the map before save, and a failing save then marks the store failed.
         */
        public Offer begin(UUID uuid, CompanionConfig config, RandomGenerator random) throws IOException {
            healthy();
            Offer existing = get(uuid);
            if (existing != null) return existing;
            if (offers.size() >= 100_000) throw new IOException("Starter registry full");
            Offer offer = new Offer(StarterCompanions.draw(config, random), "");
            offers.put(uuid, offer);
            save();
            return offer;
        }

        public boolean choose(UUID uuid, String mob) throws IOException { return choose(uuid, mob, ""); }
        /**
         * Returns false for an invalid name, a missing offer or a mob outside the three choices.
         * The name is checked before stripping, so " Rex " passes and is stored as "Rex". Once a
         * selection exists, repeating the same mob and stripped name returns true without saving,
         * and anything else returns false.
         */
        public boolean choose(UUID uuid, String mob, String name) throws IOException {
            healthy();
            Offer offer = get(uuid);
            if (!validName(name) || offer == null || !offer.choices().stream().anyMatch(choice -> choice.mob().equals(mob)))
                return false;
            name = name.strip();
            if (!offer.selected().isEmpty())
                return offer.selected().equals(mob) && offer.name().equals(name);
            offers.put(uuid, new Offer(offer.choices(), mob, name));
            save();
            return true;
        }

        private void healthy() throws IOException {
            if (failed) throw new IOException("Starter store failed earlier");
        }

        /**
         * For a schema 1 file, save first checks that the file still matches what was loaded. It
         * then writes a ".schema1.bak" copy of those bytes, or checks that an existing backup
         * matches them. Only after that does it write schema 2. Any IOException or runtime error
         * sets failed before it is rethrown.
         */
        private void save() throws IOException {
            try {
                if (legacy) {
                    if (!java.util.Arrays.equals(previous, AtomicJson.read(file, LIMIT)))
                        throw new IOException("Starter registry changed before migration");
                    Path backup = file.resolveSibling(file.getFileName() + ".schema1.bak");
                    byte[] bytes = AtomicJson.read(backup, LIMIT);
                    if (bytes == null) AtomicJson.write(backup, null, new String(previous, StandardCharsets.UTF_8), LIMIT);
                    else if (!java.util.Arrays.equals(previous, bytes)) throw new IOException("Conflicting starter migration backup");
                }
                String json = new GsonBuilder().setPrettyPrinting().create().toJson(new State(2, seed, offers));
                previous = AtomicJson.write(file, previous, json, LIMIT);
                legacy = false;
            } catch (IOException | RuntimeException error) {
                failed = true;
                throw error;
            }
        }
    }

    /**
     * Idempotently place the selected egg into the first familiar slot.
     * Returns true only when this call delivered it.
     */
    public static boolean deliver(ServerPlayer player, Store store) {
        Offer offer = store.get(player.getUUID());
        if (offer == null) return false;
        // A player with an offer but no selection is an error, not a silent false.
        if (offer.selected().isEmpty()) throw new IllegalStateException("Starter selection incomplete");
        String receipt = player.getAttached(RECEIPT);
        // A receipt that matches the selection means the egg was already given. A receipt that
        // does not match means the attachment and the registry disagree.
        if (receipt != null) {
            if (!receipt.equals(offer.selected())) throw new IllegalStateException("Invalid starter receipt");
            return false;
        }
        var accessories = fr.ixrerix.sanctuary.inventory.AccessoryAccess.of(player);
        // Never overwrites an item already in the familiar slot.
        if (!accessories.readable() || !accessories.getItem(AccessoryContainer.FAMILIAR).isEmpty())
            throw new IllegalStateException("First starter slot is not empty");
        ItemStack egg = egg(offer.selected());
        if (!(egg.getItem() instanceof SpawnEggItem))
            throw new IllegalStateException("Starter egg unavailable");
        // Passes the egg through FamiliarSize.initialize with the player's random source before it
        // is named.
        egg = fr.ixrerix.sanctuary.cosmetics.FamiliarSize.initialize(egg, player.getRandom());
        if (!offer.name().isEmpty()) egg.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.literal(offer.name()));
        // The egg is placed, then the receipt is set, then the player is saved through the
        // player-list accessor, so both are written together. broadcastChanges then syncs the
        // inventory menu to the client.
        accessories.setItem(AccessoryContainer.FAMILIAR, egg);
        player.setAttached(RECEIPT, offer.selected());
        ((fr.ixrerix.sanctuary.mixin.StarterPlayerSaveAccess)
                player.level().getServer().getPlayerList()).sanctuary$saveStarter(player);
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    private StarterCompanions() {}
}
