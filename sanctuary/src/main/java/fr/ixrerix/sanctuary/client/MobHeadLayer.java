/*
 * Draws a head cosmetic on top of a mob's head. Each submit reads the mob hat state from the
 * render state through the Access interface, and skips inactive or invisible entities. It then
 * finds a Mount, cached per model root, which holds the chain of parts from the root to the head
 * and a point on top of it. It applies each part's transform in order, moves to that point, and
 * hands off to HeadCosmeticLayer.submitAtHead between a push and pop of the pose.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.ixrerix.sanctuary.mixin.client.MobHeadModelPartAccess;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class MobHeadLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
		extends RenderLayer<S, M> {

	/**
	 * Keyed by root identity, so each model is searched once and reused every frame.
	 */
	private final Map<ModelPart, Mount> mounts = new IdentityHashMap<>();

	public MobHeadLayer(RenderLayerParent<S, M> parent) {
		super(parent);
	}

	@Override
	public void submit(PoseStack pose, SubmitNodeCollector collector, int light, S state, float yaw, float pitch) {
		MobHeadState view = ((MobHeadState.Access) state).sanctuary$mobHat();
		if (!view.active || state.isInvisible) {
			return;
		}
		M model = getParentModel();
		ModelPart root = model.root();
		Mount mount = mounts.computeIfAbsent(root, r -> mount(model));
		pose.pushPose();
		for (ModelPart part : mount.path) {
			part.translateAndRotate(pose);
		}
		// For a part with no cubes, y is -0.5, so adding 0.5 places the hat at the part's origin.
		pose.translate(mount.x, mount.y + 0.5, mount.z);
		HeadCosmeticLayer.submitAtHead(pose, collector, light, state.outlineColor, view.head);
		pose.popPose();
	}

	// Finds the head part (or a fallback) and the point on top of it where the hat sits.
	private static Mount mount(EntityModel<?> model) {
		ModelPart root = model.root();
		// A HeadedModel names its head part, which is found by identity; otherwise a child named
		// head is searched for, then center_head, then body, and as a last resort the root alone.
		ModelPart wanted = model instanceof HeadedModel headed ? headed.getHead() : null;
		ArrayList<ModelPart> path = new ArrayList<>();
		if (!find(root, wanted, path, wanted == null ? "head" : null)) {
			path.clear();
			if (!find(root, null, path, "center_head")) {
				path.clear();
				if (!find(root, null, path, "body")) {
					path.add(root);
				}
			}
		}
		List<ModelPart.Cube> cubes = ((MobHeadModelPartAccess) path.getLast()).sanctuary$cubes();
		if (cubes.isEmpty()) {
			return new Mount(List.copyOf(path), 0.0F, -0.5F, 0.0F);
		}
		// Only the smallest Y is kept because in model space Y points down, so it is the top of
		// the part.
		float x0 = Float.POSITIVE_INFINITY;
		float y0 = Float.POSITIVE_INFINITY;
		float z0 = Float.POSITIVE_INFINITY;
		float x1 = Float.NEGATIVE_INFINITY;
		float z1 = Float.NEGATIVE_INFINITY;
		for (ModelPart.Cube cube : cubes) {
			x0 = Math.min(x0, cube.minX);
			x1 = Math.max(x1, cube.maxX);
			y0 = Math.min(y0, cube.minY);
			z0 = Math.min(z0, cube.minZ);
			z1 = Math.max(z1, cube.maxZ);
		}
		// The minimum plus the maximum over 32 is their average in blocks at 16 pixels each: cubes
		// from x -4 to 4 give 0, and a top of -8 gives -8.25 / 16 = -0.515625.
		return new Mount(List.copyOf(path), (x0 + x1) / 32.0F, (y0 - 0.25F) / 16.0F, (z0 + z1) / 32.0F);
	}

	/**
	 * Depth-first search that adds each visited part to the path and removes it on backtrack, so
	 * on success the path runs from the root to the match. A name matches a child's key and is
	 * added without descending into it, so the root itself is never matched by name.
	 */
	private static boolean find(ModelPart part, ModelPart wanted, List<ModelPart> path, String name) {
		path.add(part);
		if (part == wanted) {
			return true;
		}
		for (Map.Entry<String, ModelPart> entry : ((MobHeadModelPartAccess) part).sanctuary$children().entrySet()) {
			if (name != null && entry.getKey().equals(name)) {
				path.add(entry.getValue());
				return true;
			}
			if (find(entry.getValue(), wanted, path, name)) {
				return true;
			}
		}
		path.removeLast();
		return false;
	}

	private record Mount(List<ModelPart> path, float x, float y, float z) {}
}
