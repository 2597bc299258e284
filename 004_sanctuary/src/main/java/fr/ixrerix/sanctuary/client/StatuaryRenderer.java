/*
 * Renders voxel sculptures both as a block entity and as an item model, and both paths share one
 * mesh builder and one draw routine. For the block path, extraction copies the entity's sculpture
 * mesh into the render state, and submit later draws only what that state holds. For the item
 * path, the stack's block entity data is decoded into a sculpture and fed to the same builder.
 * Meshes and decoded item sculptures live in two static access-ordered maps, which evict their
 * least recently used entry once they pass 32 and 64 entries. register must run on the client to
 * hook up both paths.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.mixin.client.SpecialModelsAccess;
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
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class StatuaryRenderer implements BlockEntityRenderer<StatuaryEntity, StatuaryRenderer.State> {
    /**
     * One visible voxel face. x, y and z are the cell's minimum corner in block units (one
     * sixteenth per cell, plus the centring offset). side indexes both FACES and STEP, and color
     * goes to every vertex of the face.
     */
    private record Quad(float x, float y, float z, int side, int color) {}
    // Access-ordered maps used as small LRU caches
    private static final Map<VoxelSculpture, List<Quad>> MESHES
            = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Keyed by the stack's block entity data, so repeated frames of the same item skip
     * StatuaryEntity.sculpture. Unlike the mesh cache it evicts past 64 entries, not 32.
     */
    private static final Map<TypedEntityData<?>, VoxelSculpture> ITEMS
            = new LinkedHashMap<>(32, 0.75F, true);
    // Per side: four corners (x, y, z) followed by the normal
    private static final float[][] FACES = {
        { 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, -1 },
        { 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 0, 0, 1 },
        { 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, -1, 0, 0 },
        { 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0 },
        { 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0 },
        { 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, -1, 0 }
    };
    /**
     * Neighbour offset for each side, in the same order as FACES. Side n is drawn only when the
     * cell one STEP[n] away is empty or outside the grid.
     */
    private static final int[][] STEP = {
        { 0, 0, -1 }, { 0, 0, 1 }, { -1, 0, 0 },
        { 1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }
    };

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
        BlockEntityRenderer.super.extractRenderState(entity, state, delta, camera, breakProgress);
        // The super call fills the shared fields, including the lightCoords that submit passes on.
        // The mesh comes from the cache, so most frames rebuild nothing.
        state.mesh = mesh(entity.sculpture());
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        draw(state.mesh, pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Builds the mesh with hidden-face culling. Every cell is first marked in a 16-cube bitset,
     * then each of its six sides becomes a quad only if the neighbour across it is outside the
     * grid or unmarked. A lone cell yields six quads, while two touching cells yield ten because
     * their shared pair is dropped. A null sculpture gives an empty list, which draw skips.
     */
    private static List<Quad> mesh(VoxelSculpture sculpture) {
        if (sculpture == null) return List.of();
        List<Quad> cached = MESHES.get(sculpture);
        if (cached != null) return cached;
        BitSet occupied = new BitSet(16 * 16 * 16);
        for (VoxelSculpture.Cell cell : sculpture.cells()) occupied.set(cell.key());
        ArrayList<Quad> quads = new ArrayList<>();
        // Centres the sculpture horizontally. A width of 10 gives (16 - 10) / 32 = 0.1875, a
        // margin of three cells on each side. y gets no offset, so the sculpture stands on the
        // block floor.
        float ox = (16 - sculpture.width()) / (2F * 16);
        float oz = (16 - sculpture.depth()) / (2F * 16);
        for (VoxelSculpture.Cell cell : sculpture.cells())
            for (int side = 0; side < 6; side++) {
                int[] s = STEP[side];
                int x = cell.x() + s[0], y = cell.y() + s[1], z = cell.z() + s[2];
                // The bounds test runs first, so the packed index is built only for coordinates 0
                // to 15. The lookup puts x in the low four bits, y in the next four and z above
                // them, which is the layout cell.key() must share for neighbours to be found.
                if (x < 0 || x >= 16 || y < 0 || y >= 16
                        || z < 0 || z >= 16 || !occupied.get(x | y << 4 | z << 8))
                    quads.add(new Quad(ox + cell.x() / 16F, cell.y() / 16F,
                            oz + cell.z() / 16F, side, cell.color()));
            }
        cached = List.copyOf(quads);
        MESHES.put(sculpture, cached);
        // With access order the first key is the least recently read or written one, so the cache
        // keeps at most 32 meshes.
        if (MESHES.size() > 32) MESHES.remove(MESHES.keySet().iterator().next());
        return cached;
    }

    private static void draw(List<Quad> mesh, PoseStack pose, SubmitNodeCollector collector,
                             int light, int overlay) {
        if (mesh.isEmpty()) return;
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(
                SanctuaryMod.id("textures/misc/sculpture_white.png")), (matrix, vertices) -> {
            for (Quad quad : mesh) {
                float[] face = FACES[quad.side];
                // Each corner is the quad origin plus a FACES offset scaled to sixteenths. UVs for
                // corners 0 to 3 are (0,1), (0,0), (1,0), (1,1). face[12..14] is the normal,
                // transformed by the same matrix as the positions.
                for (int i = 0; i < 4; i++)
                    vertices.addVertex(matrix,
                            quad.x + face[i * 3] / 16F,
                            quad.y + face[i * 3 + 1] / 16F,
                            quad.z + face[i * 3 + 2] / 16F)
                            .setColor(quad.color).setUv(i < 2 ? 0F : 1F, i == 0 || i == 3 ? 1F : 0F)
                            .setOverlay(overlay).setLight(light).setNormal(matrix, face[12], face[13], face[14]);
            }
        });
    }

    public static final class ItemRenderer implements SpecialModelRenderer<List<Quad>> {
        @Override
        public List<Quad> extractArgument(ItemStack stack) {
            // Items with no block entity data, or whose data yields no sculpture, get an empty
            // mesh and draw nothing. Only successful decodes are cached.
            TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            if (data == null) return List.of();
            VoxelSculpture sculpture = ITEMS.get(data);
            if (sculpture == null) {
                sculpture = StatuaryEntity.sculpture(stack);
                if (sculpture == null) return List.of();
                ITEMS.put(data, sculpture);
                if (ITEMS.size() > 64) ITEMS.remove(ITEMS.keySet().iterator().next());
            }
            return mesh(sculpture);
        }

        @Override
        public void submit(List<Quad> mesh, PoseStack pose, SubmitNodeCollector collector,
                           int light, int overlay, boolean foil, int outline) {
            draw(mesh, pose, collector, light, overlay);
        }

        /**
         * Reports the full unit block as the item's bounds, whatever the sculpture's size.
         */
        public void getExtents(Consumer<Vector3fc> out) {
            out.accept(new Vector3f(0, 0, 0));
            out.accept(new Vector3f(1, 1, 1));
        }
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<List<Quad>> {
        /**
         * The type has no fields, so the unit codec reads and writes it as an empty map.
         */
        public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

        @Override
        public MapCodec<Unbaked> type() {
            return CODEC;
        }

        @Override
        public SpecialModelRenderer<List<Quad>> bake(SpecialModelRenderer.BakingContext context) {
            return new ItemRenderer();
        }
    }

    /**
     * Registers the block entity renderer for Statuary.TYPE, and adds the Unbaked codec to the
     * special model types under the mod's "statuary" id.
     */
    public static void register() {
        BlockEntityRendererRegistry.register(Statuary.TYPE, context -> new StatuaryRenderer());
        SpecialModelsAccess.sanctuary$types().put(SanctuaryMod.id("statuary"), Unbaked.CODEC);
    }
}
