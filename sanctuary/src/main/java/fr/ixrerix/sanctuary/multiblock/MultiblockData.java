/*
 * Stores the level's 3x3x3 machines as saved data, indexed both by id and by each of their 27
 * positions, so lookups and overlap checks are single map accesses. Loading goes through a
 * schema-checked codec and fails on overlap. get caches one instance per level, and read returns
 * the stored instance, creates an empty one, or refuses when a file exists that did not load.
 */
package fr.ixrerix.sanctuary.multiblock;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.mixin.MultiblockSavedDataAccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class MultiblockData extends SavedData {
    public record Machine(UUID id, BlockPos origin, boolean furnace, Direction facing) {
        static final Codec<Machine> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Machine::id),
                BlockPos.CODEC.fieldOf("origin").forGetter(Machine::origin),
                Codec.BOOL.fieldOf("furnace").forGetter(Machine::furnace),
                Direction.CODEC.fieldOf("facing").forGetter(Machine::facing)
        ).apply(i, Machine::new));
        /**
         * Positions run x fastest, then z, then y, all at positive offsets: origin (10, 64, 10)
         * yields (10, 64, 10) first and (12, 66, 12) last, with offset (x, y, z) at index x + 3z +
         * 9y.
         */
        public List<BlockPos> members() {
            ArrayList<BlockPos> p = new ArrayList<>(27);
            for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++) for (int x = 0; x < 3; x++) p.add(origin.offset(x,y,z));
            return p;
        }
    }

    /**
     * Only schema 1 decodes; any other value makes the whole load fail.
     */
    private static final Codec<Integer> VERSION = Codec.INT.validate(v -> v == 1 ? DataResult.success(v) : DataResult.error(() -> "Unknown Sanctuary multiblock schema"));
    public static final Codec<MultiblockData> CODEC = RecordCodecBuilder.create(i -> i.group(
            VERSION.fieldOf("schema").forGetter(d -> 1),
            Machine.CODEC.listOf().fieldOf("machines").forGetter(d -> List.copyOf(d.machines.values()))
    ).apply(i, (version, machines) -> new MultiblockData(machines)));
    public static final SavedDataType<MultiblockData> TYPE = new SavedDataType<>(
            SanctuaryMod.id("multiblocks"), MultiblockData::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * Insertion order is kept, which fixes the order of all() and of the saved list.
     */
    private final Map<UUID, Machine> machines = new LinkedHashMap<>();
    private final Map<BlockPos, Machine> members = new HashMap<>();

    public MultiblockData() {}
    /**
     * Each loaded machine goes through add, so a duplicate id or a shared position aborts the
     * load. Clearing dirty afterwards keeps a plain load from triggering a save.
     */
    private MultiblockData(List<Machine> loaded) {
        for (Machine m : loaded) if (!add(m)) throw new IllegalArgumentException("Overlapping multiblocks");
        setDirty(false);
    }
    /**
     * Held weakly, so an entry can be collected along with its level.
     */
    private static final Map<ServerLevel, MultiblockData> LOADED = new WeakHashMap<>();
    public static MultiblockData get(ServerLevel level) { return LOADED.computeIfAbsent(level, l -> read(l.getDataStorage())); }
    public static MultiblockData read(SavedDataStorage storage) {
        MultiblockData existing = storage.get(TYPE);
        if (existing != null) return existing;
        Path path = ((MultiblockSavedDataAccess) storage).sanctuary$dataFile(TYPE.id());
        // Storage returned nothing but the file is on disk, so this throws rather than install
        // empty data that would be written over the file.
        if (Files.exists(path)) throw new IllegalStateException("Refusing to overwrite unreadable Sanctuary multiblocks: " + path);
        MultiblockData fresh = new MultiblockData();
        storage.set(TYPE, fresh);
        // The fresh data is registered but not dirty, so nothing is written until a machine is
        // added.
        fresh.setDirty(false);
        return fresh;
    }
    public Collection<Machine> all() { return List.copyOf(machines.values()); }
    public Machine at(BlockPos pos) { return members.get(pos); }
    public boolean add(Machine m) {
        // Every check happens before any change, so a failed add leaves both maps untouched.
        if (machines.containsKey(m.id()) || m.members().stream().anyMatch(members::containsKey)) return false;
        machines.put(m.id(), m); for (BlockPos p : m.members()) members.put(p, m); setDirty(); return true; }
    /**
     * The two-argument remove clears only positions still mapped to this machine.
     */
    public void remove(Machine m) { machines.remove(m.id()); for (BlockPos p : m.members()) members.remove(p, m); setDirty(); }
}
