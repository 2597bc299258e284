/*
 * Checks the renderers the client registers and the geometry behind them. Each crew boat variant
 * is looked up in Fabric's EntityRendererRegistry, and its shadow radius is read by reflection.
 * Hull and water-mask models are baked, and across measures their cubes' extent along z after
 * applying each part's rotation and offset. The statuary mesh is built from voxel colours to check
 * face culling and caching. The statuary special item model is found in the mod's type map and
 * asked for a stack's mesh.
 */
package fr.ixrerix.sanctuary.client;

import static fr.ixrerix.sanctuary.client.ClientFixture.start;
import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.boats.CrewBoats;
import fr.ixrerix.sanctuary.plans.Statuary;
import fr.ixrerix.sanctuary.plans.SculptureAnchor;
import fr.ixrerix.sanctuary.plans.SculptureHeight;
import fr.ixrerix.sanctuary.plans.VoxelSculpture;

import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The entity and block-entity renderers the client registers, and the geometry the mod computes for them. */
class RenderersTest {
    @BeforeAll
    static void startClient() { start(); }

    @Test
    void everyCrewBoatGetsARendererSizedToItsHull() throws Exception {
        // shadowRadius is not public on EntityRenderer, so reflection reads what each boat
        // renderer set.
        var shadow = EntityRenderer.class.getDeclaredField("shadowRadius");
        shadow.setAccessible(true);
        for (var variant : CrewBoats.variants()) {
            var provider = EntityRendererRegistry.REGISTERED.get(variant.type());
            assertNotNull(provider, variant.wood() + " " + variant.columns() + "x" + variant.rows());
            var renderer = provider.create(new EntityRendererProvider.Context());
            // The expected shadow is 0.8 per tile along the longer side: a variant of 3 columns by
            // 2 rows gives 0.8 * 3 = 2.4.
            assertEquals(0.8F * Math.max(variant.columns(), variant.rows()), shadow.getFloat(renderer), 1e-6);
        }
        assertTrue(EntityRendererRegistry.REGISTERED.containsKey(fr.ixrerix.sanctuary.cosmetics.FamiliarService.TYPE), "the hub joins the familiar renderer");
    }

    @Test
    void crewBoatHullPartsAreCentredBetweenItsSideWalls() throws Exception {
        for (int columns = 1; columns <= 3; columns++) {
            var root = TiledBoatModel.hull(columns, 1, false).bakeRoot();
            // The side walls' inner faces stand at ±(left.z - 1): the floor and the water mask span between them,
            // the back and front walls are centred on the boat's axis.
            float inner = root.getChild("left").z - 1;
            assertArrayEquals(new float[] {-inner, inner}, across(root.getChild("bottom"), 0), 1e-4F, columns + " column(s) floor");
            assertArrayEquals(new float[] {-inner, inner}, across(TiledBoatModel.waterMask(columns, 1).bakeRoot().getChild("water_patch"), 0), 1e-4F, columns + " column(s) water mask");
            for (String wall : new String[] {"back", "front"}) {
                float[] span = across(root.getChild(wall), 0);
                assertEquals(-span[0], span[1], 1e-4F, columns + " column(s) " + wall);
            }
            // The raft's bottom part holds several cubes; each of the first two must sit
            // symmetrically about z = 0.
            var raft = TiledBoatModel.hull(columns, 1, true).bakeRoot().getChild("bottom");
            for (int cube = 0; cube < 2; cube++) {
                float[] span = across(raft, cube);
                assertEquals(-span[0], span[1], 1e-4F, columns + " column(s) raft deck " + cube);
            }
        }
    }

