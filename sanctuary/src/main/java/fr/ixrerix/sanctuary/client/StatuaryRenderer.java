/*
 * Draws voxel sculptures for block entities and item stacks as flat quads coloured per vertex.
 * mesh turns a sculpture plus its facing, anchor and height into one Quad per voxel face not
 * covered by a neighbour, caching results in a small least-recently-used map. draw replays a mesh
 * through one custom geometry submission using the FACES corner table. The block path extracts the
 * mesh from block state properties in extractRenderState and draws it in submit. The item path
 * reads the sculpture from the stack's block entity data and always meshes it facing south,
 * centred, at original height; register hooks both paths into the client.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.mixin.client.SpecialModelsAccess;
import fr.ixrerix.sanctuary.plans.SculptureAnchor;
import fr.ixrerix.sanctuary.plans.SculptureGeometry;
import fr.ixrerix.sanctuary.plans.SculptureHeight;
import fr.ixrerix.sanctuary.plans.Statuary;
import fr.ixrerix.sanctuary.plans.StatuaryEntity;
import fr.ixrerix.sanctuary.plans.VoxelSculpture;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Statue voxels as one quad per exposed voxel face, cached per placement. */
public final class StatuaryRenderer implements BlockEntityRenderer<StatuaryEntity, StatuaryRenderer.State> {
    /**
     * Minimum corner of one voxel in block units (voxel coordinate plus placement offset, over
     * 16), the side to draw as an index into FACES and STEP, and its colour.
     */
    record Quad(float x, float y, float z, int side, int color) {
    }

    private record Placement(VoxelSculpture sculpture, Direction facing, SculptureAnchor anchor,
                             SculptureHeight height) {
    }

