/*
 * Moves experience points between a player's native XP and the stored XP of the familiar bond they
 * control. It keeps a JSON journal in the world folder so that an interrupted move can later be
 * finished or discarded. transfer validates the request and journals the before and after bond
 * states and player totals. It then sets the player's XP, stamps a receipt attachment, forces and
 * verifies a player save, commits the bond and clears the journal entry. recover settles any
 * leftover entry by checking whether that receipt reached the player's saved data, and any failure
 * clears a shared health flag that pauses all later transfers and recovery.
 */
package fr.ixrerix.sanctuary.familiar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.arena.Arenas;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.FamiliarService;
import fr.ixrerix.sanctuary.mixin.FamiliarPlayerSaveAccess;
import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class FamiliarExperience {
    /**
     * A persistent attachment, copied on death, that holds the receipt of the player's latest
     * transfer; recover compares it with the journal to learn whether the player's XP change was
     * saved.
     */
    public static final AttachmentType<String> RECEIPT = AttachmentRegistry
            .create(SanctuaryMod.id("familiar_xp_receipt"), b -> b.persistent(Codec.STRING).copyOnDeath());

    /**
     * Byte cap passed to every journal read and write, 8 MiB.
     */
    private static final int LIMIT = 8 * 1024 * 1024;

    private final MinecraftServer server;

    private final FamiliarBondStore store;

    private final Path path;

    /**
     * Pending transfers keyed by player UUID string; an entry exists only between journaling a
     * transfer and committing or settling it.
     */
    private final JsonObject pending;

    /**
     * Bytes last read from or written to the journal, handed back to AtomicJson.write on each save
     * and replaced by its result.
     */
    private byte[] previous;

    /**
     * Cleared by fail and never set back in this class, so one error stops all further transfers
     * and recovery for this instance.
     */
    private boolean healthy = true;

    public FamiliarExperience(MinecraftServer server, FamiliarBondStore store) throws Exception {
        this.server = server;
        this.store = store;
        this.path = server.getWorldPath(LevelResource.ROOT).resolve("sanctuary/familiar-xp-v1.json");
        // A missing journal gives an empty pending set; otherwise the schema and pending fields
        // are checked and any schema other than 1 throws.
        this.previous = AtomicJson.read(path, LIMIT);
        if (previous == null) {
            pending = new JsonObject();
            return;
        }
        JsonElement root = AtomicJson.parse(new String(previous, StandardCharsets.UTF_8));
        AtomicJson.fields(root, "schema", "pending");
        if (root.getAsJsonObject().get("schema").getAsBigDecimal().intValueExact() != 1) {
            throw new IllegalArgumentException("Unknown XP journal schema");
        }
        pending = root.getAsJsonObject().getAsJsonObject("pending");
        // Every entry is validated here, so a corrupt journal throws at construction rather than
        // midway through recovery.
        if (pending.size() > 1024)
            throw new IllegalArgumentException("Too many pending XP transfers");
        HashSet<UUID> individuals = new HashSet<>();
        for (Map.Entry<String, JsonElement> entry : pending.entrySet()) {
            UUID.fromString(entry.getKey());
            JsonObject transfer = entry.getValue().getAsJsonObject();
            AtomicJson.fields(transfer, "receipt", "before", "after", "playerBefore", "playerAfter");
            UUID.fromString(transfer.get("receipt").getAsString());
            FamiliarBond before = FamiliarBondStore.parse(transfer.get("before"));
            FamiliarBond after = FamiliarBondStore.parse(transfer.get("after"));
            long playerBefore = transfer.get("playerBefore").getAsBigDecimal().longValueExact();
            long playerAfter = transfer.get("playerAfter").getAsBigDecimal().longValueExact();
            // Each transfer must conserve XP: a deposit of 30 raises storedXp by 30 exactly as the
            // player total drops by 30. It must also keep id and species, have both totals fit an
            // int, and be the only entry for its familiar.
            if (playerBefore < 0 || playerBefore > Integer.MAX_VALUE
                    || playerAfter < 0 || playerAfter > Integer.MAX_VALUE
                    || !before.id().equals(after.id())
                    || !before.species().equals(after.species())
                    || after.storedXp() - before.storedXp() != playerBefore - playerAfter
                    || !individuals.add(before.id()))
                throw new IllegalArgumentException("Invalid XP transfer");
            // The store must hold either the pre-transfer or the committed state, the only two
            // states recover can settle.
            FamiliarBond current = store.get(before.id());
            if (current == null || (!current.equals(before) && !current.equals(after)))
                throw new IllegalArgumentException("XP transfer does not match individual");
        }
    }

    public boolean healthy() {
        return healthy;
    }

    /**
     * Blocks every familiar while unhealthy; otherwise blocks a familiar whose id is the before
     * state of any pending transfer, so it cannot join a second one.
     */
    public boolean blocked(UUID id) {
        if (!healthy)
            return true;
        if (id == null)
            return false;
        for (JsonElement value : pending.asMap().values()) {
            if (value.getAsJsonObject().getAsJsonObject("before").get("id").getAsString().equals(id.toString()))
                return true;
        }
        return false;
    }

    public static long playerXp(ServerPlayer player) {
        // Total is the points for the reached level plus the rounded fraction of the current
        // level; progress 0.5 with 20 needed adds 10. A base above int range is returned as is so
        // callers reject it.
        long base = FamiliarLevels.xpAt(player.experienceLevel);
        if (base > Integer.MAX_VALUE)
            return base;
        return base + Math.round((double) player.experienceProgress * player.getXpNeededForNextLevel());
    }

    public static void setPlayerXp(ServerPlayer player, long points) {
        if (points < 0 || points > Integer.MAX_VALUE)
            throw new IllegalArgumentException("XP outside native player representation");
        // Splits the total into level and remainder within that level, then stores the total and
        // sends the client the new values.
        int level = FamiliarLevels.level(points);
        player.setExperienceLevels(level);
        player.setExperiencePoints((int) (points - FamiliarLevels.xpAt(level)));
        player.totalExperience = (int) points;
        player.connection.send(new ClientboundSetExperiencePacket(player.experienceProgress, player.totalExperience,
                player.experienceLevel));
    }

    public String transfer(ServerPlayer player, UUID individual, long expected, String action) {
        FamiliarBond bond = FamiliarBattle.bond(player);
        FamiliarProfile profile = FamiliarBattle.profile(player);
        // A player with an unsettled journal entry cannot start another transfer until recover
        // clears it.
        if (!healthy || pending.has(player.getStringUUID()))
            return "xp.unavailable";
        if (bond == null || profile == null || !FamiliarBattle.active(player) || !player.isAlive()
                || player.isSpectator() || !bond.controller().equals(player.getUUID()))
            return "unavailable";
        // The caller's expected familiar and stored amount must match the current bond, otherwise
        // the request is stale.
        if (!bond.id().equals(individual) || bond.storedXp() != expected)
            return "xp.changed";
        if (Arenas.enrolled(player) || FamiliarBattle.fighting(player)
                || FamiliarDuels.match(player) != null || FamiliarBattle.state(player).cast != null)
            return "xp.locked";
        if (blocked(individual))
            return "xp.unavailable";
        long playerBefore = playerXp(player);
        if (playerBefore < 0 || playerBefore > Integer.MAX_VALUE)
            return "xp.native_limit";
        long delta;
        // A positive delta moves XP from player to familiar and a negative one moves it back; with
        // 40 stored, withdraw_all gives -40, lifting a 100-point player to 140.
        switch (action) {
            case "deposit" -> delta = FamiliarLevels.next(bond.storedXp());
            case "deposit_all" -> delta = playerBefore;
            case "withdraw" -> delta = -FamiliarLevels.previous(bond.storedXp());
            case "withdraw_all" -> delta = -bond.storedXp();
            default -> {
                return "refused";
            }
        }
        if (delta == 0L)
            return "xp.empty";
        // Only deposits can fail this check; withdrawals are negative and the player total is at
        // least zero.
        if (delta > playerBefore)
            return "xp.not_enough";
        long balance;
        long playerAfter;
        try {
            balance = Math.addExact(bond.storedXp(), delta);
            playerAfter = Math.subtractExact(playerBefore, delta);
        } catch (ArithmeticException ignored) {
            return "xp.native_limit";
        }
        // A large withdrawal can push the player total past the native int field, so that is
        // rejected before anything is written.
        if (balance < 0 || balance == Long.MAX_VALUE || playerAfter > Integer.MAX_VALUE)
            return "xp.native_limit";
        // Builds the committed bond from the new balance and the profile's health.
        FamiliarBond after = bond.charge(balance, profile.health());
        JsonObject transaction = new JsonObject();
        String receipt = UUID.randomUUID().toString();
        transaction.addProperty("receipt", receipt);
        transaction.add("before", FamiliarCatalog.JSON.toJsonTree(bond));
        transaction.add("after", FamiliarCatalog.JSON.toJsonTree(after));
        transaction.addProperty("playerBefore", playerBefore);
        transaction.addProperty("playerAfter", playerAfter);
        try {
            // Journal the transfer, persist the player's XP with its receipt, then commit the bond.
            store.flush();
            pending.add(player.getStringUUID(), transaction);
            write();
            setPlayerXp(player, playerAfter);
            player.setAttached(RECEIPT, receipt);
            // The saved player file is reread to confirm the receipt landed before the bond is
            // committed, so recover can later tell from the receipt which side of this point a
            // crash fell on.
            checkpoint(player, receipt);
            store.put(after);
            store.flush();
            pending.remove(player.getStringUUID());
            write();
            FamiliarEntity pet = FamiliarService.active(player);
            if (pet != null)
                pet.setHealth(after.health());
            return "xp.transferred";
        } catch (Exception error) {
            fail(error);
            return "xp.unavailable";
        }
    }

    public void recover(ServerPlayer player) {
        if (!healthy || !pending.has(player.getStringUUID()))
            return;
        try {
            JsonObject transaction = pending.getAsJsonObject(player.getStringUUID());
            String receipt = transaction.get("receipt").getAsString();
            FamiliarBond before = FamiliarBondStore.parse(transaction.get("before"));
            FamiliarBond after = FamiliarBondStore.parse(transaction.get("after"));
            // A matching receipt means the new XP reached the player, so the save is re-verified
            // and the after state committed. Without it, the store must still hold the before
            // state, which is kept as is.
            if (receipt.equals(player.getAttachedOrElse(RECEIPT, ""))) {
                checkpoint(player, receipt);
                store.put(after);
                store.flush();
            } else if (!Objects.equals(store.get(before.id()), before)) {
                throw new IllegalStateException("Missing XP receipt for committed transfer");
            }
            pending.remove(player.getStringUUID());
            write();
        } catch (Exception error) {
            fail(error);
        }
    }

    /**
     * Saves the player through the player list's save hook, then reads the .dat back with a 32 MiB
     * read limit and requires the receipt to be present.
     */
    private void checkpoint(ServerPlayer player, String receipt) throws Exception {
        ((FamiliarPlayerSaveAccess) server.getPlayerList()).sanctuary$saveDuelPlayer(player);
        Path file = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat");
        if (!contains(NbtIo.readCompressed(file, NbtAccounter.create(32 * 1024 * 1024)), receipt)) {
            throw new IllegalStateException("XP checkpoint did not persist");
        }
    }

    /**
     * Searches the whole NBT tree depth-first for the receipt key, so the check does not depend on
     * where the attachment is nested in the saved data.
     */
    private static boolean contains(Tag tag, String receipt) {
        if (tag instanceof CompoundTag compound) {
            if (compound.getString("sanctuary:familiar_xp_receipt").orElse("").equals(receipt))
                return true;
            for (String key : compound.keySet()) {
                if (contains(compound.get(key), receipt))
                    return true;
            }
        } else if (tag instanceof ListTag list) {
            for (Tag child : list) {
                if (contains(child, receipt))
                    return true;
            }
        }
        return false;
    }

    private void write() throws Exception {
        // Rewrites the whole journal from the in-memory pending set under schema 1.
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.add("pending", pending);
        previous = AtomicJson.write(path, previous, FamiliarCatalog.JSON.toJson(root), LIMIT);
    }

    private void fail(Exception error) {
        // Existing journal entries and player receipts are left untouched so recovery data
        // survives the failure.
        healthy = false;
        SanctuaryMod.LOGGER.error("Familiar XP transfers paused; native receipts and journal retained", error);
    }
}
