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
        var shadow = EntityRenderer.class.getDeclaredField("shadowRadius");
        shadow.setAccessible(true);
        for (var variant : CrewBoats.variants()) {
            var provider = EntityRendererRegistry.REGISTERED.get(variant.type());
            assertNotNull(provider, variant.wood() + " " + variant.columns() + "x" + variant.rows());
            var renderer = provider.create(new EntityRendererProvider.Context());
            assertEquals(0.8F * Math.max(variant.columns(), variant.rows()), shadow.getFloat(renderer), 1e-6);
        }
        assertTrue(EntityRendererRegistry.REGISTERED.containsKey(fr.ixrerix.sanctuary.cosmetics.FamiliarService.TYPE), "the hub joins the familiar renderer");
    }

    @Test
    @SuppressWarnings("unchecked")
    void crewBoatFloorFitsBetweenItsSideWalls() throws Exception {
        var cubes = net.minecraft.client.model.geom.ModelPart.class.getDeclaredField("cubes");
        cubes.setAccessible(true);
        for (int columns = 1; columns <= 3; columns++) {
            var root = TiledBoatModel.hull(columns, 1, false).bakeRoot();
            var bottom = root.getChild("bottom");
            var floor = ((java.util.List<net.minecraft.client.model.geom.ModelPart.Cube>) cubes.get(bottom)).getFirst();
            // Turned a quarter about X, the floor's y runs along z; the side walls' inner faces stand at ±(left.z - 1).
            float inner = root.getChild("left").z - 1;
            assertEquals(-inner, bottom.z + floor.minY, 1e-6, columns + " column(s)");
            assertEquals(inner, bottom.z + floor.maxY, 1e-6, columns + " column(s)");
        }
    }

    @Test
    void statuaryMeshKeepsOnlyExposedFacesAndIsCached() {
        assertNotNull(BlockEntityRendererRegistry.REGISTERED.get(Statuary.TYPE));
        var pair = VoxelSculpture.of("test:pair", "Pair", Map.of(BlockPos.ZERO, 0xFF0000, new BlockPos(1, 0, 0), 0x00FF00));
        var mesh = StatuaryRenderer.mesh(pair, Direction.NORTH, SculptureAnchor.CENTER, SculptureHeight.ORIGINAL);
        assertEquals(10, mesh.size(), "two touching voxels hide the face between them");
        assertEquals(5, mesh.stream().filter(q -> q.color() == 0xFF0000).count());
        assertSame(mesh, StatuaryRenderer.mesh(pair, Direction.NORTH, SculptureAnchor.CENTER, SculptureHeight.ORIGINAL));
        assertTrue(StatuaryRenderer.mesh(null, Direction.NORTH, SculptureAnchor.CENTER, SculptureHeight.ORIGINAL).isEmpty());
    }

    @Test
    void statuaryItemModelDrawsTheStacksSculpture() throws Exception {
        var types = net.minecraft.util.ExtraCodecs.LateBoundIdMapper.class.getDeclaredField("byId");
        types.setAccessible(true);
        var unbaked = ((Map<?, ?>) types.get(fr.ixrerix.sanctuary.mixin.client.SpecialModelsAccess.sanctuary$types()))
                .get(fr.ixrerix.sanctuary.SanctuaryMod.id("statuary"));
        assertSame(StatuaryRenderer.Unbaked.CODEC, unbaked);
        var renderer = new StatuaryRenderer.Unbaked().bake(null);
        var cube = VoxelSculpture.of("test:cube", "Cube", Map.of(BlockPos.ZERO, 0xFF0000));
        assertEquals(6, renderer.extractArgument(fr.ixrerix.sanctuary.plans.StatuaryEntity.item(cube)).size());
        assertTrue(renderer.extractArgument(new net.minecraft.world.item.ItemStack(Statuary.ITEM)).isEmpty(), "no sculpture");
    }
}