    /**
     * Access-ordered maps: get moves an entry to the end, so the first key is the least recently
     * used and is the one evicted once MESHES passes 32 or ITEMS passes 64 entries.
     */
    private static final Map<Placement, List<Quad>> MESHES = new LinkedHashMap<>(32, 0.75F, true);
    private static final Map<TypedEntityData<?>, VoxelSculpture> ITEMS = new LinkedHashMap<>(32, 0.75F, true);
    /** Per side: four vertex corners as [x, y, z] in voxel units, then the face normal. */
    private static final float[][] FACES = {
            {0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, -1},
            {1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 0, 0, 1},
            {0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, -1, 0, 0},
            {1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0},
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0},
            {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, -1, 0},
    };
    /**
     * Neighbour offset per side, in the same order as FACES: north -z, south +z, west -x, east +x,
     * up +y, down -y.
     */
    private static final int[][] STEP = {
            {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0},
    };

    /**
     * Carries the mesh from extraction to submit; starts empty so a state never extracted draws
     * nothing.
     */
    public static final class State extends BlockEntityRenderState {
        List<Quad> mesh = List.of();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(StatuaryEntity entity, State state, float delta, Vec3 camera,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // The super call fills the shared fields, including lightCoords, which submit applies to
        // the whole mesh.
        BlockEntityRenderer.super.extractRenderState(entity, state, delta, camera, breakProgress);
        state.mesh = mesh(entity.sculpture(), entity.getBlockState().getValue(Statuary.FACING),
                entity.getBlockState().getValue(Statuary.ANCHOR), entity.getBlockState().getValue(Statuary.HEIGHT));
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        draw(state.mesh, pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Equal placements get the same cached immutable list; a null sculpture gives an empty mesh
     * that is not cached.
     */
    static List<Quad> mesh(VoxelSculpture sculpture, Direction facing, SculptureAnchor anchor,
                           SculptureHeight height) {
        if (sculpture == null) {
            return List.of();
        }
        Placement key = new Placement(sculpture, facing, anchor, height);
        List<Quad> cached = MESHES.get(key);
        if (cached != null) {
            return cached;
        }
        // The transformed sculpture replaces the input, and its offset in voxel units becomes
        // block units below by dividing by 16.
        SculptureGeometry.Placement placed = SculptureGeometry.place(sculpture, facing, anchor, height);
        sculpture = placed.sculpture();
        // Occupancy of the 16×16×16 grid in 4096 bits; the neighbour lookup packs x | y << 4 | z
        // << 8, which must match the packing of Cell.key.
        BitSet occupied = new BitSet(4096);
        for (VoxelSculpture.Cell cell : sculpture.cells()) {
            occupied.set(cell.key());
        }
        ArrayList<Quad> quads = new ArrayList<>();
        float ox = placed.offsetX() / 16.0F;
        float oy = placed.offsetY() / 16.0F;
        float oz = placed.offsetZ() / 16.0F;
        for (VoxelSculpture.Cell cell : sculpture.cells()) {
            for (int side = 0; side < 6; side++) {
                int[] s = STEP[side];
                int x = cell.x() + s[0];
                int y = cell.y() + s[1];
                int z = cell.z() + s[2];
                // Example: two voxels side by side on x give 12 candidate faces, the two touching
                // ones are skipped, leaving 10 quads; a voxel at x 15 always shows its east face
                // since x 16 lies outside the grid.
                if (x < 0 || x >= 16 || y < 0 || y >= 16
                        || z < 0 || z >= 16 || !occupied.get(x | y << 4 | z << 8)) {
                    quads.add(new Quad(ox + cell.x() / 16.0F, oy + cell.y() / 16.0F, oz + cell.z() / 16.0F,
                            side, cell.color()));
                }
            }
        }
        cached = List.copyOf(quads);
        MESHES.put(key, cached);
        // After put, the new entry is last, so removing the first key drops the least recently
        // used placement.
        if (MESHES.size() > 32) {
            MESHES.remove(MESHES.keySet().iterator().next());
        }
        return cached;
    }

    /**
     * One custom geometry call with a solid entity render type on the sculpture_white texture;
     * each voxel's colour comes from setColor, and one light and overlay value apply to every
     * vertex.
     */
    private static void draw(List<Quad> mesh, PoseStack pose, SubmitNodeCollector collector, int light, int overlay) {
        if (mesh.isEmpty()) {
            return;
        }
        collector.submitCustomGeometry(pose,
                RenderTypes.entitySolid(SanctuaryMod.id("textures/misc/sculpture_white.png")),
                (matrix, vertices) -> {
                    for (Quad quad : mesh) {
                        float[] face = FACES[quad.side];
                        for (int i = 0; i < 4; i++) {
                            // Corner i sits at the quad origin plus the FACES corner over 16; UVs
                            // run (0,1), (0,0), (1,0), (1,1) for i 0 to 3 so each face spans the
                            // full texture, and the normal is transformed by the same matrix.
                            vertices.addVertex(matrix,
                                            quad.x + face[i * 3] / 16.0F,
                                            quad.y + face[i * 3 + 1] / 16.0F,
                                            quad.z + face[i * 3 + 2] / 16.0F)
                                    .setColor(quad.color)
                                    .setUv(i < 2 ? 0.0F : 1.0F, i == 0 || i == 3 ? 1.0F : 0.0F)
                                    .setOverlay(overlay)
                                    .setLight(light)
                                    .setNormal(matrix, face[12], face[13], face[14]);
                        }
                    }
                });
    }

    /**
     * The argument is the mesh itself, drawn with the light and overlay the item pipeline passes;
     * foil and outline are not used.
     */
    public static final class ItemRenderer implements SpecialModelRenderer<List<Quad>> {
        @Override
        public List<Quad> extractArgument(ItemStack stack) {
            TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            if (data == null) {
                return List.of();
            }
            // Sculptures parsed from block entity data are cached up to 64 entries; data yielding
            // no sculpture is not cached and is parsed again on the next call.
            VoxelSculpture sculpture = ITEMS.get(data);
            if (sculpture == null) {
                sculpture = StatuaryEntity.sculpture(stack);
                if (sculpture == null) {
                    return List.of();
                }
                ITEMS.put(data, sculpture);
                if (ITEMS.size() > 64) {
                    ITEMS.remove(ITEMS.keySet().iterator().next());
                }
            }
            return StatuaryRenderer.mesh(sculpture, Direction.SOUTH, SculptureAnchor.CENTER,
                    SculptureHeight.ORIGINAL);
        }

        @Override
        public void submit(List<Quad> mesh, PoseStack pose, SubmitNodeCollector collector, int light, int overlay,
                           boolean foil, int outline) {
            StatuaryRenderer.draw(mesh, pose, collector, light, overlay);
        }

        /**
         * Reports the unit block from (0,0,0) to (1,1,1) as bounds, whatever the sculpture's
         * shape.
         */
        public void getExtents(Consumer<Vector3fc> out) {
            out.accept(new Vector3f(0.0F, 0.0F, 0.0F));
            out.accept(new Vector3f(1.0F, 1.0F, 1.0F));
        }
    }

    /**
     * Field-less unbaked form: the unit codec always decodes to this one value, and each bake
     * creates a fresh ItemRenderer.
     */
    public record Unbaked() implements SpecialModelRenderer.Unbaked<List<Quad>> {
        public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

        public MapCodec<Unbaked> type() {
            return CODEC;
        }

        public SpecialModelRenderer<List<Quad>> bake(SpecialModelRenderer.BakingContext context) {
            return new ItemRenderer();
        }
    }

    public static void register() {
        // Every statuary block entity gets its own renderer, while meshes are shared through the
        // static cache.
        BlockEntityRendererRegistry.register(Statuary.TYPE, c -> new StatuaryRenderer());
        // Adds the item's special model type to the vanilla type map.
        SpecialModelsAccess.sanctuary$types().put(SanctuaryMod.id("statuary"), Unbaked.CODEC);
    }
}
