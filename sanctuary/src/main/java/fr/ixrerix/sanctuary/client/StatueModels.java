/*
 * Turns one entity into a list of textured quads by running its own renderer against a proxy
 * collector and recording what its models write. capture builds a render state and passes in a
 * dynamic proxy as the SubmitNodeCollector. For each submitModel call, the proxy resolves the
 * render type's texture, poses the model and feeds its vertices to a Capture sink, which groups
 * them into faces. Textures are decoded at most once per location per capture through readTexture,
 * which the palette also uses. Failures surface as an IOException carrying a short code, or as an
 * IllegalArgumentException from the sink.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.ixrerix.sanctuary.mixin.client.CompanionRenderSetupAccess;
import fr.ixrerix.sanctuary.mixin.client.CompanionRenderTypeAccess;
import fr.ixrerix.sanctuary.mixin.client.CompanionTextureBindingAccess;
import fr.ixrerix.sanctuary.plans.StatueVoxelizer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;

/** Capturing the geometry that one entity emits through the vanilla render pipeline. */
public final class StatueModels {
    private StatueModels() {}

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static List<StatueVoxelizer.Face> capture(Entity entity) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderer<Entity, EntityRenderState> renderer =
                (EntityRenderer<Entity, EntityRenderState>) minecraft.getEntityRenderDispatcher().getRenderer(entity);
        // Partial tick 1 takes the state at the current tick. The name tag is cleared and
        // invisibility is lifted, so invisible entities still submit their model.
        EntityRenderState state = renderer.createRenderState(entity, 1F);
        state.nameTag = null;
        state.isInvisible = false;
        CameraRenderState camera = new CameraRenderState();
        camera.pos = entity.position();
        ArrayList<StatueVoxelizer.Face> faces = new ArrayList<>();
        HashMap<Identifier, StatueVoxelizer.Texture> textures = new HashMap<>();

        // Stand-in collector that only records the models submitted to it
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getName().equals("order")) return proxy;
            if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
                case "toString" -> "Sanctuary statue capture";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> null;
            };
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            // Relies on submitModel's argument layout: model, state for setupAnim, pose, render
            // type, light, overlay, then tint color. Slot 7 must be null, otherwise the capture
            // fails with model_texture.
            if (method.getName().equals("submitModel")) {
                RenderType type = (RenderType) args[3];
                RenderSetup setup = ((CompanionRenderTypeAccess) type).sanctuary$setup();
                // Only a Sampler0 binding that implements the accessor yields a texture location;
                // any other binding aborts the capture.
                Object binding = ((CompanionRenderSetupAccess) setup).sanctuary$textures().get("Sampler0");
                if (!(binding instanceof CompanionTextureBindingAccess access)) throw new IOException("model_texture");
                if (args[7] != null) throw new IOException("model_texture");
                Identifier location = access.sanctuary$location();
                StatueVoxelizer.Texture texture = textures.get(location);
                if (texture == null) {
                    texture = readTexture(location);
                    textures.put(location, texture);
                }
                Model model = (Model) args[0];
                model.setupAnim(args[1]);
                // The tint from slot 6 is stored on each face and is also passed as
                // renderToBuffer's color. finish then requires that the model emitted only whole
                // quads.
                Capture sink = new Capture(texture, (Integer) args[6], faces);
                model.renderToBuffer((PoseStack) args[2], sink, (Integer) args[4],
                        (Integer) args[5], (Integer) args[6]);
                sink.finish();
            }
            return null;
        };
        SubmitNodeCollector collector = (SubmitNodeCollector) Proxy.newProxyInstance(
                StatueModels.class.getClassLoader(), new Class<?>[] { SubmitNodeCollector.class }, handler);
        try {
            renderer.submit(state, new PoseStack(), collector, camera);
        } catch (UndeclaredThrowableException e) {
            if (e.getCause() instanceof IOException io) throw io;
            throw e;
        }
        // An entity whose renderer never calls submitModel is reported as unsupported_model.
        if (faces.isEmpty()) throw new IOException("unsupported_model");
        return List.copyOf(faces);
    }

    public static StatueVoxelizer.Texture readTexture(Identifier location) throws IOException {
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(location)
                .orElseThrow(() -> new IOException("model_texture: " + location));
        // try-with-resources closes both the stream and the native image, even when the limit
        // check throws.
        try (InputStream input = resource.open(); NativeImage image = NativeImage.read(input)) {
            int width = image.getWidth(), height = image.getHeight();
            // Each side may reach 4096, but the pixel count is capped at 4,194,304. So 2048 by
            // 2048 passes exactly, while 4096 by 4096 fails. The product is taken in long.
            if (width > 4096 || height > 4096 || (long) width * height > 4_194_304L)
                throw new IOException("texture_limit");
            int[] colors = new int[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) colors[y * width + x] = image.getPixel(x, y);
            return new StatueVoxelizer.Texture(width, height, colors);
        }
    }

    /**
     * VertexConsumer that keeps only position and UV; colour, overlay, light and normal calls are
     * accepted and dropped. A vertex's attributes arrive after its addVertex call, so each vertex
     * is held as pending and committed only when the next addVertex or finish comes.
     */
    private static final class Capture implements VertexConsumer {
        private final StatueVoxelizer.Texture texture;
        private final int tint;
        private final List<StatueVoxelizer.Face> faces;
        /**
         * Vertices of the face being built; the list is cleared after every fourth one.
         */
        private final List<StatueVoxelizer.Vertex> quad = new ArrayList<>(4);
        private float x, y, z, u, v;
        private boolean pending;

        Capture(StatueVoxelizer.Texture texture, int tint, List<StatueVoxelizer.Face> faces) {
            this.texture = texture;
            this.tint = tint;
            this.faces = faces;
        }

        private void vertex() {
            if (!pending) return;
            quad.add(new StatueVoxelizer.Vertex(x, y, z, u, v));
            pending = false;
            if (quad.size() == 4) {
                // The face list is shared by all models of one capture and capped at 16,384. The
                // next full quad after that throws model_limit.
                if (faces.size() >= 16_384) throw new IllegalArgumentException("model_limit");
                faces.add(new StatueVoxelizer.Face(quad.get(0), quad.get(1), quad.get(2), quad.get(3), texture, tint));
                quad.clear();
            }
        }

        /**
         * Commits the last pending vertex. A leftover of one to three vertices means the model
         * drew something other than quads, and it throws model_geometry.
         */
        void finish() {
            vertex();
            if (!quad.isEmpty()) throw new IllegalArgumentException("model_geometry");
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertex();
            this.x = x;
            this.y = y;
            this.z = z;
            // Marks x, y, z and the following setUv as a vertex not yet committed.
            pending = true;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
