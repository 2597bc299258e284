/*
 * Keeps one active build plan on the client and drives everything done with it. Plans come from a
 * captured entity statue, a schematic file, a GLB model or a catalog entry; the slow work runs on
 * a single background thread through task, and select then installs the result on the client
 * thread. An end-of-tick handler reads the plan key, streams a pending paste to the server one
 * chunk per tick, calls refresh every tenth tick and draws the bounds and conflict outlines.
 * refresh compares each plan cell with the world at origin, then rebuilds the progress counts,
 * ghost preview cells, hover materials and face lists that other classes read through static
 * fields. A generation counter voids background results once a newer job starts or clear runs.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.multiblock.SuperPistonBlocks;
import fr.ixrerix.sanctuary.plans.BuildPlan;
import fr.ixrerix.sanctuary.plans.CreationLibrary;
import fr.ixrerix.sanctuary.plans.GlbModel;
import fr.ixrerix.sanctuary.plans.PlanPayload;
import fr.ixrerix.sanctuary.plans.SchematicIO;
import fr.ixrerix.sanctuary.plans.StatueVoxelizer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Client build-plan state: authoring, one active plan, progress, previews and server upload. */
public final class PlanClient {
    /**
     * Runs jobs one at a time, in the order they are submitted; daemon threads do not keep the JVM
     * alive when it exits.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Sanctuary plans");
        t.setDaemon(true);
        return t;
    });
    /**
     * Bumped by each task start, each export and each clear; a finished job whose captured token
     * no longer equals it is dropped on the client thread.
     */
    private static int generation;
    /**
     * Only used to limit refresh to every tenth tick.
     */
    private static int ticks;
    /**
     * Counts consecutive ticks the plan key has been held; a release before 10 is treated as a
     * tap.
     */
    private static int keyTicks;
    /**
     * Set once a long press has opened the screen, so the release that follows does not also
     * quick-place.
     */
    private static boolean keyConsumed;
    /**
     * Set when the key is down while a screen is open or there is no player; the key is ignored
     * until it is released.
     */
    private static boolean keyBlocked;
    /**
     * Target of the last quick place; a second quick place on the same target rotates the plan.
     * Any other move or rotation clears it.
     */
    private static BlockPos lastAnchor;
    /**
     * incompleteSeen and recorded make PlanHistory.completed fire once, and only after this
     * placement was seen unfinished.
     */
    private static boolean incompleteSeen;
    private static boolean recorded;
    private static KeyMapping key;
    public static BuildPlan plan;
    public static BlockPos origin;
    public static boolean visible = true;
    public static boolean busy;
    /**
     * -1 means every layer; otherwise only cells whose relative Y equals this value count as
     * remaining for faces and ghosts.
     */
    public static int layer = -1;
    public static int completed, conflicts;
    public static Component status = Component.empty();
    /**
     * Colour overrides from a statue palette; states missing here fall back to their map colour in
     * refresh.
     */
    private static Map<BlockState, Integer> colors = Map.of();
    /**
     * World in which the plan was selected; tick clears everything once the client level differs
     * from it.
     */
    private static ClientLevel planLevel;
    private static List<Face> faces = List.of();
    /**
     * preview, previewMaterials and faces are rebuilt together by refresh and replaced with
     * immutable copies, never edited in place.
     */
    static List<PlanPreviewRenderer.Cell> preview = List.of();
    private static Map<BlockPos, BlockState> previewMaterials = Map.of();
    private static Upload upload;

    @FunctionalInterface
    private interface Work {
        BuildPlan run() throws Exception;
    }

    /**
     * Copies the plan and origin at paste time, so moves or rotations made during streaming do not
     * change chunks already sent. id tags every chunk of one paste, and offset is the index of the
     * next cell to send.
     */
    private static final class Upload {
        final BuildPlan plan;
        final BlockPos origin;
        final UUID id = UUID.randomUUID();
        int offset;

        Upload(BuildPlan plan, BlockPos origin) {
            this.plan = plan;
            this.origin = origin;
        }
    }