    /** The z range (across the boat) of one cube of a part, turned and placed by the part's pose. */
    @SuppressWarnings("unchecked")
    private static float[] across(net.minecraft.client.model.geom.ModelPart part, int index) throws Exception {
        // ModelPart keeps its cubes in a private list, so reflection reaches the cube at the
        // index, which must be in range or get throws.
        var cubes = net.minecraft.client.model.geom.ModelPart.class.getDeclaredField("cubes");
        cubes.setAccessible(true);
        var cube = ((java.util.List<net.minecraft.client.model.geom.ModelPart.Cube>) cubes.get(part)).get(index);
        // The part's three angles become one rotation; only the rotated z is used afterwards, so
        // the part's x and y offsets never matter here.
        var turn = new org.joml.Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot);
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        // The three low bits of corner choose min or max on x, y and z, so 0 to 7 covers every box
        // corner; for example, 5 (binary 101) is (maxX, minY, maxZ).
        for (int corner = 0; corner < 8; corner++) {
            var p = turn.transform(new org.joml.Vector3f((corner & 1) == 0 ? cube.minX : cube.maxX,
                    (corner & 2) == 0 ? cube.minY : cube.maxY, (corner & 4) == 0 ? cube.minZ : cube.maxZ));
            // The part's z offset is added after rotation, placing the cube in the parent's frame
            // across the boat.
            min = Math.min(min, part.z + p.z);
            max = Math.max(max, part.z + p.z);
        }
        return new float[] {min, max};
    }

    @Test
    void statuaryMeshKeepsOnlyExposedFacesAndIsCached() {
        assertNotNull(BlockEntityRendererRegistry.REGISTERED.get(Statuary.TYPE));
        // Two voxels side by side along x, one red and one green.
        var pair = VoxelSculpture.of("test:pair", "Pair", Map.of(BlockPos.ZERO, 0xFF0000, new BlockPos(1, 0, 0), 0x00FF00));
        var mesh = StatuaryRenderer.mesh(pair, Direction.NORTH, SculptureAnchor.CENTER, SculptureHeight.ORIGINAL);
        // Each voxel has six faces and the shared face is dropped from both, so 2 * 6 - 2 = 10
        // quads, five per colour.
        assertEquals(10, mesh.size(), "two touching voxels hide the face between them");
        assertEquals(5, mesh.stream().filter(q -> q.color() == 0xFF0000).count());
        // The same arguments return the very same list instance, which shows the mesh is cached
        // and not rebuilt.
        assertSame(mesh, StatuaryRenderer.mesh(pair, Direction.NORTH, SculptureAnchor.CENTER, SculptureHeight.ORIGINAL));
        // A null sculpture gives an empty mesh rather than an exception.
        assertTrue(StatuaryRenderer.mesh(null, Direction.NORTH, SculptureAnchor.CENTER, SculptureHeight.ORIGINAL).isEmpty());
    }

    @Test
    void statuaryItemModelDrawsTheStacksSculpture() throws Exception {
        // The special-model type mapper keeps its id-to-codec map in byId, read by reflection
        // through the mixin accessor that exposes the mapper.
        var types = net.minecraft.util.ExtraCodecs.LateBoundIdMapper.class.getDeclaredField("byId");
        types.setAccessible(true);
        var unbaked = ((Map<?, ?>) types.get(fr.ixrerix.sanctuary.mixin.client.SpecialModelsAccess.sanctuary$types()))
                .get(fr.ixrerix.sanctuary.SanctuaryMod.id("statuary"));
        assertSame(StatuaryRenderer.Unbaked.CODEC, unbaked);
        var renderer = new StatuaryRenderer.Unbaked().bake(null);
        var cube = VoxelSculpture.of("test:cube", "Cube", Map.of(BlockPos.ZERO, 0xFF0000));
        // A single voxel hides none of its faces, so all six come back for the stack that
        // StatuaryEntity.item builds.
        assertEquals(6, renderer.extractArgument(fr.ixrerix.sanctuary.plans.StatuaryEntity.item(cube)).size());
        // A plain statuary item carries no sculpture and yields nothing to draw.
        assertTrue(renderer.extractArgument(new net.minecraft.world.item.ItemStack(Statuary.ITEM)).isEmpty(), "no sculpture");
    }
}
