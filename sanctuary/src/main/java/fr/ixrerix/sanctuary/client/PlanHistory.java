package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.plans.BuildPlan;
import fr.ixrerix.sanctuary.plans.CreationLibrary;
import fr.ixrerix.sanctuary.plans.SchematicIO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * The most recently completed plans, newest first, kept in recent-completed.nbt in the plan
 * library folder (the library never lists that file as a schematic).
 */
public final class PlanHistory {
    /**
     * At most this many plans are kept, both in memory and in the file.
     */
    private static final int LIMIT = 12;
    private static final List<BuildPlan> ENTRIES = new ArrayList<>();
    /**
     * Bumped on every load and every completion, so callers can notice a change by comparing it
     * with a value they kept.
     */
    private static int revision;

    private PlanHistory() {}

    private static Path file() {
        return CreationLibrary.directory().resolve("recent-completed.nbt");
    }

    /** Reads the saved history; an unreadable file or entry is skipped. */
    public static void load() {
        ENTRIES.clear();
        try {
            if (Files.isRegularFile(file())) {
                // The accounter caps how much NBT the read may take, using the same limit as
                // schematics.
                CompoundTag root = NbtIo.readCompressed(file(), NbtAccounter.create(SchematicIO.MAX_NBT));
                for (var tag : root.getListOrEmpty("Plans")) {
                    // Non-compound tags are skipped, and so are entries past the limit.
                    if (!(tag instanceof CompoundTag entry) || ENTRIES.size() >= LIMIT) continue;
                    try {
                        ENTRIES.add(SchematicIO.decode(entry.getCompoundOrEmpty("Plan"), entry.getStringOr("Name", "plan")));
                    } catch (Exception ignored) {
                        // A damaged entry is dropped; the others stay.
                    }
                }
            }
        } catch (Exception exception) {
            SanctuaryMod.LOGGER.warn("Cannot read the recent plans", exception);
        }
        revision++;
    }

    /** Moves the plan to the front (a plan of the same name is replaced) and saves. */
    public static void completed(BuildPlan plan) {
        // Names identify entries, so a different plan with the same name replaces the older one.
        ENTRIES.removeIf(p -> p.name().equals(plan.name()));
        ENTRIES.addFirst(plan);
        while (ENTRIES.size() > LIMIT) ENTRIES.removeLast();
        revision++;
        save();
    }

    /**
     * Failures are only logged; the in-memory list keeps the change.
     */
    private static void save() {
        try {
            ListTag plans = new ListTag();
            for (BuildPlan plan : ENTRIES) {
                CompoundTag entry = new CompoundTag();
                entry.putString("Name", plan.name());
                entry.put("Plan", SchematicIO.encode(plan));
                plans.add(entry);
            }
            CompoundTag root = new CompoundTag();
            root.put("Plans", plans);
            Files.createDirectories(file().getParent());
            NbtIo.writeCompressed(root, file());
        } catch (Exception exception) {
            SanctuaryMod.LOGGER.warn("Cannot save the recent plans", exception);
        }
    }

    public static int revision() {
        return revision;
    }

    public static List<BuildPlan> entries() {
        // A copy, so callers cannot change the history.
        return List.copyOf(ENTRIES);
    }

    /** Makes a recent plan the active plan again, as a library or catalogue choice does. */
    public static void choose(BuildPlan plan) {
        if (!MetatableClient.available()) {
            MetatableClient.needWorkshop();
            return;
        }
        PlanClient.select(plan, Map.of());
        MetatableClient.selected();
    }
}
