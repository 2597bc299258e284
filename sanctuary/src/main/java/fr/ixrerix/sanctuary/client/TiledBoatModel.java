package fr.ixrerix.sanctuary.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Boat and raft meshes stretched over a grid of seats: the vanilla hull laid out for one seat is
 * widened by 20 pixels per column and lengthened by 28 pixels per row, keeping the vanilla part
 * names and texture layout so the vanilla boat textures fit.
 */
final class TiledBoatModel {
    private TiledBoatModel() {}

    static LayerDefinition hull(int columns, int rows, boolean raft) {
        // Example: 2 columns by 3 rows gives length 84 and width 40; one seat gives 28 by 20.
        int length = 28 * rows, width = 20 * columns;
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        if (raft) {
            // The raft is two stacked boxes: a base that is width plus 4 across, and a top layer 2
            // shorter in length.
            root.addOrReplaceChild("bottom", CubeListBuilder.create().texOffs(0, 0).addBox(-length / 2.0F, -width / 2.0F - 3, -3, length, width + 4, 4)
                    .texOffs(0, 0).addBox(-length / 2.0F + 1, -width / 2.0F - 1, -5, length - 2, width, 2),
                    PartPose.offsetAndRotation(0, -2.1F, 1, (float) (Math.PI / 2), 0, 0));
        } else {
            root.addOrReplaceChild("bottom", CubeListBuilder.create().texOffs(0, 0).addBox(-length / 2.0F, -width / 2.0F + 1, -3, length, width - 4, 3),
                    PartPose.offsetAndRotation(0, 3, 1, (float) (Math.PI / 2), 0, 0));
            // Back and front sit 1 pixel past each end of the length; right and left sit 1 pixel
            // inside each side of the width.
            root.addOrReplaceChild("back", CubeListBuilder.create().texOffs(0, 19).addBox(-width / 2.0F - 3, -7, -1, width - 2, 6, 2),
                    PartPose.offsetAndRotation(-length / 2.0F - 1, 4, 4, 0, (float) (Math.PI * 3 / 2), 0));
            root.addOrReplaceChild("front", CubeListBuilder.create().texOffs(0, 27).addBox(-width / 2.0F + 2, -7, -1, width - 4, 6, 2),
                    PartPose.offsetAndRotation(length / 2.0F + 1, 4, 0, 0, (float) (Math.PI / 2), 0));
            root.addOrReplaceChild("right", CubeListBuilder.create().texOffs(0, 35).addBox(-length / 2.0F, -7, -1, length, 6, 2),
                    PartPose.offsetAndRotation(0, 4, -width / 2.0F + 1, 0, (float) Math.PI, 0));
            root.addOrReplaceChild("left", CubeListBuilder.create().texOffs(0, 43).addBox(-length / 2.0F, -7, -1, length, 6, 2),
                    PartPose.offset(0, 4, width / 2.0F - 1));
        }
        // The paddles stay at the first seat's sides, where the vanilla renderer animates them.
        root.addOrReplaceChild("left_paddle", CubeListBuilder.create().texOffs(62, 0).addBox(-1, 0, -5, 2, 2, 18)
                .addBox(-1.001F, -3, 8, 1, 6, 7), PartPose.offsetAndRotation(3, -5, width / 2.0F - 1, 0, 0, (float) (Math.PI / 16)));
        root.addOrReplaceChild("right_paddle", CubeListBuilder.create().texOffs(62, 20).addBox(-1, 0, -5, 2, 2, 18)
                .addBox(0.001F, -3, 8, 1, 6, 7), PartPose.offsetAndRotation(3, -5, -width / 2.0F + 1, 0, (float) Math.PI, (float) (Math.PI / 16)));
        // The 128 by 64 texture size must stay in step with the texOffs values above.
        return LayerDefinition.create(mesh, 128, 64);
    }

    /** The flat patch that hides the water surface inside the hull. */
    static LayerDefinition waterMask(int columns, int rows) {
        int length = 28 * rows, width = 20 * columns;
        MeshDefinition mesh = new MeshDefinition();
        // Same box as the boat bottom, but at y -3 instead of 3.
        mesh.getRoot().addOrReplaceChild("water_patch", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-length / 2.0F, -width / 2.0F + 1, -3, length, width - 4, 3),
                PartPose.offsetAndRotation(0, -3, 1, (float) (Math.PI / 2), 0, 0));
        return LayerDefinition.create(mesh, 0, 0);
    }
}
