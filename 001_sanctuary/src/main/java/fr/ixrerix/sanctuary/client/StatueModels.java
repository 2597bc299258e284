package fr.ixrerix.sanctuary.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.ixrerix.sanctuary.mixin.client.CompanionRenderSetupAccess;
import fr.ixrerix.sanctuary.mixin.client.CompanionRenderTypeAccess;
import fr.ixrerix.sanctuary.mixin.client.CompanionTextureBindingAccess;
import fr.ixrerix.sanctuary.plans.StatueVoxelizer.Face;
import fr.ixrerix.sanctuary.plans.StatueVoxelizer.Texture;
import fr.ixrerix.sanctuary.plans.StatueVoxelizer.Vertex;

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

/** Captures vanilla entity model faces and textures for the statue voxelizer. */
public final class StatueModels {
    private StatueModels() {
    }

    public static List<Face> capture(Entity entity) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderer renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
        // Partial tick 1.0 extracts the state as at the end of the current tick; the name tag is
        // cleared and invisibility forced off so the capture works from the visible body.
        EntityRenderState state = renderer.createRenderState(entity, 1.0F);
        state.nameTag = null;
        state.isInvisible = false;
        CameraRenderState camera = new CameraRenderState();
        camera.pos = entity.position();
        ArrayList<Face> faces = new ArrayList<>();
        HashMap<Identifier, Texture> textures = new HashMap<>();
        // Calls named order return the proxy itself so chained calls keep reaching this handler;
        // Object methods get identity semantics; default interface methods run their own body;
        // submitModel is captured; every other call is ignored by returning null.
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getName().equals("order")) {
                return proxy;
            }
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "toString" -> "Sanctuary statue capture";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                };
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (method.getName().equals("submitModel")) {
                // Argument positions used here: 0 model, 1 state for setupAnim, 2 pose, 3 render
                // type, 4 and 5 passed on to renderToBuffer, 6 the tint, 7 an extra argument that
                // must be absent.
                RenderType type = (RenderType) args[3];
                RenderSetup setup = ((CompanionRenderTypeAccess) type).sanctuary$setup();
                Object binding = ((CompanionRenderSetupAccess) setup).sanctuary$textures().get("Sampler0");
                if (!(binding instanceof CompanionTextureBindingAccess access)) {
                    // Only a location binding in the Sampler0 slot gives an identifier whose
                    // pixels can be read.
                    throw new IOException("model_texture");
                }
                // Only models drawn with a plainly bound texture can be captured.
                if (args[7] != null) {
                    throw new IOException("model_texture");
                }
                Identifier id = access.sanctuary$location();
                // The map memoises reads for this capture only, so several models sharing one
                // texture load it once.
                Texture texture = textures.get(id);
                if (texture == null) {
                    texture = readTexture(id);
                    textures.put(id, texture);
                }
                Model model = (Model) args[0];
                // The model is posed from the extracted state before its geometry is read.
                model.setupAnim(args[1]);
                // A new sink per model keeps a partial quad from spanning two models, and args[6]
                // goes both to the sink as the face tint and to renderToBuffer as its last
                // argument.
                Capture sink = new Capture(texture, (int) args[6], faces);
                model.renderToBuffer((PoseStack) args[2], sink, (int) args[4], (int) args[5], (int) args[6]);
                sink.finish();
            }
            return null;
        };
        SubmitNodeCollector collector = (SubmitNodeCollector) Proxy.newProxyInstance(
                StatueModels.class.getClassLoader(), new Class[]{SubmitNodeCollector.class}, handler);
        // An IOException from the handler is not declared by the collector's methods, so Proxy
        // wraps it in UndeclaredThrowableException; it is unwrapped here so callers see the reason
        // code.
        try {
            renderer.submit(state, new PoseStack(), collector, camera);
        } catch (UndeclaredThrowableException e) {
            if (e.getCause() instanceof IOException io) {
                throw io;
            }
            throw e;
        }
        // Reached when the renderer submitted no model, or only models with no vertices.
        if (faces.isEmpty()) {
            throw new IOException("unsupported_model");
        }
        return List.copyOf(faces);
    }

    /**
     * Copies the resource's pixels into a flat array indexed y * w + x; a missing resource fails
     * with model_texture followed by the id.
     */
    public static Texture readTexture(Identifier id) throws IOException {
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(id)
                .orElseThrow(() -> new IOException("model_texture: " + id));
        try (InputStream stream = resource.open();
             NativeImage image = NativeImage.read(stream)) {
            int w = image.getWidth();
            int h = image.getHeight();
            // Each side is capped at 4096 and the area at 4,194,304 pixels, multiplied as long to
            // avoid overflow: 4096×1024 is exactly the limit and passes, 4096×2048 fails.
            if (w > 4096 || h > 4096 || (long) w * h > 4_194_304L) {
                throw new IOException("texture_limit");
            }
            int[] colors = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    colors[y * w + x] = image.getPixel(x, y);
                }
            }
            return new Texture(w, h, colors);
        }
    }

    /**
     * Keeps only position and UV. Each vertex stays pending until the next addVertex or finish, so
     * the setUv that follows addVertex lands on it, and every fourth committed vertex closes a
     * Face.
     */
    private static final class Capture implements VertexConsumer {
        private final Texture texture;
        private final int tint;
        private final List<Face> faces;
        private final List<Vertex> quad = new ArrayList<>(4);
        private float x;
        private float y;
        private float z;
        private float u;
        private float v;
        private boolean pending;

        Capture(Texture texture, int tint, List<Face> faces) {
            this.texture = texture;
            this.tint = tint;
            this.faces = faces;
        }

        private void vertex() {
            if (!pending) {
                return;
            }
            quad.add(new Vertex(x, y, z, u, v));
            pending = false;
            if (quad.size() == 4) {
                // The limit counts faces in the shared list, so it caps the whole capture, not one
                // model.
                if (faces.size() >= 16384) {
                    throw new IllegalArgumentException("model_limit");
                }
                faces.add(new Face(quad.get(0), quad.get(1), quad.get(2), quad.get(3), texture, tint));
                quad.clear();
            }
        }

        /**
         * Leftover vertices mean a count not divisible by four, e.g. six vertices leave two behind
         * and fail with model_geometry.
         */
        void finish() {
            vertex();
            if (!quad.isEmpty()) {
                throw new IllegalArgumentException("model_geometry");
            }
        }

        public VertexConsumer addVertex(float x, float y, float z) {
            // Commits the previous vertex before its coordinates are overwritten; u and v keep
            // their last values if setUv is not called for this vertex.
            vertex();
            this.x = x;
            this.y = y;
            this.z = z;
            pending = true;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        /**
         * Colour, lightmaps, normal and line width are dropped; faces carry only the texture and
         * the tint given at construction.
         */
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