    /**
     * One outline face of a remaining cell: the box is relative to the block's corner, and
     * conflict marks a cell that holds some other non-air block.
     */
    private record Face(BlockPos pos, AABB box, net.minecraft.core.Direction direction, int color,
                        boolean conflict) {}

    private PlanClient() {
    }

    /**
     * Only valid after register has created the key mapping.
     */
    public static Component controlKey() {
        return key.getTranslatedKeyMessage();
    }

    public static Path directory() {
        return CreationLibrary.directory();
    }

    /**
     * Must run once at client start; leaving a server and beginning a new configuration phase both
     * call clear, so no plan outlives a connection.
     */
    public static void register(KeyMapping.Category category) {
        PlanPreviewRenderer.register();
        PlanHistory.load();
        key = KeyMappingHelper.registerKeyMapping(new KeyMapping("sanctuary.plans.key",
                InputConstants.Type.KEYBOARD, 14, category));
        ClientPlayConnectionEvents.DISCONNECT
                .register((ClientPlayConnectionEvents.Disconnect) (h, c) -> clear());
        ClientConfigurationConnectionEvents.INIT
                .register((ClientConfigurationConnectionEvents.Init) (h, c) -> clear());
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) PlanClient::tick);
        HudElementRegistry.addLast(SanctuaryMod.id("plan_overlay"), (g, d) -> {
            Minecraft mc = Minecraft.getInstance();
            // Hidden while a screen is open, when the overlay is toggled off or when no plan is
            // loaded.
            if (plan == null || !visible || mc.player == null || mc.gui.screen() != null) {
                return;
            }
            Component text = label("hud", plan.name(), completed, plan.cells().size(), conflicts,
                    key.getTranslatedKeyMessage());
            // Wraps to the screen width less 24, but never narrower than 80 pixels. At most three
            // lines are drawn, and their top moves up one line for each extra line so the bottom
            // stays 65 pixels above the screen edge.
            List<FormattedCharSequence> lines =
                    mc.font.split(text, Math.max(80, g.guiWidth() - 24));
            int count = Math.min(3, lines.size());
            int y = g.guiHeight() - 65 - (count - 1) * mc.font.lineHeight;
            for (int i = 0; i < count; i++) {
                FormattedCharSequence line = lines.get(i);
                int x = (g.guiWidth() - mc.font.width(line)) / 2;
                int ly = y + i * mc.font.lineHeight;
                g.fill(x - 4, ly - 2, x + mc.font.width(line) + 4,
                        ly + mc.font.lineHeight + 2, 0xB0101720);
                g.text(mc.font, line, x, ly, 0xFFFFFFFF);
            }
            // Steps along the view ray in eighth-block steps for 96 steps (12 blocks), stopping at
            // the first point inside a ghost cell after converting to plan-relative coordinates.
            // Finished and fully enclosed cells are not in previewMaterials, so they are never
            // named.
            Vec3 eye = mc.player.getEyePosition();
            Vec3 direction = mc.player.getLookAngle();
            BlockState looked = null;
            for (int step = 0; step <= 96 && looked == null; step++) {
                looked = previewMaterials.get(BlockPos.containing(
                        eye.add(direction.scale(step / 8.0))).subtract(origin));
            }
            if (looked != null) {
                Component name = label("target_material", looked.getBlock().getName());
                int nx = (g.guiWidth() - mc.font.width(name)) / 2;
                // The material name goes 7 pixels below the last progress line.
                int ny = y + count * mc.font.lineHeight + 7;
                g.fill(nx - 4, ny - 2, nx + mc.font.width(name) + 4,
                        ny + mc.font.lineHeight + 2, 0xB0101720);
                g.text(mc.font, name, nx, ny, 0xFFFFFFFF);
            }
        });
    }

    /**
     * Checks run in order: unknown entity type sets a status, a missing workshop asks for one, and
     * a busy job makes the call return silently.
     */
    public static void generate(Entity entity, int height, String family) {
        if (!MetatableClient.knows(entity.getType())) {
            status = label("undiscovered_statue");
            return;
        }
        if (!MetatableClient.available()) {
            MetatableClient.needWorkshop();
            return;
        }
        if (busy) {
            return;
        }
        Minecraft.getInstance();
        // Entity access remains on the client thread;
        // only captured geometry and the palette leave.
        try {
            // The mesh and palette are built here on the client thread; only these captured values
            // and the name are used inside the worker lambda.
            List<StatueVoxelizer.Face> mesh = StatueModels.capture(entity);
            StatuePalette palette = new StatuePalette(family);
            // For example, an entity type whose registry path is zombie with height 20 gives the
            // plan name zombie-20.
            String name = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath()
                    + "-" + height;
            task(() -> {
                Map<BlockPos, Integer> pixels = StatueVoxelizer.convert(mesh, height);
                HashMap<BlockPos, BlockState> blocks = new HashMap<>();
                pixels.forEach((pos, color) -> blocks.put(pos, palette.nearest(color)));
                return BuildPlan.normalized(name, blocks);
            }, palette.colors());
        } catch (Exception e) {
            // Failures while capturing or building the palette, before any job starts, are
            // reported the same way as failures in the job.
            fail(e);
        }
    }

    /**
     * Repeats the workshop and busy checks, so each entry point gets the same guard even if it
     * skipped them.
     */
    private static void task(Work work, Map<BlockState, Integer> palette) {
        if (!MetatableClient.available()) {
            MetatableClient.needWorkshop();
            return;
        }
        if (busy) {
            return;
        }
        busy = true;
        status = label("working");
        // The token and the captured level and workshop session let the completion handler tell
        // whether this result still applies.
        int token = ++generation;
        int workshop = MetatableClient.session();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        CompletableFuture.supplyAsync(() -> {
            try {
                return work.run();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, WORKER).whenComplete((result, error) -> mc.execute(() -> {
            // A stale result leaves busy alone, because the newer job or clear now owns that flag.
            if (token != generation) {
                return;
            }
            busy = false;
            // If the world changed or the workshop session ended, the result is thrown away, even
            // a failed one.
            if (mc.level != world || !MetatableClient.available(workshop)) {
                status = label("workshop_required");
                return;
            }
            if (error != null) {
                fail(error.getCause() == null ? error : error.getCause());
                return;
            }
            select(result, palette);
            MetatableClient.selected();
        }));
    }

    public static void load(Path file) {
        // A schematic carries its own states, so no palette is passed and colours come from each
        // state's map colour.
        task(() -> SchematicIO.read(file), Map.of());
    }

    public static void importModel(Path file, int height, String family) {
        // Unlike generate, a missing workshop or a busy job returns without setting any status.
        if (!MetatableClient.available() || busy) {
            return;
        }
        try {
            // The palette is created on the client thread; if its constructor throws, no job is
            // submitted.
            StatuePalette palette = new StatuePalette(family);
            task(() -> {
                Map<BlockPos, Integer> pixels =
                        StatueVoxelizer.convert(GlbModel.read(file), height);
                HashMap<BlockPos, BlockState> blocks = new HashMap<>();
                pixels.forEach((pos, color) -> blocks.put(pos, palette.nearest(color)));
                return BuildPlan.normalized(GlbModel.name(file), blocks);
            }, palette.colors());
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Runs synchronously on the client thread and renames the factory's plan with the translated
     * catalog label.
     */
    public static void catalog(fr.ixrerix.sanctuary.plans.ConstructionCatalog.Entry entry) {
        if (!MetatableClient.available()) {
            MetatableClient.needWorkshop();
            return;
        }
        if (busy) {
            return;
        }
        BuildPlan result = entry.factory().get();
        select(new BuildPlan(label("catalog." + entry.id()).getString(), result.width(),
                result.height(), result.depth(), result.cells()), Map.of());
        MetatableClient.selected();
    }

    /**
     * Resets placement, tracking, layer filter and any pending upload, then tries to anchor at
     * once. The final status is always the ready message with the cell count, which replaces the
     * aim hint that anchor may have set.
     */
    public static void select(BuildPlan result, Map<BlockState, Integer> palette) {
        plan = result;
        origin = null;
        lastAnchor = null;
        incompleteSeen = false;
        recorded = false;
        // Stored as an immutable copy, so later changes to the caller's map do not affect colours.
        colors = Map.copyOf(palette);
        layer = -1;
        visible = true;
        upload = null;
        planLevel = Minecraft.getInstance().level;
        anchor();
        status = label("ready", result.cells().size());
    }

    /**
     * Reaches 96 blocks and returns the block next to the hit face, where a placed block would go;
     * null on a miss or with no player.
     */
    private static BlockPos lookedAt() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return null;
        }
        HitResult hit = mc.player.pick(96, 1, false);
        return hit instanceof BlockHitResult h && h.getType() == HitResult.Type.BLOCK
                ? h.getBlockPos().relative(h.getDirection()) : null;
    }

    public static void anchor() {
        if (plan == null) {
            return;
        }
        BlockPos target = lookedAt();
        if (target == null) {
            // With nothing targeted, a plan without an origin falls back to the player's feet so
            // it can still be drawn.
            if (origin == null && Minecraft.getInstance().player != null) {
                origin = Minecraft.getInstance().player.blockPosition();
            }
            status = label("aim_block");
            return;
        }
        // Centres the footprint on the target with the bottom layer at the target's Y. Width 5,
        // depth 4 and target (10,64,10) give -5/2 = -2 and -4/2 = -2, so origin is (8,64,8).
        origin = target.offset(-plan.width() / 2, 0, -plan.depth() / 2);
        lastAnchor = null;
        incompleteSeen = false;
        recorded = false;
        refresh();
    }

    /**
     * The tap action: place at the targeted spot, or rotate when tapping the same spot again.
     */
    private static void quickPlace() {
        if (plan == null) {
            MetatableClient.needWorkshop();
            return;
        }
        BlockPos target = lookedAt();
        if (target == null) {
            status = label("aim_block");
            Minecraft.getInstance().gui.hud.setOverlayMessage(status, false);
            return;
        }
        if (target.equals(lastAnchor)) {
            // Rotation happens before origin is recomputed, so the centring uses the rotated width
            // and depth.
            plan = plan.rotate();
        }
        origin = target.offset(-plan.width() / 2, 0, -plan.depth() / 2);
        lastAnchor = target;
        incompleteSeen = false;
        recorded = false;
        visible = true;
        refresh();
        status = label("quick_placed");
    }

    private static void controls(Minecraft mc) {
        boolean clicked = false;
        // Drains queued clicks; clicked catches a press and release that both happen within one
        // tick, when isDown is already false.
        while (key.consumeClick()) {
            clicked = true;
        }
        boolean down = key.isDown();
        if (mc.player == null || mc.gui.screen() != null) {
            keyTicks = 0;
            keyConsumed = false;
            keyBlocked = down;
            return;
        }
        if (keyBlocked) {
            if (!down) {
                keyBlocked = false;
            }
            return;
        }
        if (down) {
            // The screen opens exactly on the tenth held tick; later ticks only increase the
            // count, so it never reopens during one hold.
            if (++keyTicks == 10) {
                keyConsumed = true;
                if (plan == null) {
                    MetatableClient.needWorkshop();
                } else {
                    mc.gui.setScreen(new PlansScreen(null));
                }
            }
            return;
        }
        // On release, a short press (or a click seen only through the queue) quick-places unless
        // the long press already acted.
        if (!keyConsumed && (keyTicks > 0 || clicked)) {
            quickPlace();
        }
        keyTicks = 0;
        keyConsumed = false;
    }

    public static void move(int x, int y, int z) {
        // Does nothing before an origin exists; otherwise moves the plan and recomputes progress
        // at the new spot.
        if (origin != null) {
            origin = origin.offset(x, y, z);
            lastAnchor = null;
            incompleteSeen = false;
            recorded = false;
            refresh();
        }
    }

    public static void rotate() {
        if (plan == null) {
            return;
        }
        // Keeps origin fixed, so the rotated plan extends from the same corner instead of being
        // re-centred.
        plan = plan.rotate();
        lastAnchor = null;
        incompleteSeen = false;
        recorded = false;
        refresh();
    }

    /**
     * Writes the plan as it is now to the creations directory on the worker; no workshop is
     * needed.
     */
    public static void export() {
        if (plan == null || busy) {
            return;
        }
        BuildPlan current = plan;
        busy = true;
        int token = ++generation;
        status = label("working");
        CompletableFuture.supplyAsync(() -> {
            try {
                return SchematicIO.write(current, directory());
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, WORKER).whenComplete((path, error) -> Minecraft.getInstance().execute(() -> {
            if (token != generation) {
                return;
            }
            busy = false;
            if (error != null) {
                fail(error.getCause());
            } else {
                status = label("saved", path.getFileName().toString());
            }
        }));
    }

    /**
     * Only queues the upload; tick sends it one chunk at a time.
     */
    public static void paste() {
        if (uploading() || busy) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Every failed precondition gives the same creative-only message.
        if (plan == null || origin == null || mc.player == null || !mc.player.isCreative()
                || !ClientPlayNetworking.canSend(PlanPayload.TYPE)) {
            status = label("result.creative_only");
            return;
        }
        upload = new Upload(plan, origin);
        status = label("uploading");
    }

    public static boolean uploading() {
        return upload != null;
    }

    private static void tick(Minecraft mc) {
        // Key handling runs first, even with no level, so key state is reset while in menus or
        // loading.
        controls(mc);
        if (mc.level == null || mc.player == null) {
            return;
        }
        // Changing worlds drops the plan, the upload and any job in progress.
        if (planLevel != null && planLevel != mc.level) {
            clear();
            return;
        }
        if (upload != null) {
            // Leaving creative or losing the channel stops the upload with no status change.
            if (!mc.player.isCreative() || !ClientPlayNetworking.canSend(PlanPayload.TYPE)) {
                upload = null;
            } else {
                Upload u = upload;
                // Each packet carries the total cell count and its start offset. With 2500 cells
                // and a chunk size of 1000, three ticks send cells 0–999, 1000–1999 and 2000–2499,
                // and the third one finishes the upload.
                int end = Math.min(u.offset + PlanPayload.CHUNK, u.plan.cells().size());
                ClientPlayNetworking.send(new PlanPayload(u.id, u.origin, u.plan.width(),
                        u.plan.height(), u.plan.depth(), u.plan.cells().size(), u.offset,
                        u.plan.cells().subList(u.offset, end)));
                u.offset = end;
                if (end == u.plan.cells().size()) {
                    upload = null;
                    status = label("sent");
                }
            }
        }
        if (plan == null || origin == null) {
            return;
        }
        // Regular refreshes pick up blocks that were placed or broken since the last update.
        if (++ticks % 10 == 0) {
            refresh();
        }
        if (!visible) {
            return;
        }
        try (Gizmos.TemporaryCollection ignored = mc.collectPerTickGizmos()) {
            Gizmos.cuboid(new AABB(origin.getX(), origin.getY(), origin.getZ(),
                    origin.getX() + plan.width(), origin.getY() + plan.height(),
                    origin.getZ() + plan.depth()), GizmoStyle.stroke(0xFF80DAC4, 1));
            for (Face face : faces) {
                BlockPos p = origin.offset(face.pos);
                // 9216 is 96 squared, so only faces within 96 blocks of the player are checked.
                if (mc.player.position().distanceToSqr(Vec3.atCenterOf(p)) > 9216) {
                    continue;
                }
                Vec3 a = Vec3.atLowerCornerOf(p).add(face.box.minX, face.box.minY, face.box.minZ);
                Vec3 b = Vec3.atLowerCornerOf(p).add(face.box.maxX, face.box.maxY, face.box.maxZ);
                // Only conflicting faces are outlined here; the ghost blocks themselves come from
                // preview.
                if (face.conflict) {
                    Gizmos.rect(a, b, face.direction, GizmoStyle.stroke(0xD0FF5544, 1));
                }
            }
        }
    }

    /**
     * Recomputes all derived state from the world; does nothing until there is a plan, an origin
     * and a level.
     */
    public static void refresh() {
        Minecraft mc = Minecraft.getInstance();
        if (plan == null || origin == null || mc.level == null) {
            return;
        }
        HashSet<BlockPos> remaining = new HashSet<>();
        HashSet<BlockPos> occupied = new HashSet<>();
        completed = 0;
        conflicts = 0;
        for (BuildPlan.Cell c : plan.cells()) {
            BlockState actual = mc.level.getBlockState(origin.offset(c.pos()));
            if (matches(actual, c.state())) {
                completed++;
            } else {
                // A mismatch on air is just unbuilt; a mismatch on anything else counts as a
                // conflict and marks the cell as occupied.
                if (!actual.isAir()) {
                    conflicts++;
                    occupied.add(c.pos());
                }
                // The layer filter only narrows what is drawn; completed and conflicts still count
                // every cell.
                if (layer < 0 || c.pos().getY() == layer) {
                    remaining.add(c.pos());
                }
            }
        }
        // Completion is recorded only if this placement was seen unfinished earlier, so anchoring
        // over a finished build records nothing. Moving or rotating resets both flags.
        if (completed < plan.cells().size()) {
            incompleteSeen = true;
        } else if (incompleteSeen && !recorded) {
            recorded = true;
            PlanHistory.completed(plan);
        }
        ArrayList<Face> next = new ArrayList<>();
        ArrayList<PlanPreviewRenderer.Cell> ghosts = new ArrayList<>();
        // Occluders are remaining cells whose planned state is an opaque full cube, checked at
        // their world position.
        HashSet<BlockPos> occluders = new HashSet<>();
        for (BuildPlan.Cell cell : plan.cells()) {
            if (remaining.contains(cell.pos()) && cell.state().canOcclude()
                    && cell.state().isCollisionShapeFullBlock(
                    mc.level, origin.offset(cell.pos()))) {
                occluders.add(cell.pos());
            }
        }
        for (BuildPlan.Cell cell : plan.cells()) {
            if (!remaining.contains(cell.pos())) {
                continue;
            }
            int hidden = 0;
            for (var direction : net.minecraft.core.Direction.values()) {
                if (occluders.contains(cell.pos().relative(direction))) {
                    // One bit per Direction ordinal for each side that touches an occluder.
                    hidden |= 1 << direction.ordinal();
                }
            }
            // 63 means all six bits are set, so a full cube enclosed on every side by other full
            // remaining cubes is left out of the ghosts.
            if (hidden == 63 && cell.state().canOcclude()
                    && cell.state().isCollisionShapeFullBlock(
                    mc.level, origin.offset(cell.pos()))) {
                continue;
            }
            ghosts.add(new PlanPreviewRenderer.Cell(cell.pos(), cell.state(), hidden,
                    occupied.contains(cell.pos())));
        }
        preview = List.copyOf(ghosts);
        HashMap<BlockPos, BlockState> materials = new HashMap<>();
        for (PlanPreviewRenderer.Cell cell : ghosts) {
            materials.put(cell.pos(), cell.state());
        }
        previewMaterials = Map.copyOf(materials);
        for (BuildPlan.Cell c : plan.cells()) {
            if (!remaining.contains(c.pos())) {
                continue;
            }
            // Palette colour first; otherwise the map colour with the alpha byte forced to opaque.
            int color = colors.getOrDefault(c.state(),
                    0xFF000000 | c.state().getMapColor(mc.level, origin.offset(c.pos())).col);
            List<AABB> boxes = c.state().getShape(mc.level, origin.offset(c.pos())).toAabbs();
            // A shape with no boxes is treated as one unit cube, so the cell still gets faces.
            if (boxes.isEmpty()) {
                boxes = List.of(new AABB(0, 0, 0, 1, 1, 1));
            }
            // For a plain full cube, faces touching another remaining cell are skipped; every box
            // of a partial shape emits all six faces.
            boolean full = boxes.size() == 1 && boxes.getFirst().equals(
                    new AABB(0, 0, 0, 1, 1, 1));
            for (AABB box : boxes) {
                for (var face : net.minecraft.core.Direction.values()) {
                    if (!full || !remaining.contains(c.pos().relative(face))) {
                        next.add(new Face(c.pos(), box, face, color, occupied.contains(c.pos())));
                    }
                }
            }
        }
        faces = List.copyOf(next);
    }

    /**
     * Counts cells per planned state in first-seen order. With remainingOnly, matching cells are
     * skipped, but only when a level is loaded.
     */
    public static Map<BlockState, Integer> materials(boolean remainingOnly) {
        LinkedHashMap<BlockState, Integer> result = new LinkedHashMap<>();
        Minecraft mc = Minecraft.getInstance();
        if (plan == null) {
            return result;
        }
        for (BuildPlan.Cell cell : plan.cells()) {
            if (remainingOnly && mc.level != null && matches(mc.level.getBlockState(
                    origin.offset(cell.pos())), cell.state())) {
                continue;
            }
            result.merge(cell.state(), 1, Integer::sum);
        }
        return result;
    }

    private static boolean matches(BlockState actual, BlockState wanted) {
        // Block states are compared by identity, so any property difference is a mismatch. The one
        // exception is a super-piston base block, which matches a vanilla piston of the same
        // stickiness and facing.
        if (actual == wanted) {
            return true;
        }
        return actual.getBlock() instanceof SuperPistonBlocks.Base base
                && wanted.is(base.sticky ? Blocks.STICKY_PISTON : Blocks.PISTON)
                && wanted.getValue(PistonBaseBlock.FACING)
                == actual.getValue(PistonBaseBlock.FACING);
    }

    /**
     * Also leaves the workshop session; bumping generation makes any job still running drop its
     * result when it finishes.
     */
    public static void clear() {
        lastAnchor = null;
        keyTicks = 0;
        keyConsumed = false;
        incompleteSeen = false;
        recorded = false;
        MetatableClient.leave();
        generation++;
        busy = false;
        plan = null;
        origin = null;
        planLevel = null;
        faces = List.of();
        preview = List.of();
        previewMaterials = Map.of();
        colors = Map.of();
        upload = null;
        completed = 0;
        conflicts = 0;
        status = Component.empty();
    }

    private static void fail(Throwable e) {
        // Messages starting with glb_ are model-import errors and have their own status text.
        if (e.getMessage() != null && e.getMessage().startsWith("glb_")) {
            busy = false;
            status = ModelImportErrors.message(e);
            return;
        }
        busy = false;
        // The part before the first colon is used as the translation key, for example
        // unknown_block: minecraft:foo gives unknown_block. Keys missing from the language file
        // fall back to unknown.
        String reason = e.getMessage() == null ? "unknown" : e.getMessage().split(":", 2)[0];
        if (!Language.getInstance().has("sanctuary.plans.problem." + reason)) {
            reason = "unknown";
        }
        status = label("error", label("problem." + reason));
        // For block errors, the text after the first ": " is added to the status, giving here "·
        // minecraft:foo".
        if ((reason.equals("unknown_block") || reason.equals("block_state"))
                && e.getMessage() != null && e.getMessage().contains(": ")) {
            status = status.copy().append(" · ")
                    .append(e.getMessage().substring(e.getMessage().indexOf(": ") + 2));
        }
        SanctuaryMod.LOGGER.warn("Plan operation failed", e);
    }

    /**
     * Every key gets the sanctuary.plans. prefix; args fill the translation's placeholders.
     */
    public static Component label(String key, Object... args) {
        return Component.translatable("sanctuary.plans." + key, args);
    }
}
